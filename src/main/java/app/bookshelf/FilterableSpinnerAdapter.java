/*
 * Backs a spinner of School items with a prefix filter. allItems stays the full list, and
 * filteredItems holds what the spinner shows. The Filter from getFilter builds a new list from the
 * full one, and publishResults swaps it in and calls notifyDataSetChanged, which refreshes the
 * cached count that getCount reports. A non-empty filter text that matches nothing shows the
 * placeholder as the single entry.
 */
package app.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.book.data.School;

import java.util.ArrayList;
import java.util.List;

public class FilterableSpinnerAdapter extends ArrayAdapter<School> implements Filterable {

	private ArrayList<School> allItems;
	private List<School> filteredItems;
	private School placeholderItem;
	/**
	 * Cached size of filteredItems. It is set only in the constructor and in notifyDataSetChanged,
	 * so getCount reports the list as of the last notification.
	 */
	private int count = 0;
	private Context context;

	public FilterableSpinnerAdapter(Context context, ArrayList<School> allItems,
			School placeholderItem) {
		super(context, android.R.layout.simple_spinner_dropdown_item);
		this.allItems = allItems;
		this.placeholderItem = placeholderItem;
		// A separate copy, so that replacing it after filtering leaves allItems intact.
		filteredItems = new ArrayList<School>(allItems);
		count = filteredItems.size();
		this.context = context;
	}

	@Override
	public School getItem(int position) {
		// An empty shown list yields the placeholder for any position instead of failing on the
		// index.
		if (filteredItems.size()>0)
			return filteredItems.get(position);
		else
			return placeholderItem;
	}

	@Override
	public int getCount() {
		return filteredItems != null ? count : 0;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				List<School> filtered = new ArrayList<School>();

				if (!TextUtils.isEmpty(constraint)) {
					for (School item : allItems) {

						// Case-insensitive prefix match on toString. For example, constraint "ab"
						// keeps an item shown as "Abbey School" but drops "Grand Abbey".
						if (item.toString()
								.toLowerCase()
								.startsWith(
										constraint.toString().toLowerCase())) {
							filtered.add(item);
						}
					}
					// if no item present, show placeholder.
					if (filtered.size() == 0) {
						filtered.add(placeholderItem);
					}
				}
				// else add all, when filter text is empty
				else {
					// A null or empty constraint restores every item.
					filtered.addAll(allItems);
				}
				results.values = filtered;
				results.count = filtered.size();

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Observers are notified only when the result holds at least one item.
				if (results != null && results.count > 0) {
					// Only the reference changes; allItems is untouched, so later filters still
					// search the full list.
					filteredItems = (List<School>) results.values;
					notifyDataSetChanged();
				}
			}
		};
	}

	@Override
	public void notifyDataSetChanged() {
		// The count is refreshed before the base notification, so observers that call getCount see
		// the new size.
		count = filteredItems.size();
		super.notifyDataSetChanged();
	}
}
