/*
 * Binds a list of annotation filter keys to rows that each show a localized label and a checkbox,
 * which is checked when the key is in the selected list. A tap on a row's checkbox calls
 * onFilterSelected or onFilterDeselected with that row's raw key, and both throw unless a subclass
 * overrides them. The selected list is read again on every bind, so after setSelected the list
 * only shows the new selection once its rows are redrawn.
 */
package app.bookshelf;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class AnnotationFilterAdapter extends BaseAdapter{

	private final Activity activity;
	/**
	 * May be null, and getCount then reports zero rows; getItem and getView index it directly.
	 */
	private ArrayList<String> filters;
	/**
	 * Must be non-null whenever rows are bound, since getView calls contains on it for every row.
	 */
	private ArrayList<String> selected;
	private boolean checkable = false;
	private boolean enabled;
	private final Typeface boldFont;
	
	public AnnotationFilterAdapter(Activity activity, ArrayList<String> filters, ArrayList<String> selected){
		this.activity = activity;
		this.filters = filters;
		this.selected = selected;
		this.enabled = enabled;
		this.boldFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold_A.ttf");
	}

	/**
	 * Matches the key exactly and case-sensitively against fixed filter names and returns the
	 * matching localized string; any other key returns null, and that null is what the row's label
	 * is given.
	 */
	private String getFilterLabel (String label){
		if(label.equals("note")){
			String annotationNote = activity.getString(R.string.COMMON_NOTE); 
			return annotationNote;
		}else if(label.equals("weblink")){
			String annotationWeblink = activity.getString(R.string.COMMON_WEBLINK); 
			return annotationWeblink;
		}else if(label.equals("hyperlink")){
			String annotationHyperlink = activity.getString(R.string.COMMON_HYPERLINK); 
			return annotationHyperlink;
		}else if(label.equals("highlight")){
			String annotationHighlight = activity.getString(R.string.COMMON_HIGHLIGHT); 
			return annotationHighlight;
		}else if(label.equals("voice")){
			String annotationVoice = activity.getString(R.string.COMMON_VOICE_ANNOTATION); 
			return annotationVoice;		
		}else if(label.equals("file")){
			String annotationFile = activity.getString(R.string.ANNOTATION_FILE_TITLE); 
			return annotationFile;
		}else if(label.equals("audio")){
			String label_audio = activity.getString(R.string.COMMON_FILTER_AUDIO); 
			return label_audio;
		}else if(label.equals("video")){
			String label_video = activity.getString(R.string.COMMON_FILTER_VIDEO); 
			return label_video;
		}else if(label.equals("file")){
			String label_others = activity.getString(R.string.COMMON_FILTER_FILE); 
			return label_others;
		}else if(label.equals("gallery")){
			String label_gallery = activity.getString(R.string.COMMON_FILTER_GALLERY); 
			return label_gallery;
		}else if(label.equals("image")){
			String label_image = activity.getString(R.string.COMMON_FILTER_IMAGE); 
			return label_image;
		}else if(label.equals("tip")){
			String label_tip = activity.getString(R.string.COMMON_FILTER_TIP); 
			return label_tip;
		}else if(label.equals("html")){
			String label_html = activity.getString(R.string.COMMON_FILTER_HTML); 
			return label_html;
		}else if(label.equals("other")){
			return activity.getString(R.string.COMMON_FILTER_OTHER);
		}
		return null;
	}
	
	@Override
	public String getItem(int position) {
		return filters.get(position);
	}
	
	public void setCheckable(boolean checkable){
		this.checkable = checkable;
	}
	
	public void setSelected(ArrayList<String> selected){
		this.selected = selected;
	}
	
	public int getCount() {
		if(this.filters == null){
			return 0;
		}
		return filters.size();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row already holds its FilterViewHolder in the view tag. Its checkbox is cleared
	 * and then set again from selected, and its click listener is replaced, so the listener
	 * reports this position's filter and not the one the view showed before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
	
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.adapter_feeds_annotation_filter_content, null);
				final FilterViewHolder viewHolder = new FilterViewHolder();
				viewHolder.label = (TextView) convertView.findViewById(R.id.txtFeedsContent);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
				convertView.setTag(viewHolder);
			} else{
				((FilterViewHolder) convertView.getTag()).checkBox.setChecked(false);
			}
		
		FilterViewHolder holder = (FilterViewHolder) convertView.getTag();
		// Final so the click listener below captures this row's key at bind time.
		final String clickedFilter = filters.get(position);
		String label = getFilterLabel(clickedFilter);
		holder.label.setText(label);

		Log.d("JSLogs","annotationFilterList:" + selected);
		Log.d("JSLogs","annotationList:" + filters.get(position));
		
		// Example: with selected ["note", "audio"], the "audio" row is shown checked and the
		// "video" row unchecked.
		if(selected.contains(filters.get(position))){
			holder.checkBox.setChecked(true);
		}
		else{
			holder.checkBox.setChecked(false);
		}
		
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A CheckBox toggles its state before its click listener runs, so isChecked
					// here gives the new state: true means the user has just checked it.
					if(((CheckBox) v).isChecked()){
						onFilterSelected(clickedFilter);
					} else { 
						onFilterDeselected(clickedFilter);
					}
				}
			});
		return convertView;
	}

	/**
	 * throw null raises a NullPointerException, so a subclass must override this and the method
	 * below before any checkbox is tapped.
	 */
	public void onFilterSelected(String clickedFilter) {
		// must be overridden to handle a checked filter
		throw null;
	}

	public void onFilterDeselected(String clickedFilter) {
		// must be overridden to handle an unchecked filter
		throw null;
	}
	
	/**
	 * Caches a row's two child views so that findViewById runs only when a row is first inflated.
	 */
	static class FilterViewHolder {
		protected TextView label;
		protected CheckBox checkBox;
	}

}
