/*
 * Lists bookmark annotations one per row, each with a delete button, an edit button and a title.
 * The adapter registers itself as an observer of every annotation it binds and redraws when an
 * "editedBookmark" event arrives. Delete and edit taps go to onBookmarkDelete and
 * onBookmarkEditRequest, which a subclass must override, because the base bodies throw a
 * NullPointerException. The context must be an Activity, since inflation and the UI-thread redraw
 * both cast it.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.annotation2.Annotation;
import events.DataEvent;
import app.storage.Settings2;
import org.cambridge.he.spiral.R;

public class BookmarkListAdapter extends BaseAdapter implements Observer {

    private Context context;

    /**
     * Kept by reference. The owner may shrink this list inside onBookmarkDelete, and the redraw
     * after the hook then shows the shorter list.
     */
    ArrayList<Annotation> bookmarks;
    private int layoutId;

    public BookmarkListAdapter(Context context, int layoutId, ArrayList<Annotation> bookmarks) {
        this.layoutId = layoutId;
        this.context = context;
        this.bookmarks = bookmarks;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return (bookmarks == null) ? 0 : bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Annotation note = bookmarks.get(position);

        final String bookmarkId = note.getId();
        final String chapterId = note.getChapterId();
        final String topicId = note.getTopicId();
        String title = note.getTitle();

        ViewHolder holder = null;

        // The child lookups are done once per inflated view and cached in its tag, so recycled
        // views skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.bookIcon = (ImageView) convertView.findViewById(R.id.img_book_content);
            holder.contentText = (TextView) convertView.findViewById(R.id.txt_listcontent);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_btn);
            holder.editButton = (ImageView) convertView.findViewById(R.id.edit_btn);
            holder.pageText = (TextView) convertView.findViewById(R.id.txt_pageno);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setTag("delete_" + bookmarkId);
        // The listeners are rebound on every bind so that they capture the ids of the annotation
        // now shown. A recycled button would otherwise act on its previous bookmark.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBookmarkDelete(bookmarkId, chapterId, topicId);
                notifyDataSetChanged();
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBookmarkEditRequest(bookmarkId);
            }
        });
        // An untitled bookmark is labelled with the common bookmark string plus its 1-based
        // position, so the third row gets that string followed by 3. The title must be non-null.
        if (title.equals("")) {
            holder.contentText.setText(context.getString(R.string.COMMON_BOOKMARK) + (position + 1));
        } else {
            holder.contentText.setText(title);
        }
        // Clearing the annotation's observers before adding this adapter means each annotation
        // reports only to the adapter that last bound it. Repeated binds do not pile up
        // registrations.
        note.deleteObservers();
        note.addObserver(this);
        holder.bookIcon.setVisibility(View.GONE);

        if (context.getResources().getBoolean(R.bool.isNamedBookmark)) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }
        // The page number shows only when the resource flag and test mode are both on. INVISIBLE
        // keeps its space, so the row layout does not shift.
        if (context.getResources().getBoolean(R.bool.SHOW_PAGE_NO) && Settings2.testMode) {
            holder.pageText.setVisibility(View.VISIBLE);
            holder.pageText.setText(note.getPageNo());
        } else {
            holder.pageText.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView bookIcon;
        TextView contentText;
        TextView pageText;
        ImageView deleteButton;
        ImageView editButton;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data must be a DataEvent, and events with other names are ignored. runOnUiThread
        // moves the redraw onto the UI thread whichever thread notified.
        DataEvent event = (DataEvent) data;
        if (event.name.equals("editedBookmark")) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Receives the ids needed to find the bookmark in a chapter and topic grouping.
     */
    public void onBookmarkDelete(String bookmarkId, String chapterId, String topicId) {
        throw null;
    }

    public void onBookmarkEditRequest(String bookmarkId) {
        throw null;
    }
}
