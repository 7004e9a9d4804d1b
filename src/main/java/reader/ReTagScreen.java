/*
 * Handles a bridge message whose body is the re-tag annotation activity: it gets the re-tag
 * mediator and the annotations mediator and passes both back to that activity. For each one, an
 * existing facade registration is refreshed and reused, or a new instance is built from the
 * activity and registered. The message body is cast to Activity, ReTagAnnotationActivity and
 * FeedRefreshListener, so it must be all three.
 */
package reader;

import app.core.BridgeMessage;
import app.core.Mediator;

import android.app.Activity;

import app.annotation.FeedRefreshListener;
import app.annotation4.AnnotationsMediator;
import app.events.Facade;
import app.feeds2.ReTagMediator;
import app.feeds2.ReTagViewMediator;
import app.web.ReaderBridge;

import app.core.BaseEventHandler;

import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

public class ReTagScreen extends BaseEventHandler {

    @Override
    public void setFacadeName(String name) {
        this.name = name;
    }

    @Override
    public void handleMessage(BridgeMessage message) {

        Facade facade = getFacade();
        ReTagMediator reTagMediator;

        if(facade.hasEvent("ReTagViewMediator")) {
            reTagMediator = (ReTagMediator) facade.getEventStrict("ReTagViewMediator");
            reTagMediator.refresh();
        } else {
            reTagMediator = new ReTagViewMediator((Activity) message.getBody());
            facade.registerEvent(reTagMediator);
        }


        reTagMediator.onActivityAttached((ReTagAnnotationActivity) message.getBody());

        FeedRefreshListener feedRefreshListener = (FeedRefreshListener) message.getBody();
        feedRefreshListener.onItem(reTagMediator);


        Mediator annotationsMediator;
        if(facade.hasEvent("AnnotationsMediator")) {
            annotationsMediator = (ReaderBridge) facade.getEventStrict("AnnotationsMediator");
            annotationsMediator.refresh();
        } else {
            annotationsMediator = new AnnotationsMediator((Activity) message.getBody());
            facade.registerEvent(annotationsMediator);
        }
        // Called after onItem, so the listener gets the re-tag mediator first and the annotations
        // mediator second.
        feedRefreshListener.onFeedRefreshed(annotationsMediator);
    }
}
