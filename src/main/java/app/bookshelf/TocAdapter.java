/*
 * Drives an expandable table of contents in which each BookOutline is a group and its topics are
 * the children. Entries whose id equals Settings2.sessionKey are highlighted. enabled false greys
 * every row, and lockedMode greys sections not marked for sample. The two suppress flags decide
 * whether child highlighting and group restyling run at all. updateData swaps in new sections and
 * clears the remembered highlight before redrawing.
 */
package app.bookshelf;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import app.book.data.BookOutline;
import app.book.data.BookOutline.OutlineTopic;
import app.storage.Settings2;

public class TocAdapter extends BaseExpandableListAdapter {

	private ArrayList<BookOutline> sections;
	private Context context;
	private Boolean lockedMode, enabled;
	private String highlightedTitle;
	private boolean highlightSuppressed, selectionSuppressed;
	

	public TocAdapter(Context context, 
	                  ArrayList<BookOutline> sections, 
	                  Boolean lockedMode, 
	                  Boolean enabled, 
	                  boolean highlightSuppressed,
	                  boolean selectionSuppressed) {
		this.context = context;
		this.sections = sections;
		this.lockedMode = lockedMode;
		this.enabled = enabled;
		this.highlightedTitle = null;
		this.highlightSuppressed = highlightSuppressed;
		this.selectionSuppressed = selectionSuppressed;
	}

	/**
	 * Counts groups whose topic list is non-null and non-empty.
	 */
	public int countGroupsWithChildren() {
	    int index;
	    int count = 0;
	    
	    for (index = 0; index < getGroupCount(); index++) {
	        if (getChildrenCount(index) != 0) count++;
	    }
	    
	    return count;	    
	}
	
	/**
	 * The session group gets bold text and highlight colours; otherwise an expanded group with
	 * children gets the selected background and dark grey text, and any other group the plain
	 * background.
	 */
	public void styleGroup(BookOutline item, final TextView title, View row, ImageView img, boolean expanded, int position)
	{

		if (item.getId().equals(Settings2.sessionKey)) {
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(context.getResources().getColor(R.color.toc_highlight_txtcolor));
			row.setBackgroundResource(R.color.toc_highlight_color);
		} else {
			if (expanded && getChildrenCount(position) != 0) {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				row.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
				title.setTextColor(context.getResources().getColor(R.color.dark_grey));				
			} else {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				row.setBackgroundResource(R.color.listviewBackground);		   
			}
		}

		
	}

	/**
	 * Keeps the highlight only for a topic whose id equals the session key, and only if no topic
	 * with a different id was highlighted since the last reset; the first match stores its id in
	 * highlightedTitle. Every other topic is set to normal with no background, undoing the default
	 * highlight getChildView applied.
	 */
	public void styleChild(OutlineTopic item, final TextView title, View row) {
        if (item.getId().equals(Settings2.sessionKey)) {
            if ((highlightedTitle == null) || (highlightedTitle == item.getId())) {
                highlightedTitle = item.getId();
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(context.getResources().getColor(R.color.toc_highlight_txtcolor));
                row.setBackgroundResource(R.color.toc_highlight_color);
                return;
            }
        }
        title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        row.setBackgroundResource(0);
	}


	/**
	 * An empty list is ignored, leaving the previous sections and flags and sending no refresh.
	 * Otherwise every field is replaced and highlightedTitle is cleared so the next bind can
	 * highlight a new topic.
	 */
	public void updateData(ArrayList<BookOutline> sections, 
	                       Boolean lockedMode, 
            			   Boolean enabled, 
            			   boolean highlightSuppressed,
            			   boolean selectionSuppressed) {
		if(sections.size() > 0){
			this.sections = sections;
			this.lockedMode = lockedMode;
			this.enabled = enabled;
			this.highlightedTitle = null;
			this.highlightSuppressed = highlightSuppressed;
			this.selectionSuppressed = selectionSuppressed;
			
			this.notifyDataSetChanged();
		}
	}

	public Object getChild(int groupPosition, int childPosition) {
		return sections.get(groupPosition).getTopics().get(childPosition).getTitle();
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		String title = (String) getChild(groupPosition, childPosition);
		
		View choice = convertView;
		if (choice == null) {
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			choice = inflator.inflate(R.layout.adapter_content_row, null);
		}

		final TextView item = (TextView) choice.findViewById(R.id.txt_content);
		View seprator_line = choice.findViewById(R.id.view_content_seprator);
		item.setText(title);
		BookOutline obj = sections.get(groupPosition);
		
		// Colour and enabled state are reset first because the view may be recycled from a greyed
		// row. A child is disabled when the adapter is disabled or, in locked mode, when its
		// section is not a sample.
		item.setTextColor(context.getResources().getColor(R.color.overviewDescColor));
		choice.setEnabled(true);
		if(!enabled ||((lockedMode && !obj.getForSample()))){							
			item.setTextColor(context.getResources().getColor(R.color.light_grey));			
			choice.setEnabled(false);
		}
		
		// With either suppress flag set children are plain; otherwise each is drawn highlighted
		// and styleChild keeps that only for the session topic.
		if(highlightSuppressed || selectionSuppressed) {
			item.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			choice.setBackgroundResource(0);
		} else {
		    item.setTypeface(Typeface.DEFAULT_BOLD);
		    choice.setBackgroundResource(R.color.toc_highlight_color);
		    
		    // Override highlight if this is the previously highlighted item
		    styleChild(sections.get(groupPosition).getTopics().get(childPosition), item, choice);		    
		}
		
		// Negative levels keep the layout's margins. Otherwise the left margin is the
		// topicLabelMarginLeft dimension, or 10 if that is 0, times level plus one; 10 at level 2
		// gives 30.
		int level = sections.get(groupPosition).getTopics().get(childPosition).getLevel();
		if(level >=0){
			Log.d("reader", "level::::>>"+level*10);
			int padding = (int)context.getResources().getDimension(R.dimen.topicLabelMarginLeft);
			if(padding == 0)
			padding = 10;
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((padding+(padding*level)), 0,  0, 0);
			item.setLayoutParams(params);
		}
		return choice;
	}
	/**
	 * A null topic list counts as no children.
	 */
	public int getChildrenCount(int groupPosition) {
		if (sections.get(groupPosition).getTopics() != null) {
			return sections.get(groupPosition).getTopics().size();
		}
		else {
			return 0;
		}
	}
	public Object getGroup(int groupPosition) {
		return (sections != null && sections.size() > 0) ? sections.get(groupPosition).getTitle() : "";
	}

	public int getGroupCount() {
		return sections.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, final boolean expanded, View convertView, final ViewGroup parent) {
		View row = convertView;
		String title = (String) getGroup(groupPosition);
		if (row == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = infalInflater.inflate(R.layout.adapter_header_content, null);
		}
		final TextView item = (TextView) row.findViewById(R.id.txt_chapter_name);
		final ImageView imgView = (ImageView) row.findViewById(R.id.img_arrow);
		item.setText(title);
		if(enabled){
			row.setBackgroundResource(R.drawable.list_enrichment_selector);
		}else{
			row.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
		}
		item.setTextColor(context.getResources().getColor(R.color.dark_grey));

		BookOutline byGroupPosition = null;
		if(sections.size() > 0 && groupPosition<sections.size()){
			byGroupPosition = sections.get(groupPosition);
		}

		String groupID = (byGroupPosition != null) ? byGroupPosition.getId() : "";
		// Alpha is reset because a recycled row may keep the half transparency of a disabled row.
		imgView.setAlpha(1f);

		// The arrow shows only for groups with children; the session group uses the clicked or
		// hover variants, and a disabled adapter draws it at half alpha.
		if (expanded && getChildrenCount(groupPosition) != 0) {
			int resource;
			if (groupID.equals(Settings2.sessionKey))
				resource = R.drawable.arrow_clicked;
			else
				resource = R.drawable.arrow;
			imgView.setVisibility(View.VISIBLE);
			if(enabled){
				row.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
				item.setTextColor(context.getResources().getColor(R.color.dark_grey));
				imgView.setBackgroundResource(resource);
			}else{
				row.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
				imgView.setBackgroundResource(resource);
				imgView.setAlpha(0.5f);
			}
		}
		else if (!expanded && getChildrenCount(groupPosition) != 0) {
			int resource;
			if (groupID.equals(Settings2.sessionKey))
				resource = R.drawable.arrow_normal_hover;
			else
				resource = R.drawable.arrow_normal;
			if(enabled){
				row.setBackgroundResource(R.drawable.list_enrichment_selector);
				imgView.setBackgroundResource(resource);
			}else{
				row.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
				imgView.setBackgroundResource(resource);
				imgView.setAlpha(0.5f);
			}
			
			item.setTextColor(context.getResources().getColor(R.color.dark_grey));
			imgView.setVisibility(View.VISIBLE);
		}else{
			imgView.setVisibility(View.GONE);
		}
		
		// Runs after the arrow styling so disabled rows and locked non-sample sections end with
		// the plain background and light grey text.
		if(!enabled ||((lockedMode && byGroupPosition!=null && !byGroupPosition.getForSample()))){
			row.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
			item.setTextColor(context.getResources().getColor(R.color.light_grey));
		}
		
		
		// expanded is the value from this bind, and parent must be the ExpandableListView hosting
		// this adapter.
		imgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (expanded) {
					((ExpandableListView) parent).collapseGroup(groupPosition);
				} else {
					((ExpandableListView) parent).expandGroup(groupPosition, true);
				}
				
			}
		});

		Log.d("spine-","ReaderGlobal.tocHighlightID="+Settings2.sessionKey);
		// Group restyling runs only when highlighting is on and selection is suppressed; it
		// replaces the background set above, including on greyed rows.
		if(!highlightSuppressed && selectionSuppressed) {
			styleGroup(byGroupPosition, item, row, imgView, expanded, groupPosition);
		}

		return row;

	}

	/**
	 * Ids are positions, so they are not stable across data changes.
	 */
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every child reports selectable; greyed children differ only in their view's enabled flag.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
