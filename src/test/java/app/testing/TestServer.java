/*
 * Wraps a StubServer as a JUnit rule. Before each test it makes a new temporary outbox folder and
 * starts the server on port 0 over the data folder; after each test it stops the server. url()
 * reads the port the server reports, so start must run first.
 */
package app.testing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/** The stub web service of stubs/server, started in-process on a free loopback port; as a rule, around each test. */
public final class TestServer extends ExternalResource {
    /**
     * Null until start() runs.
     */
    public StubServer server;
    public Path outbox;
    private final Path data;

    public TestServer() {
        this(Paths.get("stubs/server/data"));
    }

    public TestServer(Path data) {
        this.data = data;
    }

    public TestServer start() throws Exception {
        outbox = Files.createTempDirectory("outbox");
        server = new StubServer(0, data, outbox).start();
        return this;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public String url() {
        return "http://127.0.0.1:" + server.port();
    }

    public void stop() {
        server.stop();
    }
}
