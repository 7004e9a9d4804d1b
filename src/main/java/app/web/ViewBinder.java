/*
 * Item callback that can also take a mediator to bind.
 */
package app.web;

import app.core.Mediator;

import app.storage.ItemCallback;

public interface ViewBinder extends ItemCallback {

    void bindView(Mediator view);
}
