/*
 * Handles a bridge message whose body is the feeds activity: it gets two mediators and hands them
 * back to that activity. For each mediator, an existing facade registration is refreshed and
 * reused, or a new one is built from the activity and registered. The same message body is cast to
 * Activity, FeedsActivity and FeedLoadListener, so it must be all three.
 */
package reader;

import app.core.BridgeMessage;
import app.core.Mediator;

import android.app.Activity;

import app.annotation.FeedLoadListener;
import app.annotation4.AnnotationsMediator;
import app.events.Facade;
import app.feeds2.FeedsView;
import app.feeds2.FeedsViewMediator;
import app.web.ReaderBridge;

import app.core.BaseEventHandler;

import com.tordenex.reader.feeds.FeedsActivity;

public class FeedsScreen extends BaseEventHandler {

    @Override
    public void setFacadeName(String name) {
        this.name = name;
    }

    @Override
    public void handleMessage(BridgeMessage message) {

        Facade facade = getFacade();
        FeedsView feedsView;

        if(facade.hasEvent("FeedsViewMediator")) {
            feedsView = (FeedsView) facade.getEventStrict("FeedsViewMediator");
            feedsView.refresh();
        } else {
            feedsView = new FeedsViewMediator((Activity) message.getBody());
            facade.registerEvent(feedsView);
        }


        feedsView.onActivityAttached((FeedsActivity) message.getBody());

        FeedLoadListener feedLoadListener = (FeedLoadListener) message.getBody();
        feedLoadListener.onItem(feedsView);


        Mediator annotationsMediator;
        if(facade.hasEvent("AnnotationsMediator")) {
            annotationsMediator = (ReaderBridge) facade.getEventStrict("AnnotationsMediator");
            annotationsMediator.refresh();
        } else {
            annotationsMediator = new AnnotationsMediator((Activity) message.getBody());
            facade.registerEvent(annotationsMediator);
        }
        // Called after onItem, so the listener receives the feeds view before the annotations
        // mediator.
        feedLoadListener.onFeedLoaded(annotationsMediator);
    }
}
