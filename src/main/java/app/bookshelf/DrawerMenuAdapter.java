/*
 * Renders navigation drawer rows from JSON objects: the "value" string becomes the title, an
 * optional "subtitle" fills the second line, and an icon is chosen by comparing the title with
 * localized string resources. getItem returns the row's "key" rather than its title, so clicks can
 * be routed by key while icon choice depends on the displayed text. Rows are recycled through a
 * holder kept in the view tag.
 */
package app.bookshelf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

public class DrawerMenuAdapter extends BaseAdapter {

	private final Activity activity;
	private ArrayList<JSONObject> items;
	/**
	 * Selects which of two looks the help row gets in getView.
	 */
	private boolean helpEnabled = false;
	
	/**
	 * Returns the entry's "key" string. A missing key, a null list or a position out of range
	 * throws inside the try, and the method prints the stack trace and returns null.
	 */
	public String getItem(int position) {
		 JSONObject item;
		try {
			item = items.get(position);
			return item.getString("key");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	static class MenuViewHolder {
		protected TextView titleView;
		protected TextView subtitleView;
		protected ImageView iconView;
	}

	public DrawerMenuAdapter(Activity activity, ArrayList<JSONObject> items){
		this.activity = activity;
		this.items = items;
	}
	
	public void setItems(ArrayList<JSONObject> items) {
		this.items = items;		 
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		if(this.items == null){
			return 0;
		}
		return items.size();
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.list_view_row, null);
			final MenuViewHolder viewHolder = new MenuViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.menurow_title);
			viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.menurow_subtitle);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.menurow_icon);
			convertView.setTag(viewHolder);
		 
		}
		MenuViewHolder holder = (MenuViewHolder) convertView.getTag();
		JSONObject item = items.get(position);
		// If "value" is missing, getString throws, the catch only prints it, and the null check
		// below returns the row before any icon is chosen.
		String value = null;
		try {
			value = item.getString("value");
			holder.titleView.setText(value);
			
			// Defaults to empty so that a recycled row does not keep the subtitle of the row it
			// showed before.
			String subtitle = "";
			if(item.has("subtitle")){
				subtitle = item.getString("subtitle");
			}
			holder.subtitleView.setText(subtitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Restore the row's normal state; the help row below may override it.
		convertView.setAlpha((float) 1.0);
		convertView.setEnabled(true);
		convertView.setFocusable(false);
		if(value == null) return convertView; 
		// Matching uses the current locale's strings, so "value" must hold the translated display
		// text for an icon to be set.
		if (value.equals(activity.getResources().getString(R.string.BOOKSHELF_SIDE_DRAWER_MY_PROFILE))) {
			holder.iconView.setImageResource(R.drawable.user_icon);
		}else if (value.equals(activity.getResources().getString(R.string.COMMON_LOGOUT))) {
			holder.iconView.setImageResource(R.drawable.sign_in);
		} else if (value.equals(activity.getResources().getString(R.string.COMMON_ABOUT_US))) {
			holder.iconView.setImageResource(R.drawable.about_icon);
		} else if (value.equals(activity.getResources().getString(R.string.COMMON_HELP))) {
			holder.iconView.setImageResource(R.drawable.help_icon);
			// Alpha, enabled and focusable are changed only on the help row; other rows keep the
			// normal state restored above.
			if (helpEnabled) {
				convertView.setAlpha((float) 0.5);
				convertView.setEnabled(true);
				convertView.setFocusable(true);
			}else{
				convertView.setAlpha((float) 1.0);
				convertView.setEnabled(false);
				convertView.setFocusable(false);
			}
		} else if (value.equals(activity.getResources().getString(R.string.COMMON_LANGUAGE))) {
			holder.iconView.setImageResource(R.drawable.language);
		} else if (value.equals(activity.getResources().getString(R.string.BOOKSHELF_SIDE_DRAWER_SUPPORT))) {
			holder.iconView.setImageResource(R.drawable.user_group_icon);
		} else if (value.equals(activity.getResources().getString(R.string.COMMON_REPORT_XAPI))) {
			holder.iconView.setImageResource(R.drawable.ic_book_report);
		} else if (value.equals(activity.getResources().getString(R.string.COMMON_RAISE_TICKET))) {
			holder.iconView.setImageResource(R.drawable.help_icon);		
		}
		return convertView;
	}


}
