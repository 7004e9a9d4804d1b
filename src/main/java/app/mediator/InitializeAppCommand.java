package app.mediator;

import android.app.Activity;

import app.core.BaseEventHandler;
import app.core.BridgeMessage;
import app.events.Facade;
import app.storage.ItemCallback;

/**
 * Handles INITIALIZE_APP, which the splash sends once storage is ready: it builds and registers
 * the ApplicationMediator (or re-initializes the registered one) and hands it to the sender.
 */
public class InitializeAppCommand extends BaseEventHandler {

    @Override
    public void handleMessage(BridgeMessage message) {
        Facade facade = getFacade();
        ApplicationMediator mediator;
        if (facade.hasEvent("ApplicationMediator")) {
            mediator = (ApplicationMediator) facade.getEventStrict("ApplicationMediator");
            mediator.setActivity((Activity) message.getBody());
            mediator.initialize();
        } else {
            mediator = new ApplicationMediator((Activity) message.getBody());
            facade.registerEvent(mediator);
        }
        ((ItemCallback) message.getBody()).onItem(mediator);
    }
}
