/*
 * Shows bookmarks grouped by chapter in an expandable list: each group is a chapter map, each
 * child is a topic map taken from its "topicsBookMark" list, and each child row embeds a nested
 * ListView driven by a BookmarkListAdapter over that topic's "list_bookmark" annotations. A delete
 * tap in a nested list calls removeBookmark, which prunes the shared chapters list from the
 * bookmark up to the chapter and redraws. It then reports the number of chapters left through
 * onBookmarkDeleted. Opening and editing go to onBookmarkOpen and onBookmarkEdit, hooks a subclass
 * must override, because the base bodies throw a NullPointerException. The chapters list is kept
 * by reference, so removals here also change the caller's list.
 */
package app.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.annotation2.Annotation;
import app.book.data.BookOutline;
import org.cambridge.he.spiral.R;

public class BookmarkChapterAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Chapter maps hold "chapterId", "chapName" and "topicsBookMark". Topic maps hold "topicId",
     * "topicName", "level", "list_bookmark" and optionally "topics". "topicName" must be non-null
     * and "level" present, because getChildView calls equals on the first and unboxes the second.
     */
    private ArrayList<HashMap<String, Object>> chapters;

    public BookmarkChapterAdapter(Context context, ArrayList<HashMap<String, Object>> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    /**
     * getChild, getChildrenCount and the click paths all read the topic list through this cast, so
     * every chapter map needs a list of topic maps under "topicsBookMark".
     */
    @SuppressWarnings("unchecked")
    public ArrayList<HashMap<String, Object>> getBookmarkTopics(int groupPosition) {
        HashMap<String, Object> map = chapters.get(groupPosition);
        return (ArrayList<HashMap<String, Object>>) map.get("topicsBookMark");
    }

    /**
     * Finds the chapter by chapterId and the topic by topicId, then removes the annotation whose
     * id equals bookmarkId. Empty topics and chapters are then removed too, so the expandable list
     * never shows an empty child or group. Example: a chapter with one topic holding one bookmark
     * loses the bookmark, then the topic, then the chapter, and getGroupCount drops by one.
     */
    @SuppressWarnings("unchecked")
    protected void removeBookmark(String bookmarkId, String chapterId, String topicId) {

        for (int i = 0; i < chapters.size(); i++) {
            if ((chapters.get(i).get("chapterId").equals(chapterId))) {
                ArrayList<HashMap<String, Object>> topicsBookMark = (ArrayList<HashMap<String, Object>>) chapters.get(i).get("topicsBookMark");
                for (int j = 0; j < topicsBookMark.size(); j++) {
                    if ((topicsBookMark.get(j).get("topicId").equals(topicId))) {
                        ArrayList<Annotation> listBokKmark = (ArrayList<Annotation>) topicsBookMark.get(j).get("list_bookmark");
                        for (int book = 0; book < listBokKmark.size(); book++) {
                            if ((listBokKmark.get(book).getId().equals(bookmarkId))) {
                                listBokKmark.remove(book);
                                // Only the first annotation with a matching id is removed, and the
                                // scan of this topic stops there.
                                break;
                            }
                        }
                        // drop the topic once it has no bookmarks left
                        if (listBokKmark.isEmpty()) {
                            topicsBookMark.remove(j);
                        }
                    }
                }
                // drop the chapter once it has no topics left
                if (topicsBookMark.isEmpty()) {
                    chapters.remove(i);
                }
            }
        }
        // The nested list shares the annotation list removed from here, so the outer list and the
        // nested list both reflect the shrunken data after the redraw.
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getBookmarkTopics(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds is false, so a row's id changes when an earlier
        // row is deleted.
        return childPosition;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final HashMap<String, Object> row = (HashMap<String, Object>) getChild(groupPosition, childPosition);
        View vi = convertView;

        // A view is inflated only when none is recycled. A reused row keeps whatever was set for
        // its previous topic, so every property below is set again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.adapter_enrichment_row, null);
        }

        TextView txtTopics = (TextView) vi.findViewById(R.id.txt_content);
        LinearLayout linearSubTopics = (LinearLayout) vi.findViewById(R.id.subTopics);
        ListView listView = (ListView) vi.findViewById(R.id.listview_);
        View dividerBelow = vi.findViewById(R.id.header_divider);
        final ArrayList<Annotation> listBokKmark = (ArrayList<Annotation>) row.get("list_bookmark");
        String topicName = (String) row.get("topicName");
        String pageNumber = (String) row.get("pageNumber");
        ArrayList<BookOutline.OutlineTopic> topics = (ArrayList<BookOutline.OutlineTopic>) row.get("topics");

        // the nested list is sized to show every bookmark row at once
        int listItemSize = context.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
        // Example: an item size of 48 px, three bookmarks and 16 px of padding give 48 * 3 + 16 =
        // 160 px.
        int height = (listItemSize * listBokKmark.size()) + context.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentContentForMobile);

        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // A fresh nested adapter is built on every bind, and its two hooks are overridden here to
        // route deletes and edit requests back to this adapter.
        BookmarkListAdapter lAdapter = new BookmarkListAdapter(context,
                R.layout.adapter_listcontent, listBokKmark) {
            @Override
            public void onBookmarkDelete(String bookmarkId, String chapterId, String topicId) {
                removeBookmark(bookmarkId, chapterId, topicId);
                // The count passed on is the number of chapters still listed, not the number of
                // bookmarks. Zero means the last bookmark was removed.
                int bookmarkCount = BookmarkChapterAdapter.this.chapters.size();
                onBookmarkDeleted(bookmarkId, bookmarkCount);
            }

            public void onBookmarkEditRequest(String bookmarkId) {
                BookmarkChapterAdapter.this.onBookmarkEdit(bookmarkId);
            }
        };
        listView.setAdapter(lAdapter);

        // A recycled row still carries the sub-topic labels added for its previous topic, so they
        // are cleared before the new ones are added.
        linearSubTopics.removeAllViews();
        if (topics != null && topics.size() > 0) {
            for (BookOutline.OutlineTopic item : topics) {
                int level = item.getLevel();
                TextView subTextView = new TextView(context);
                subTextView.setSingleLine();
                subTextView.setEllipsize(TextUtils.TruncateAt.END);
                subTextView.setText(item.getTitle());

                Log.d("reader", "level::::>>" + level * 10);
                int leftMargin = (int) context.getResources().getDimension(R.dimen.topicLabelMarginLeft);
                // The cast truncates, so a dimension below 1 px also resolves to 0 and falls back
                // to 5 px.
                if (leftMargin == 0) {
                    leftMargin = 5;
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The indent is leftMargin * (level + 1). Level 2 with the 5 px fallback gives 15
                // px. The 5 dp bottom gap is converted to pixels for the device's density.
                params.setMargins(leftMargin + (level * leftMargin), 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
                        .getDisplayMetrics()));
                subTextView.setLayoutParams(params);
                linearSubTopics.addView(subTextView);
            }
        }

        txtTopics.setText(topicName);

        int level = (Integer) row.get("level");

        // A negative level skips the indent, and the label keeps whatever layout params it already
        // has.
        if (level >= 0) {
            Log.d("reader", "level::::>>" + level * 10);
            int leftMargin = (int) context.getResources().getDimension(R.dimen.topicLabelMarginLeft);
            if (leftMargin == 0) {
                leftMargin = 5;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(leftMargin + (level * leftMargin), 0, 0, 0);
            txtTopics.setLayoutParams(params);
        }

        // An empty topic name hides both the header label and its divider, leaving only the nested
        // bookmark list.
        if (topicName.equals("")) {
            dividerBelow.setVisibility(View.GONE);
            txtTopics.setVisibility(View.GONE);
        } else {
            dividerBelow.setVisibility(View.VISIBLE);
            txtTopics.setVisibility(View.VISIBLE);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the same list the nested adapter displays, so the id passed
                // on belongs to the tapped row.
                String bookMarkId = listBokKmark.get(position).getId();
                onBookmarkOpen(bookMarkId);
            }
        });
        return vi;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getBookmarkTopics(groupPosition).size();

    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapters.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return chapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        HashMap<String, Object> row = (HashMap<String, Object>) getGroup(groupPosition);
        String title = (String) row.get("chapName");
        String pageNumber = (String) row.get("pageNumber");

        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.adapter_header_content, null);
        }

        TextView txtChapterName = (TextView) vi.findViewById(R.id.txt_chapter_name);
        ImageView img = (ImageView) vi.findViewById(R.id.img_arrow);
        txtChapterName.setText(title);
        vi.setBackgroundResource(R.drawable.list_enrichment_selector);
        txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
        // Both branches set the background, text colour and chevron, so a recycled header never
        // keeps the look of a group in the other state.
        if (isExpanded) {
            vi.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
            txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
            img.setBackgroundResource(R.drawable.chevron_up);
        } else {
            vi.setBackgroundResource(R.drawable.list_enrichment_selector);
            txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
            img.setBackgroundResource(R.drawable.chevron_right);
        }
        return vi;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A subclass must override this. It is called with the id of the tapped bookmark.
     */
    public void onBookmarkOpen(String bookmarkId) {
        throw null;
    }

    public void onBookmarkEdit(String bookmarkId) {
        throw null;
    }

    /**
     * Receives the deleted id and the number of chapters left after pruning.
     */
    public void onBookmarkDeleted(String bookmarkId, int totalCount) {
        throw null;
    }
}
