/*
 * Lists groups as rows with a label and a check box, and keeps the checked group ids in the list
 * passed in by the caller, which setSelectedIds can replace. Each getView sets the box from that
 * list and rebinds a click listener that adds or removes the row's id and name and then calls
 * onSelectionChanged. getView also calls onSelectionChanged, so a subclass must override it before
 * any row is shown. toJsonArray exports the selected ids.
 */
package app.bookshelf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;

import app.book.Group;

/**
 * Adapter showing a check box list of groups.
 */
public class TopicCheckAdapter extends BaseAdapter{

	/**
	 * selectedGroupNames starts empty and is filled only by clicks; selectedGroupIds is the
	 * caller's list and is changed in place.
	 */
	private ArrayList<String> selectedGroupIds, selectedGroupNames;

	static class ViewHolder {
		protected TextView label;
		protected CheckBox checkBox;
		protected View divider;
	}

	private final Activity activity;
	private final List<Group> items;
	public TopicCheckAdapter(Activity activity, List<Group> items, ArrayList<String> selectedGroups) {
		this.activity = activity;
		this.items = items;
		selectedGroupIds = new ArrayList<String>();
		selectedGroupNames = new ArrayList<String>();

		// Replaces the empty list created above; if selectedGroups is null, getView throws on
		// contains.
		this.selectedGroupIds = selectedGroups;

	}
	
	public JSONArray toJsonArray () {
		if (selectedGroupIds != null) {
			// Returns null when no id list is set, and an empty array when the list is empty.
			return new JSONArray(selectedGroupIds);
		}
		
		return null;
	}
	
	@Override
	public Group getItem(int position) {
		return items.get(position);
	}
	
	public void setSelectedIds(ArrayList<String> selectedIds) {
		
		selectedGroupIds = selectedIds;
		this.notifyDataSetChanged();
	} 


	@Override
	public int getCount() {
		
		if (items == null)
			return 0;
		
		return items.size();
	}


	@Override
	public long getItemId(int position) {

		return position;
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {


		View rowView = view;
		Group currentItem = items.get(position); 
		String name = currentItem.getTitle();
		final String groupId = currentItem.getId();
		final String groupName = name;

		
		if (rowView == null) {

			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.adapter_group, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.label = (TextView) rowView.findViewById(R.id.groups);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
			viewHolder.divider = rowView.findViewById(R.id.group_divider);
			bindCheckListener(viewHolder, groupId, groupName);
			rowView.setTag(viewHolder);
		} else {
			
			ViewHolder viewHolder = (ViewHolder) rowView.getTag();
			viewHolder.checkBox.setChecked(false);
			// The listener is rebound on reuse because it captures this row's id and name.
			bindCheckListener(viewHolder, groupId, groupName);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.label.setText(name);
			
		if (selectedGroupIds.contains(groupId)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		
		// Runs on every row bind, not only on clicks.
		onSelectionChanged();
		
		int count = this.getCount();
		// The last row hides its divider but keeps its space, because the divider is made
		// INVISIBLE rather than GONE.
		if((position) == (count-1)) {
			holder.divider.setVisibility(View.INVISIBLE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		
		
		
		return rowView;
	}
	
	
	private void bindCheckListener(ViewHolder viewHolder, final String groupId, final String groupName) {
		
		View.OnClickListener checkChangeListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CheckBox checkBox = (CheckBox) v;
				
				// The click has already toggled the box, so isChecked is the new state; the
				// contains checks keep duplicates out.
				if (checkBox.isChecked()) {
				
					if (!selectedGroupIds.contains(groupId)) {
						selectedGroupIds.add(groupId);
					}
								
					if (!selectedGroupNames.contains(groupName)) {
						selectedGroupNames.add(groupName);
					}
				} else {
					// remove(Object) drops only the first match, so an id listed twice in the
					// caller's list leaves one copy behind.
					selectedGroupIds.remove(groupId);
					selectedGroupNames.remove(groupName);
				}
				
				onSelectionChanged();
			}
		};
		
		viewHolder.checkBox.setOnClickListener(checkChangeListener);
	}
	
	
	public void onSelectionChanged() {
		// The base implementation throws; subclasses provide the behaviour
		throw null;
	}
	

}
