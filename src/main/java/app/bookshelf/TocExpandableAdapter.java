/*
 * Renders a table of contents as an expandable list whose groups are maps with "categoryTitle" and
 * a "children" list. Child rows are indented by their "level" and show either a section number
 * with a label, or a category title for level entries. Each group is expanded as it is first
 * drawn, until autoExpand becomes true through an arrow tap or any group collapse. From then on
 * groups stay as the user leaves them. Each child map is stored as the tag of its row's main
 * layout for code that reads it from the view.
 */
package app.bookshelf;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.storage.Settings2;
import org.cambridge.he.spiral.R;

public class TocExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> groups;
	/**
	 * While false, getGroupView expands any collapsed group it draws. Once set true it is never
	 * reset.
	 */
	private boolean autoExpand=false;
	
	public TocExpandableAdapter(Context context, ArrayList<HashMap<String, Object>> groups) {
		this.context = context;
		this.groups = groups;
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<HashMap<String, Object>> chList = (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("children");
		return chList.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		HashMap<String, Object> child = (HashMap<String, Object>) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_psp_row, null);
		}
		 LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.mainPspLayout);
		 TextView txtContent = (TextView) convertView.findViewById(R.id.txt_content);
		 View viewContentSeprator = convertView.findViewById(R.id.view_content_seprator);
		RelativeLayout layoutContent = (RelativeLayout) convertView.findViewById(R.id.layout_psp);
		TextView txtNumber = (TextView) convertView.findViewById(R.id.txt_number);
		
		// Both values are unboxed, so every child map needs non-null "isLevel" and "level"
		// entries.
		boolean isLevel = (Boolean)child.get("isLevel");
		int level = (Integer)child.get("level");
		int padding = context.getResources().getDimensionPixelSize(R.dimen.contentTextPadding);
		// Indent the entry according to its level.
		((LinearLayout.LayoutParams) layoutContent.getLayoutParams()).leftMargin = padding * level;
		
		if (!isLevel) {
			// String concatenation accepts any stored type; a missing index shows as "null".
			String sectionIndex =  "" + child.get("sectionIndex");
			txtNumber.setVisibility(View.VISIBLE);
			txtNumber.setText(sectionIndex);
			txtContent.setText((String)child.get("label"));
		} else {
			txtNumber.setVisibility(View.GONE);
			txtContent.setText((String)child.get("categoryTitle"));
		}
		mainLayout.setTag(child);
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		ArrayList<HashMap<String, Object>> chList = (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("children");
		return chList.size();
	}
	
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, final boolean isExpanded, 
			final View convertView, final ViewGroup parent) {
		HashMap<String, Object> group = (HashMap<String, Object>) getGroup(groupPosition);
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_header_content, null);
		}
		// Groups start expanded until the user toggles one.
		if(!autoExpand && !isExpanded)
			((ExpandableListView) parent).expandGroup(groupPosition,false);
		
		TextView txtChapterName = (TextView) view.findViewById(R.id.txt_chapter_name);
		ImageView imageView = (ImageView) view.findViewById(R.id.img_arrow);
		txtChapterName.setText((String)group.get("categoryTitle"));
		txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
		
		// A group with no children hides its arrow.
		if(isExpanded && getChildrenCount(groupPosition) != 0) {
			imageView.setVisibility(View.VISIBLE);
			view.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
			txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
			imageView.setBackgroundResource(R.drawable.group_arrow_expanded);
		} else if( !isExpanded && getChildrenCount(groupPosition) != 0) {
			view.setBackgroundResource(R.drawable.list_enrichment_selector);
			imageView.setBackgroundResource(R.drawable.group_arrow_collapsed);
			txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
		
		// The listener is replaced on each bind and captures isExpanded as it was then, so a tap
		// toggles relative to the last drawn state.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before collapsing so the next getGroupView does not expand the group again
				// straight away.
				autoExpand=true;
				if(isExpanded) {
					((ExpandableListView) parent).collapseGroup(groupPosition);
				}else {
					((ExpandableListView) parent).expandGroup(groupPosition, true);
				}
			}
		});
		Log.d("spine-", "group view bound: " + groupPosition);
		return view;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// A collapse of any single group stops the automatic expansion for all groups.
		autoExpand=true;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int arg0, int arg1) { 
		return true;
	}
}
