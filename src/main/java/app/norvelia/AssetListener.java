/*
 * Narrows ItemCallback by redeclaring onItem, which receives a Mediator item.
 */
package app.norvelia;

import app.core.Mediator;

import app.storage.ItemCallback;

public interface AssetListener  extends ItemCallback
{
  @Override
  void onItem(Mediator item);
}
