/*
 * Feeds an expandable list in which each group is a chapter map and each child is a topic map
 * taken from that chapter's "topics" list. Group rows show the chapter name, an arrow and a
 * background that depends on whether the row is expanded. Each child row holds a title, a list
 * view and a grid view for the topic's "list_enrichment" items, and both inner views are sized by
 * hand from dimension resources and the display width. The constructor flag and a boolean resource
 * together choose which of the two inner views is visible. The chapter's "isSample" flag decides
 * whether inner items are enabled and clickable; clicks go to openTopic, and list item actions are
 * forwarded to the activity as SearchCallbacks.
 */
package app.bookshelf;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.book.data.ContentItem;
import app.search.view.SearchCallbacks;

import com.tordenex.overview.tabsScreens.GalleryActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.cambridge.he.spiral.R;

public class EnrichmentChapterAdapter extends BaseExpandableListAdapter  {
	
	/**
	 * Grid mode needs this flag and the showEnrichmentInGrid boolean resource to both be true.
	 */
	private boolean showInGrid;
	/**
	 * Each chapter map is read by key: "chapName" (String), "isSample" (Boolean) and "topics" (a
	 * list of topic maps with "topicName" and "list_enrichment"); the constructor keeps the
	 * caller's list reference.
	 */
	private ArrayList<HashMap<String, Object>> chapters;
	private SearchCallbacks listener;

	
	//------------------------------------------------------
	//  Initialization
	//------------------------------------------------------
	
	private GalleryActivity activity;	
	
	public EnrichmentChapterAdapter(GalleryActivity _activity, ArrayList<HashMap<String, Object>> _chapters, boolean _showInGrid) {
		
		activity 	    = _activity;
		// The same activity is stored again as the SearchCallbacks target, so GalleryActivity has
		// to implement that interface for this assignment to compile.
		listener 	    = _activity;
		chapters 	    = _chapters;
		showInGrid      = _showInGrid;
	}
	
	/**
	 * Unchecked cast of the "topics" entry; a chapter without it yields null, and getChild or
	 * getChildrenCount then throw NullPointerException.
	 */
	private ArrayList<HashMap<String, Object>> getTopics(int _groupPosition) {
		
		HashMap<String, Object> chapterMap;
		chapterMap = chapters.get(_groupPosition);

		return (ArrayList<HashMap<String, Object>>) chapterMap.get("topics");
		
	}
	

	@Override
	public Object getChild(int _groupPosition, int _childPosition) {
		return getTopics(_groupPosition).get(_childPosition);
	}

	@Override
	public long getChildId(int _groupPosition, int _childPosition) {
		// Ids are plain positions, which agrees with hasStableIds returning false.
		return _childPosition;
	}
	

	@Override
	public View getChildView(int _groupPosition, int _childPosition, boolean isLastChild, View _convertView, ViewGroup _parent) {
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> topicMap = (HashMap<String, Object>) getChild(_groupPosition, _childPosition);
				
		View enrichmentView = _convertView;
		
		// A new row is inflated only when no recycled view is passed; either way, the code below
		// sets sizes, visibilities and adapters again on each call.
		if (_convertView == null) {
			
			//	Layout inflater
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			enrichmentView = inflater.inflate(R.layout.adapter_gallery_row	, null);
			
		}
		
		// This value is unboxed by the if further down, so a chapter without "isSample" throws
		// NullPointerException there.
		Boolean isSample = (Boolean) chapters.get(_groupPosition).get("isSample");

		TextView txtContent =  (TextView) enrichmentView.findViewById(R.id.txt_content);
		ListView listViewContent = (ListView)enrichmentView.findViewById(R.id.listview_);
		GridView gridViewContent = (GridView)enrichmentView.findViewById(R.id.gridView);
		View divider = enrichmentView.findViewById(R.id.header_divider);
		
		@SuppressWarnings("unchecked")
		ArrayList<ContentItem> list = (ArrayList<ContentItem>) topicMap.get("list_enrichment");
		String topicName = (String) topicMap.get("topicName");
		// One list row is the item size plus the small divider height. The list view gets a fixed
		// height of rows times that plus innerSizeEnrichment, giving it room for every row at
		// once; for example, 3 items at 60 + 1 px with 20 px extra gives 203 px.
		int listviewItemHeight = activity.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize) + activity.getResources().getDimensionPixelSize(R.dimen.dividerHeightSmall);
		int listviewHeight = list.size() * listviewItemHeight + activity.getResources().getDimensionPixelSize(R.dimen.innerSizeEnrichment);
		LinearLayout.LayoutParams listvieLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listviewHeight);
		listViewContent.setLayoutParams(listvieLp);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.gridItemSize) + activity.getResources().getDimensionPixelSize(R.dimen._library_grid_horizontal_spacing);
		// width / gridWidth is integer division done before widening to float, so columns is the
		// whole number of cells that fit; for example, 1080 / 250 gives 4.
		float columns = width / gridWidth;
		Log.d("columns", "&&&&&&&" + columns);
		// Items over columns, rounded up, gives the number of grid rows: 10 items over 4 columns
		// gives 3 rows, so the grid height below is 3 * 250 = 750 px.
		float calculatedColumns = (float) Math.ceil(list.size() / columns);
		android.widget.LinearLayout.LayoutParams Lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ( int) (gridWidth * calculatedColumns));
		gridViewContent.setLayoutParams(Lp);
		// When the grid is shown, the divider is hidden with the list; in list mode the divider is
		// shown.
		if(showInGrid && activity.getResources().getBoolean(R.bool.showEnrichmentInGrid)){
			listViewContent.setVisibility(View.GONE);
			gridViewContent.setVisibility(View.VISIBLE);
			divider.setVisibility(View.GONE);
		}else{
			listViewContent.setVisibility(View.VISIBLE);
			gridViewContent.setVisibility(View.GONE);
			divider.setVisibility(View.VISIBLE);
		}
		
		ListView listAdapterView = null;
		// The same test picks which inner view gets an adapter. In both branches listAdapterView
		// refers to the list view, so the alpha, enabled state and click listener set on it below
		// go to the list view even when the grid is the one shown.
		if(showInGrid && activity.getResources().getBoolean(R.bool.showEnrichmentInGrid)){
			gridViewContent.setAdapter(new EnrichmentGridAdapter(activity, R.layout.adapter_gallery_gridcontent, list, topicName, isSample));
			listAdapterView = listViewContent;
		}else{
			// An anonymous subclass forwards each list item action to the activity through
			// SearchCallbacks after the base handling; the grid adapter gets no such hook.
			listViewContent.setAdapter(new EnrichmentListAdapter(activity, R.layout.adapter_gallery_listcontent, list, topicName, isSample){
				@Override
				public void onItemAction(int action, ContentItem item) {
				  super.onItemAction(action, item);
				  listener.onSearchMatch(action, item);
				}
				});
			listAdapterView = listViewContent;
		}
		
		txtContent.setText(topicName);
		
		// An empty topic name hides both the title and the divider. A non-empty one shows the
		// divider again only in list mode, so grid mode keeps it hidden.
		if(topicName.equals("")){
			divider.setVisibility(View.GONE);
			txtContent.setVisibility(View.GONE);
		}else{
			if(!showInGrid || !activity.getResources().getBoolean(R.bool.showEnrichmentInGrid)) {
				divider.setVisibility(View.VISIBLE);
			}
			txtContent.setVisibility(View.VISIBLE);
		}
		
		// Items are clickable only when isSample is set, otherwise they are dimmed and disabled
		if(isSample){
			listAdapterView.setAlpha(1f);
			listAdapterView.setEnabled(true);
			gridViewContent.setAlpha(1f);
			gridViewContent.setEnabled(true);
			// Final copy so the anonymous listeners can capture the list; a click's index goes
			// straight into it, so it has to line up with the inner adapter's positions.
			final ArrayList<ContentItem> entries = list;

			listAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					
					// Both click listeners read the clicked entry's URL and spine id and hand them
					// to openTopic.
					String targetAddress = entries.get(index).getUrl();
					String viewerUrl = entries.get(index).getSpineId();

					openTopic(targetAddress, viewerUrl);
				}
			});
			gridViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					
					String targetAddress = entries.get(index).getUrl();
					String viewerUrl = entries.get(index).getSpineId();

					openTopic(targetAddress, viewerUrl);
				}
			});
		}else{
			
			// Rows of a non-sample chapter stay visible but are faded to half opacity and
			// disabled; no click listeners are set in this branch.
			listAdapterView.setAlpha(0.5f);
			listAdapterView.setEnabled(false);
			gridViewContent.setAlpha(0.5f);
			gridViewContent.setEnabled(false);
		}	
		
		// Return the view
		return enrichmentView;
		
	}

	@Override
	public int getChildrenCount(int _groupPosition) {	
		// Child count is the size of the chapter's "topics" list, one child row per topic.
		return getTopics(_groupPosition).size();
	}

	@Override
	public Object getGroup(int _groupPosition) {
		
		HashMap<String, Object> chapterMap;
		chapterMap = chapters.get(_groupPosition);
		// Returns only the chapter name string, not the chapter map; getGroupView casts it back to
		// String.
		String chapterName = (String) chapterMap.get("chapName");
		
		return chapterName;
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public long getGroupId(int _groupPosition) {
		return _groupPosition;
	}

	@Override
	public View getGroupView(int _groupPosition, boolean _isExpanded, View _convertView, ViewGroup _parent) {
		
		String chapterName = (String) this.getGroup(_groupPosition);
		View chapterView;
		
		if (_convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			chapterView = inflater.inflate(R.layout.adapter_header_content, null);
			
		} else {
			
			chapterView = _convertView;
			
		}
		
		TextView txtChapterName = (TextView) chapterView.findViewById(R.id.txt_chapter_name);
			   ImageView imgArrow   = (ImageView) chapterView.findViewById(R.id.img_arrow);

		txtChapterName.setText(chapterName);
		// The background and text colour are set here and again in each branch, so the branch
		// decides: expanded rows get a solid overviewListSelected colour, and collapsed ones get
		// the selector drawable.
		chapterView.setBackgroundResource(R.drawable.list_enrichment_selector);
		txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		Boolean isSample = (Boolean) chapters.get(_groupPosition).get("isSample");
		if( _isExpanded ) {
			
			chapterView.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
			txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			imgArrow.setBackgroundResource(R.drawable.group_arrow_expanded);
			
		} else {
			
			chapterView.setBackgroundResource(R.drawable.list_enrichment_selector);
			txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			imgArrow.setBackgroundResource(R.drawable.group_arrow_collapsed);
		
		}
		
		
		// Dim only the chapter name, not its items
		if (!isSample) {
			txtChapterName.setAlpha(0.5f);
		} else {
			txtChapterName.setAlpha(1f);
		}

		
		// Return header view
		return chapterView;
	}

	@Override
	public boolean hasStableIds() {
		// False tells the list that ids are positions, which may not point at the same chapter
		// after the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int _groupPosition, int _childPosition) {
		// Child rows are selectable; clicks on items inside them are handled by the inner list and
		// grid listeners.
		return true;
	}

	public void openTopic(String targetAddress, String viewerUrl){
		// The base implementation throws; subclasses provide the behaviour
		throw null;
    }

}
