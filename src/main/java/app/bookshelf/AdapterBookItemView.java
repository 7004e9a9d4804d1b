/*
 * Row view for a bookshelf adapter that forwards each download-status change it observes to that
 * adapter's onDownloadStatus callback.
 */
package app.bookshelf;

import android.content.Context;

class AdapterBookItemView extends BookshelfAdapter.BookItemView
{

    final BookshelfAdapter adapter;

    AdapterBookItemView(BookshelfAdapter adapter, Context context) {
        adapter.super(context);
        this.adapter = adapter;
    }

    @Override
    public void onStatusChanged(Integer newValue)
    {
        adapter.onDownloadStatus(newValue);
    }

}
