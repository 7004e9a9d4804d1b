package com.tordenex.reader.flashcard;

import android.app.Activity;

import app.events.Facade;

import handlers.BaseEventHandler;

import interfaces.BridgeMessage;
import interfaces.Mediator;

import app.storage.ItemCallback;

class FlashCardMediatorHandler extends BaseEventHandler{

    @Override
    public void handleEvent(BridgeMessage b) {
        Facade r = getFacade();
        Mediator an;
        if (r.hasEvent("FlashCardMediator")) {
            an = (FlashCardMediatorInterface)r.getEventStrict("FlashCardMediator");
            an.onRegister();
        } else {
            an = new FlashCardMediator((Activity) b.getBody());
            r.registerEvent(an);
        }

        ( (ItemCallback)b.getBody() ).onItem(an);
    }
}
