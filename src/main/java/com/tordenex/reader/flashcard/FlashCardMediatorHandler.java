/*
 * Supplies a FlashCardMediator to the message body, which must be both an Activity and an
 * ItemCallback: an already registered mediator is reused, otherwise a new one is created and
 * registered.
 */
package com.tordenex.reader.flashcard;

import android.app.Activity;

import app.events.Facade;

import app.core.BaseEventHandler;

import app.core.BridgeMessage;
import app.core.Mediator;

import app.storage.ItemCallback;

class FlashCardMediatorHandler extends BaseEventHandler{

    @Override
    public void handleMessage(BridgeMessage b) {
        Facade r = getFacade();
        Mediator an;
        if (r.hasEvent("FlashCardMediator")) {
            an = (FlashCardMediatorInterface)r.getEventStrict("FlashCardMediator");
            // Reusing the instance triggers a fresh annotation load through onRegister.
            an.onRegister();
        } else {
            an = new FlashCardMediator((Activity) b.getBody());
            r.registerEvent(an);
        }

        ( (ItemCallback)b.getBody() ).onItem(an);
    }
}
