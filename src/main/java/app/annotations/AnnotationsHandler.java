/*
 * Gives the sender of a bridge message an annotations mediator. One already registered under the
 * name "AnnotationsMediator" is refreshed and reused; otherwise a new one is built and registered
 * with the facade, so later messages find it. The result goes to the listener carried in the
 * message.
 */
package app.annotations;

import app.core.Mediator;
import app.core.BridgeMessage;

import android.app.Activity;

import app.annotation4.AnnotationUploadManager;
import app.annotation4.AnnotationsMediator;
import app.events.Facade;
import app.norvelia.AssetListener;

import app.core.BaseEventHandler;

public class AnnotationsHandler extends BaseEventHandler {
    @Override
    public void handleMessage(BridgeMessage bridgeMessage) {
        Facade facade = getFacade();
        // The body must be an AssetListener and, on the creation branch, also an Activity, or one
        // of the casts throws ClassCastException.
        AssetListener listener = (AssetListener) bridgeMessage.getBody();
        Mediator annotationsRepository;
        // reuse a registered mediator, otherwise create and register a new one
        if (facade.hasEvent("AnnotationsMediator")) {
            annotationsRepository = (AnnotationUploadManager) facade.getEventStrict("AnnotationsMediator");
            annotationsRepository.refresh();
        } else {
            annotationsRepository = new AnnotationsMediator((Activity) bridgeMessage.getBody());
            facade.registerEvent(annotationsRepository);
        }

        listener.onItem(annotationsRepository);
    }
}
