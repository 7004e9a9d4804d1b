/*
 * Answers a bridge message with the bookshelf mediator. If one is registered under
 * "BookshelfViewMediator", it is re-initialised; otherwise a new one is built from the message
 * body and registered. The body is cast to both Activity and ItemCallback, and it receives the
 * mediator through onItem.
 */
package app.bookshelf2;

import app.core.BridgeMessage;
import app.core.Mediator;

import android.app.Activity;

import app.storage.ItemCallback;

import app.bookshelf3.AddProductView;
import app.bookshelf3.BookshelfMediator;

import app.events.Facade;
import app.core.BaseEventHandler;

public class BookshelfViewHandler extends BaseEventHandler {

    @Override
    public void setFacadeName(String facadeName) {
        this.facadeName = facadeName;
    }

    @Override
    public void handleMessage(BridgeMessage bridgeMessage) {
        Facade facade = getFacade();
        Mediator view;
        if (facade.hasEvent("BookshelfViewMediator")) {
            // The registered event is cast to AddProductView, so a registration of another type
            // fails here.
            view = (AddProductView) facade.getEventStrict("BookshelfViewMediator");
            view.initialize();
        } else {
            view = new BookshelfMediator((Activity) bridgeMessage.getBody());
            facade.registerEvent(view);
        }
        ((ItemCallback) bridgeMessage.getBody()).onItem(view);
    }
}
