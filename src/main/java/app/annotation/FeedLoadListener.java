/*
 * Callback, extending ItemCallback, that receives the Mediator once a feed has loaded.
 */
package app.annotation;

import app.core.Mediator;
import app.storage.ItemCallback;

public interface FeedLoadListener extends ItemCallback {

    public void onFeedLoaded(Mediator feed);
}
