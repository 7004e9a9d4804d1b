package commands;

import android.app.Activity;

import app.core.BaseEventHandler;
import app.core.BridgeMessage;
import app.events.Facade;
import app.mygroups.MyGroupsMediator;
import app.storage.ItemCallback;

/** Handler for INITIALIZE_MY_GROUP: gives the groups screen (the message body) its MyGroupsMediator. */
public class InitializeGroupsCommand extends BaseEventHandler {

    @Override
    public void setFacadeName(String name) {
        this.name = name;
    }

    @Override
    public void handleMessage(BridgeMessage m) {
        Facade facade = getFacade();
        MyGroupsMediator mediator;

        // A registered mediator is re-attached to the new screen and re-initialized; otherwise a
        // new one is built and registered. The body must be both an Activity and an ItemCallback.
        if (facade.hasEvent("MyGroupsMediator")) {
            mediator = (MyGroupsMediator) facade.getEventStrict("MyGroupsMediator");
            mediator.onAttach("MyGroupsMediator", m.getBody());
            mediator.initialize();
        } else {
            mediator = new MyGroupsMediator((Activity) m.getBody());
            facade.registerEvent(mediator);
        }
        ((ItemCallback) m.getBody()).onItem(mediator);
    }
}
