package app.annotation;

import app.mediator.Mediator;
import app.storage.ItemCallback;

/**
 * Callback receiving the feed mediator once loading finishes.
 */
public interface FeedLoadListener extends ItemCallback {

    public void onFeedLoaded(Mediator feed);
}
