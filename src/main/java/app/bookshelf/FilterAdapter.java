/*
 * Binds groups to rows holding a title and a checkbox, ticking each box whose group id is in the
 * selected list. A tap on a checkbox calls select or deselect with that row's group id; this
 * adapter itself only reads the selected list.
 */
package app.bookshelf;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import app.book.Group;

public class FilterAdapter extends BaseAdapter
{
	private final Activity activity;
	private ArrayList<Group> items;
	private Typeface typeface;
	private ArrayList<String> selected;
	static class LocationSelectorHolder {
	    protected TextView label;
		protected CheckBox checkBox;
	}
	
	public FilterAdapter(Activity activity, ArrayList<Group> items, ArrayList<String> selected)
	{
		super();
		this.activity = activity;
		this.items = items;
		this.selected = selected;
		typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold_A.ttf");
	}
	
	/**
	 * Returns the group's title, not the Group object.
	 */
	public String getItem(int position) {
		return items.get(position).getTitle();
	}
	
	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String id;
		 LocationSelectorHolder holder = null;
		 
		// The holder keeps the label and checkbox on the row's tag so recycled rows skip the view
		// lookups.
		if (convertView == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			convertView = inflator.inflate(R.layout.adapter_feeds_annotation_filter_content, null);
			holder = new LocationSelectorHolder();
			holder.label = (TextView) convertView.findViewById(R.id.txtFeedsContent);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
            convertView.setTag(holder);
        }
		else{
			holder = (LocationSelectorHolder)convertView.getTag();
			holder.checkBox.setChecked(false);
		}
		
		holder = (LocationSelectorHolder)convertView.getTag();
		holder.label.setText(items.get(position).getTitle());
		// Checked state is recomputed from selected on every bind, so a recycled row never keeps
		// the previous row's tick.
		if(selected.contains(items.get(position).getId())){
			holder.checkBox.setChecked(true);
		}else {
			holder.checkBox.setChecked(false);
		}
		
		id = items.get(position).getId();
		
		// A new listener is set on each bind with id captured for this position, so a recycled
		// checkbox reports the group it now shows.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(((CheckBox)v).isChecked()){
	        		select(id);
	        	}
	        	else{
	        		deselect(id);
	        	}
	        }
	      });
		
		return convertView;
		
	}
	
	// Subclasses are expected to override these
	public void select(String id){ throw null; }
	/**
	 * throw null raises a NullPointerException, so any checkbox tap fails unless a subclass
	 * overrides both methods.
	 */
	public void deselect(String id){ throw null; }

}
