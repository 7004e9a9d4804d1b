/*
 * Builds a filter picker over BookOutline chapters and their topics, with a checkbox on every
 * chapter and topic row. A box is checked when that item's id is in selectedFilters. Clicks never
 * edit selectedFilters here: they call onFilterSelected and onFilterDeselected, hooks a subclass
 * must override, because the base bodies throw a NullPointerException. The boxes change only when
 * the list held here changes and the view redraws, for example through setSelectedFilters.
 * Checking a topic also selects its chapter when needed. Toggling a chapter selects or deselects
 * the chapter along with all its topics.
 */
package app.bookshelf;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.data.BookOutline;
import org.cambridge.he.spiral.R;

public class FeedsFilterAdapter extends BaseExpandableListAdapter {

    private ArrayList<BookOutline> chapters;
    private Context context;

    /**
     * Chapter ids and topic ids share this one list. It is held by reference, so the owner's later
     * changes show up on the next redraw.
     */
    private ArrayList<String> selectedFilters;

    public FeedsFilterAdapter(Context ctx, ArrayList<BookOutline> chapters, ArrayList<String> filters) {
        this.context = ctx;
        this.chapters = chapters;
        this.selectedFilters = filters;
    }

    /**
     * The topic id is used both to decide the checkbox state and as the value passed to the hooks.
     */
    private String getChildFeedId(int groupPosition, int childPosition) {
        return chapters.get(groupPosition).getTopics().get(childPosition).getId();
    }

    public String getChapterId(int groupPosition) {
        return chapters.get(groupPosition).getId();
    }

    public void setSelectedFilters(ArrayList<String> filters) {
        this.selectedFilters = filters;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return chapters.get(groupPosition).getTopics().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final BookOutline.OutlineTopic item = (BookOutline.OutlineTopic) getChild(groupPosition,
                childPosition);
        String topicName = item.getTitle();

        View vi = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.adapter_filter_content, null);
        }

        TextView txtTopics = (TextView) vi.findViewById(R.id.txtFeedsContent);
        TextView txtseprator = (TextView) vi.findViewById(R.id.feedsFilterSeprator);
        CheckBox chkbox = (CheckBox) vi.findViewById(R.id.chkboxFeedsContent);
        // The checked state is set on every bind because views are recycled, and a reused box
        // would otherwise keep its old state.
        if (selectedFilters.contains(getChildFeedId(groupPosition, childPosition))) {
            chkbox.setChecked(true);
        } else {
            chkbox.setChecked(false);
        }
        // Example: with no filters selected, tapping topic T in chapter C calls
        // onFilterSelected(C) and then onFilterSelected(T). Unchecking T later calls only
        // onFilterDeselected(T), so C stays selected.
        chkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String topicId = getChildFeedId(groupPosition, childPosition);
                if (selectedFilters.contains(topicId)) {
                    onFilterDeselected(topicId);
                } else {
                    // if the parent is not selected
                    //now add this topic
                    //but if parent is not present add as well

                    if (!selectedFilters.contains(topicId)) {
                        String chapterTopicId = getChapterId(groupPosition);
                        if (!selectedFilters.contains(chapterTopicId)) {
                            onFilterSelected(chapterTopicId);
                        }
                        onFilterSelected(topicId);

                    }
                }
            }

        });

        txtTopics.setText(topicName);

        int level = item.getLevel();
        if (level >= 0) {
            Log.d("reader", "level::::>>" + level * 10);
            int utilLeftMargin = (int) context.getResources().getDimension(
                    R.dimen.topicLabelMarginLeft);
            if (utilLeftMargin == 0) {
                utilLeftMargin = 10;
            }
            // Padding grows with depth: (level + 1) * margin, so level 2 with the 10 px fallback
            // gives 30 px. Top and bottom padding are kept as they are.
            txtTopics.setPadding(utilLeftMargin + (level * utilLeftMargin),
                    txtTopics.getPaddingTop(),
                    0,
                    txtTopics.getPaddingBottom());
        }
        txtseprator.setVisibility(View.VISIBLE);
        // The separator is reset to visible first, because a recycled row may have been the last
        // child of another group.
        if (isLastChild) {
            txtseprator.setVisibility(View.GONE);
        }

        return vi;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A chapter with no topic list counts as having no children, so the chapter toggle loops
        // below make no topic calls.
        if (chapters.get(groupPosition).getTopics() != null) {
            return chapters.get(groupPosition).getTopics().size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapters.get(groupPosition).getTitle();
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
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String title = (String) getGroup(groupPosition);

        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.adapter_feeds_chapter_filter, null);
        }
        TextView txtChapterName = (TextView) vi.findViewById(R.id.txtFeedsHeader);
        CheckBox chkbox = (CheckBox) vi.findViewById(R.id.chkboxFeeds);
        if (selectedFilters.contains(getChapterId(groupPosition))) {
            chkbox.setChecked(true);
        } else {
            chkbox.setChecked(false);
        }
        chkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chkbox = (CheckBox) v;
                int childCout = getChildrenCount(groupPosition);
                String filterId = getChapterId(groupPosition);
                // Deselecting a chapter deselects every one of its topics, whatever their state.
                // Selecting a chapter reports only the topics not yet selected. Example: with
                // three topics of which one is selected, onFilterSelected runs for the chapter and
                // the other two.
                if (selectedFilters.contains(filterId)) {
                    // deselect both the parent and children
                    onFilterDeselected(getChapterId(groupPosition));
                    for (int i = 0; i < childCout; i++) {
                        onFilterDeselected(getChildFeedId(groupPosition, i));
                    }
                } else {
                    //select both the parent ans child
                    onFilterSelected(getChapterId(groupPosition));
                    for (int i = 0; i < childCout; i++) {
                        String topicId = getChildFeedId(groupPosition, i);
                        if (!selectedFilters.contains(topicId)) {
                            onFilterSelected(topicId);
                        }
                    }
                }
            }
        });

        txtChapterName.setText(title);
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
     * Receives a chapter id or a topic id, since both kinds share the selection list.
     */
    public void onFilterSelected(String id) {
        throw null;
    }

    public void onFilterDeselected(String id) {
        throw null;
    }

}
