/*
 * Lists filter statuses as labelled check boxes and keeps a selection list owned by the caller in
 * step with them. getView reuses rows through a holder in the view tag. bindRow sets each label,
 * and sets the check state from whether that status is in the selection. onClick adds or removes
 * the check box's status as the user toggles it, and because the selection list is shared by
 * reference, its owner sees each change at once.
 */
package app.groups2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class FilterAdapter extends BaseAdapter implements View.OnClickListener {

	private final Activity activity;
	private ArrayList<String> statuses;
	/**
	 * This list is shared with the caller, and onClick edits it in place.
	 */
	private ArrayList<String> selected;

	public FilterAdapter(Activity act, ArrayList<String> list,
			ArrayList<String> selected) {

		activity = act;
		statuses = list;
		this.selected = selected;

	}

	/**
	 * Maps the three known status keys to localised strings. Any other key yields null, which
	 * setText shows as empty text.
	 */
	private String getLabel(String status) {

		switch (status) {

			case "pending":
				return activity.getString(R.string.PENDING);

			case "joined":
				return activity.getString(R.string.JOINED);

			case "rejected":
				return activity.getString(R.string.REJECTED);

		}

		return null;

	}

	private void bindRow(FilterHolder mHolder, int position) {

		String type = statuses.get(position);
		mHolder.labelView.setText(getLabel(type));
		mHolder.checkBox.setTag(type);
		// The check state is set in both directions, so a recycled check box does not carry over
		// the previous row's state.
		if (selected.contains(type)) {
			mHolder.checkBox.setChecked(true);
		} else {
			mHolder.checkBox.setChecked(false);
		}

	}

	@Override
	public String getItem(int position) {
		return statuses.get(position);
	}

	@Override
	public int getCount() {

		if (statuses == null)
			return 0;
		else
			return statuses.size();

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// On recycled rows this new holder is discarded and the tagged holder is used in its
		// place.
		FilterHolder mHolder = new FilterHolder();

		if (convertView == null) {

			LayoutInflater inflater = activity
					.getLayoutInflater();

			convertView = inflater.inflate(
					R.layout.adapter_feeds_annotation_filter_content, null);

			mHolder.labelView = (TextView) convertView
					.findViewById(R.id.txtFeedsContent);
			mHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.chkboxFeedsContent);

			convertView.setTag(mHolder);

		} else {

			mHolder = (FilterHolder) convertView.getTag();

		}

		bindRow(mHolder, position);
		// The listener is attached on every bind, whether the row is new or reused.
		mHolder.checkBox.setOnClickListener(this);



		return convertView;

	}

	@Override
	public void onClick(View v) {

		CheckBox checkBox = (CheckBox) v;

		// By the time the click callback runs, the check box has already toggled, so isChecked
		// reports the new state that the selection list must match.
		if (checkBox.isChecked())
			selected.add((String) checkBox.getTag());
		else
			selected.remove(checkBox.getTag());
	}

	static class FilterHolder {
		protected TextView labelView;
		protected CheckBox checkBox;
	}
}
