/*
 * Callback that receives a single Mediator item through onItem.
 */
package app.storage;

import app.core.Mediator;

public interface ItemCallback {

    void onItem(Mediator item);


}
