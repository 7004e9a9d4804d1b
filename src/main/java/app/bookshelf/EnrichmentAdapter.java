/*
 * Shows enrichment content grouped by chapter and topic. Each chapter map carries "chapName",
 * "isSample" and a "topics" list, and each topic row embeds a nested ListView driven by
 * EnrichmentAdapter2 over that topic's "list_enrichment" items. When "isSample" is false, the
 * chapter title and its nested lists are dimmed, and the lists are disabled. Actions reported by
 * the nested adapter go to the hosting Activity through SearchCallbacks.onSearchMatch. Row taps
 * report the item's url and spine id through onEnrichmentClick, a hook that a subclass must
 * override, because the base body throws a NullPointerException.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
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

import app.book.data.ContentItem;
import app.search.view.SearchCallbacks;
import org.cambridge.he.spiral.R;

public class EnrichmentAdapter extends BaseExpandableListAdapter {

    private ArrayList<HashMap<String, Object>> chapters;
    private Activity activity;
    private SearchCallbacks callback;

    public EnrichmentAdapter(Activity activity, ArrayList<HashMap<String, Object>> chapters) {
        this.activity = activity;
        this.chapters = chapters;
        // The Activity must implement SearchCallbacks, or this cast throws a ClassCastException
        // when the adapter is built.
        this.callback = (SearchCallbacks) this.activity;
    }

    /**
     * getChild and getChildrenCount both read the topic maps through this cast, so each chapter
     * map needs a list under "topics".
     */
    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
        HashMap<String, Object> map = chapters.get(groupPosition);
        return (ArrayList<HashMap<String, Object>>) map.get("topics");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getTopics(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;

    }

    @SuppressWarnings("unchecked")
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final HashMap<String, Object> row = (HashMap<String, Object>) getChild(groupPosition, childPosition);
        View vi = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.adapter_enrichment_row, null);
        }

        // The flag comes from the chapter, not the topic, so every topic in a chapter shares it.
        // It is unboxed below, so the key must be present.
        Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");

        TextView txtTopics = (TextView) vi.findViewById(R.id.txt_content);
        ListView listView = (ListView) vi.findViewById(R.id.listview_);
        View dividerBelow = vi.findViewById(R.id.header_divider);

        // The copy lets items be filtered out without touching the list stored in the map. The
        // loop below iterates the original while removing from the copy, so no list is changed
        // during its own iteration.
        final ArrayList<ContentItem> listEnrichmen = new ArrayList<ContentItem>(
                (ArrayList<ContentItem>) row.get("list_enrichment"));

        // sub files are hidden unless the build enables them
        if (!this.activity.getResources().getBoolean(R.bool.Show_Sub_Files_Enrichment)) {
            ArrayList<ContentItem> originalList = (ArrayList<ContentItem>) row.get("list_enrichment");
            for (ContentItem item : originalList) {
                // Only items with a level above 0 are dropped, so top-level items always stay.
                // remove drops the first element equal to the item.
                if (item.getLevel() > 0) {
                    listEnrichmen.remove(item);
                }
            }
        }
        String topicName = (String) row.get("topicName");

        // the nested list is sized to show every row at once
        int rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
        rowHeight += activity.getResources().getDimensionPixelSize(R.dimen.dividerHeightSmall);
        // Each row counts its divider too. Example: 48 px items with 1 px dividers give 49 px per
        // row, so four items plus 20 px of inner space give 49 * 4 + 20 = 216 px.
        int height = rowHeight * listEnrichmen.size() + activity.getResources().getDimensionPixelSize(R.dimen.innerSizeEnrichment);

        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // The nested adapter gets the filtered copy, so the positions it reports match
        // listEnrichmen. onAction keeps the base behaviour before notifying the Activity.
        EnrichmentAdapter2 lAdapter = new EnrichmentAdapter2(activity,
                R.layout.adapter_enrichment_listcontent, listEnrichmen, topicName, isSample) {
            public void onAction(int position, ContentItem content) {
                super.onAction(position, content);
                EnrichmentAdapter.this.callback.onSearchMatch(position, content);
            }
        };
        listView.setAdapter(lAdapter);

        txtTopics.setText(topicName);
        if (topicName.equals("")) {
            dividerBelow.setVisibility(View.GONE);
            txtTopics.setVisibility(View.GONE);
        } else {
            dividerBelow.setVisibility(View.VISIBLE);
            txtTopics.setVisibility(View.VISIBLE);
        }

        // A disabled list gets no new click listener. Tapping is blocked by setEnabled(false), and
        // the alpha marks the rows as unavailable.
        if (!isSample) {
            listView.setAlpha(0.5f);
            listView.setEnabled(false);
        } else {
            listView.setAlpha(1f);
            listView.setEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the filtered copy, the same list the nested adapter
                    // displays.
                    String enUrl = listEnrichmen.get(position).getUrl();
                    String enType = listEnrichmen.get(position).getSpineId();

                    onEnrichmentClick(enUrl, enType);
                }
            });
        }
        return vi;
    }

    /**
     * A subclass must override this. It receives the tapped item's url and spine id.
     */
    public void onEnrichmentClick(String url, String type) {
        throw null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getTopics(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        HashMap<String, Object> row = chapters.get(groupPosition);
        // Unlike the child methods, the group is the chapter name string rather than its map, and
        // getGroupView relies on that cast.
        return (String) row.get("chapName");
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
        String title = (String) getGroup(groupPosition);
        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.adapter_header_content, null);
        }

        TextView txtChapterName = (TextView) vi.findViewById(R.id.txt_chapter_name);
        ImageView img = (ImageView) vi.findViewById(R.id.img_arrow);
        txtChapterName.setText(title);
        vi.setBackgroundResource(R.drawable.list_enrichment_selector);
        txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));

        Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");

        // Both branches reset the background, colour and chevron, so a recycled header matches its
        // own group's state.
        if (isExpanded) {
            vi.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
            txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
            img.setBackgroundResource(R.drawable.chevron_up);
        } else {
            vi.setBackgroundResource(R.drawable.list_enrichment_selector);
            txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
            img.setBackgroundResource(R.drawable.chevron_right);
        }
        // Only the title text is dimmed for a chapter that is not a sample, while the chevron
        // stays at full opacity.
        if (!isSample) {
            txtChapterName.setAlpha(0.5f);
        } else {
            txtChapterName.setAlpha(1f);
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
}
