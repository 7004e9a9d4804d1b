package app.storage;

import app.mediator.Mediator;

/**
 * Callback that delivers one Mediator item per call.
 */
public interface ItemCallback {

    void onItem(Mediator item);


}
