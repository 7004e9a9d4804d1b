package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** Builds the small popup menus of the groups screen: a PopupWindow around a ListView of labelled items. */
public class PopupFactory {

    /** Space in px kept below an anchor for the popup; the groups screen opens the popup above the anchor when it does not fit. */
    private static final int POPUP_MARGIN = 150;

    private static final int POPUP_WIDTH_DP = 180;

    /**
     * Each item map holds "label" (the text shown) and "id" (kept as the row view's tag, so a click
     * listener on the list can tell the items apart). The popup is focusable and closes on an
     * outside touch.
     */
    public static PopupWindow createPopup(final ArrayList<HashMap<String, Object>> items, final Context context, ListView list) {
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                HashMap<String, Object> item = items.get(position);
                Object label = item.get("label");
                row.setText(label == null ? "" : label.toString());
                row.setTag(item.get("id"));
                int padding = dp(context, 12);
                row.setPadding(padding, padding, padding, padding);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setTextColor(Color.BLACK);
                return row;
            }
        });
        PopupWindow popup = new PopupWindow(list, dp(context, POPUP_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        return popup;
    }

    public static int getPopupMargin() {
        return POPUP_MARGIN;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
