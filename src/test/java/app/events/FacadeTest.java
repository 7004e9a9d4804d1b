/*
 * Exercises a named Facade: mediators registered for event names, handlers cached under a name,
 * and models stored by name. Each test records what a listener receives and checks which calls
 * deliver a message, return an entry or remove it.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import app.core.BaseEventHandler;
import app.core.BasePresenter;
import app.core.BridgeMessage;
import app.core.ViewMediator;

public class FacadeTest {
    /**
     * JUnit builds a new test object for each test, so this lookup runs before every test;
     * tearDown then drops the instance by the same name.
     */
    private final Facade facade = Facade.getInstance("FacadeTest");

    /**
     * Records every message it is given and lists only its own names of interest.
     */
    static class Recorder extends ViewMediator {
        final List<String> heard = new ArrayList<>();
        final String[] interests;

        Recorder(String name, String... interests) {
            super(name, null);
            this.interests = interests;
        }

        @Override
        public String[] getMessageNames() {
            return interests;
        }

        @Override
        public void handleMessage(BridgeMessage message) {
            // Stores the name, body and type joined by colons, such as PING:7:t.
            heard.add(message.getName() + ":" + message.getBody() + ":" + message.getType());
        }
    }

    @After
    public void tearDown() {
        Facade.removeInstance("FacadeTest");
    }

    @Test
    public void anEventReachesOnlyTheMediatorsThatListIt() {
        Recorder listening = new Recorder("A", "PING");
        Recorder other = new Recorder("B", "PONG");
        facade.registerEvent(listening);
        facade.registerEvent(other);

        // The body is 7 and the type is t; only the mediator that lists PING should record it.
        facade.sendEvent("PING", 7, "t");

        assertEquals(List.of("PING:7:t"), listening.heard);
        assertEquals(List.of(), other.heard);
        // The lookup is by the mediator's own name, A, not by the names it listens for.
        assertSame(listening, facade.getEventStrict("A"));
    }

    @Test
    public void aRemovedMediatorHearsNothing() {
        Recorder listening = new Recorder("A", "PING");
        facade.registerEvent(listening);

        // getEvent hands back the mediator and, as hasEvent shows below, unregisters it, so the
        // PING sent next reaches nobody.
        assertSame(listening, facade.getEvent("A"));
        facade.sendEvent("PING");

        assertFalse(facade.hasEvent("A"));
        assertEquals(List.of(), listening.heard);
    }

    @Test
    public void theHandlerCachedUnderTheNameRunsUntilRemoved() {
        final List<Object> bodies = new ArrayList<>();
        facade.putCache("INIT", new BaseEventHandler() {
            @Override
            public void handleMessage(BridgeMessage message) {
                bodies.add(message.getBody());
            }
        });

        facade.sendEvent("INIT", "first");
        // After removal the same name has no handler, so "second" is never recorded.
        facade.removeCache("INIT");
        facade.sendEvent("INIT", "second");

        assertEquals(List.of("first"), bodies);
    }

    @Test
    public void modelsAreFoundByNameAndRemovedByGetModel() {
        BasePresenter model = new BasePresenter("USER_PROXY");
        facade.putModel(model);

        assertSame(model, facade.getModelStrict("USER_PROXY"));
        // getModelStrict leaves the model in place, while getModel returns it and removes it, so
        // the last lookup finds null.
        assertSame(model, facade.getModel("USER_PROXY"));
        assertNull(facade.getModelStrict("USER_PROXY"));
    }
}
