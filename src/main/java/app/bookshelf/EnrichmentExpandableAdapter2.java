/*
 * Shows chapters as groups of an expandable list, each with exactly one child row that embeds a
 * ListView of enrichment assets. Each chapter map holds its title under "chapName" and a "topics"
 * list, and the single child shows the "list_enrichment" assets of the first topic. The nested
 * list's height is fixed from its item count, and actions raised by its adapter are passed to the
 * hosting activity, which must implement SearchCallbacks.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.book.data.AssetItem;
import app.search.view.SearchCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

import org.cambridge.he.spiral.R;

public class EnrichmentExpandableAdapter2 extends BaseExpandableListAdapter {

	private Activity activity;

	private ArrayList<HashMap<String, Object>> chapters;
	private SearchCallbacks listener;

	public EnrichmentExpandableAdapter2(Activity a,
			ArrayList<HashMap<String, Object>> c) {
		this.activity = a;
		chapters = c;
		// The cast throws ClassCastException at construction if the activity does not implement
		// SearchCallbacks.
		listener = (SearchCallbacks) activity;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		return (ArrayList<HashMap<String, Object>>) chapters.get(groupPosition)
				.get("topics");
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
			boolean isLastChild, View convertView, final ViewGroup parent) {
		// Since getChildrenCount returns 1, the list only asks for childPosition 0, so this is
		// always the chapter's first topic.
		HashMap<String, Object> enrichmentChapter = (HashMap<String, Object>) getChild(
				groupPosition, childPosition);
		View child = convertView;
		if (child == null) {
			LayoutInflater infalInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			child = infalInflater.inflate(R.layout.adapter_enrichment_row, null);
		}
		TextView txtContent = (TextView) child.findViewById(R.id.txt_content);
		txtContent.setVisibility(View.GONE);
		ListView listViewEnrichment = (ListView) child
				.findViewById(R.id.listview_);
		View headerDivider = child.findViewById(R.id.header_divider);
		// Must be a non-null ArrayList of AssetItem, because its size is read below.
		ArrayList<AssetItem> tempList = (ArrayList<AssetItem>) enrichmentChapter
				.get("list_enrichment");

		// the list is sized to show all items without scrolling
		int subItemHeight = activity.getResources().getDimensionPixelSize(
				R.dimen.enrichmentListviewItemSize)
				+ activity.getResources().getDimensionPixelSize(
						R.dimen.dividerHeightSmall);
		int finalPadding = activity.getResources().getDimensionPixelSize(
				R.dimen.innerSizeEnrichment);
		// Example: 4 assets, an item size of 48px, a divider of 2px and padding of 10px give 4 *
		// (48 + 2) + 10 = 210px.
		int totalHeight = tempList.size() * subItemHeight + finalPadding;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
		listViewEnrichment.setLayoutParams(params);
		// A new nested adapter is built on every bind, including for recycled views. The empty
		// title makes each nested row drop its type icon's left padding.
		EnrichmentListAdapter2 listAdapter = new EnrichmentListAdapter2(
				activity, R.layout.adapter_enrichment_listcontent, tempList, "") {
			@Override
			public void onAction(int event, AssetItem asset) {
				super.onAction(event, asset);
				// The base handler runs first, then the event code and asset are passed on to the
				// activity.
				listener.onSearchHit(event, asset);
			}
		};
		listViewEnrichment.setAdapter(listAdapter);

		return child;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every chapter has exactly one child, the row holding its nested asset list.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The "chapName" entry must be a String, or this cast throws.
		return (String) chapters.get(groupPosition).get("chapName");
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		View header = convertView;
		if (header == null) {
			LayoutInflater infalInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			header = infalInflater.inflate(R.layout.adapter_header_content,
					null);
		}
		TextView txtHeader = (TextView) header
				.findViewById(R.id.txt_chapter_name);
		ImageView imageArrow = (ImageView) header.findViewById(R.id.img_arrow);
		txtHeader.setText(headerTitle);
		header.setBackgroundResource(R.drawable.list_enrichment_selector);
		txtHeader.setTextColor(activity.getResources().getColor(
				R.color.dark_grey));

		// Expanded headers get the solid selected color and the down-arrow drawable. Collapsed
		// headers get the selector background and the plain arrow.
		if (isExpanded) {
			header.setBackgroundColor(activity.getResources().getColor(
					R.color.overviewListSelected));
			txtHeader.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));
			imageArrow.setBackgroundResource(R.drawable.arrow_down_out_xml);
		} else {
			header.setBackgroundResource(R.drawable.list_enrichment_selector);
			txtHeader.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));
			imageArrow.setBackgroundResource(R.drawable.arrow);
		}
		return header;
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
