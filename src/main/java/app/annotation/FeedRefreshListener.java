/*
 * Callback, extending ItemCallback, that receives the Mediator once a feed is refreshed.
 */
package app.annotation;

import app.core.Mediator;
import app.storage.ItemCallback;

public interface FeedRefreshListener extends ItemCallback {

    public void onFeedRefreshed(Mediator feed);
}
