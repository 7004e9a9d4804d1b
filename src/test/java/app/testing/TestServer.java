package app.testing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The stub web service of stubs/server, started in-process on a free loopback port. */
public final class TestServer {
    public final StubServer server;
    public final Path outbox;

    public TestServer() throws Exception {
        this(Paths.get("stubs/server/data"));
    }

    public TestServer(Path data) throws Exception {
        outbox = Files.createTempDirectory("outbox");
        server = new StubServer(0, data, outbox).start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.port();
    }

    public void stop() {
        server.stop();
    }
}
