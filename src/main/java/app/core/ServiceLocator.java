package app.core;

import app.events.Facade;
import app.mediator.InitializeAppCommand;

/**
 * The app's one facade: every mediator, model and handler is registered with this instance.
 */
public class ServiceLocator extends Facade {
    private static final String KEY = "ServiceLocator";
    private static ServiceLocator instance;

    private ServiceLocator() {
        super(KEY);
        putCache("INITIALIZE_APP", new InitializeAppCommand());
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    /** Drops every registered part; the next getInstance starts an empty facade. */
    public static synchronized void reset() {
        Facade.removeInstance(KEY);
        instance = null;
    }
}
