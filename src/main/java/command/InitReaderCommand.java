package command;

import android.app.Activity;

import app.annotation4.AnnotationsMediator;
import app.core.BaseEventHandler;
import app.core.BridgeMessage;
import app.core.Mediator;
import app.events.Facade;
import app.reader.ReaderViewMediator;
import app.web.ViewBinder;

/** INITIALIZE_READER handler: registers the reader's mediators and hands them to the reader activity. */
public class InitReaderCommand extends BaseEventHandler {

    /**
     * The body is the ReaderActivity (an Activity and a ViewBinder). A registered mediator is
     * re-attached to the new activity and re-initialised; otherwise one is built and registered.
     * The reader mediator goes back through onItem, the annotations mediator through bindView.
     */
    @Override
    public void handleMessage(BridgeMessage message) {
        Facade facade = getFacade();
        Activity activity = (Activity) message.getBody();
        ViewBinder binder = (ViewBinder) message.getBody();

        Mediator reader;
        if (facade.hasEvent("ReaderViewMediator")) {
            ReaderViewMediator existing = (ReaderViewMediator) facade.getEventStrict("ReaderViewMediator");
            existing.onAttach("ReaderViewMediator", activity);
            existing.initialize();
            reader = existing;
        } else {
            reader = new ReaderViewMediator(activity);
            facade.registerEvent(reader);
        }
        binder.onItem(reader);

        Mediator annotations;
        if (facade.hasEvent("AnnotationsMediator")) {
            AnnotationsMediator existingAnnotations = (AnnotationsMediator) facade.getEventStrict("AnnotationsMediator");
            existingAnnotations.onAttach("AnnotationsMediator", activity);
            annotations = existingAnnotations;
            annotations.refresh();
        } else {
            annotations = new AnnotationsMediator(activity);
            facade.registerEvent(annotations);
        }
        binder.bindView(annotations);
    }
}
