/*
 * Fills a list with overview strings of the form "<count> <type label>" and gives each row an icon
 * chosen by matching the type label against localized resource strings. Rows are recycled through
 * an IconTextHolder kept in the view's tag, and the tag is re-set on every bind. getItem hands
 * back the position rather than the string.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class OverviewAdapter extends BaseAdapter {

    private Context context;

    private int iconLayoutId;
    /**
     * May be null, in which case getCount reports no rows.
     */
    ArrayList<String> items;

    public OverviewAdapter(Context context, int iconLayoutId, ArrayList<String> items) {
        this.iconLayoutId = iconLayoutId;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the string at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        IconTextHolder holder = null;

        if (convertView == null) {

            // The context must be an Activity, since the inflater is taken from it.
            convertView = ((Activity) context).getLayoutInflater().inflate(this.iconLayoutId, parent, false);
            holder = new IconTextHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_enrich_type);
            holder.label = (TextView) convertView.findViewById(R.id.txt_content);
        }

        else {
            // Works because every bind ends by storing the holder as the view's tag.
            holder = (IconTextHolder) convertView.getTag();
        }

            String overviewItem = items.get(position);
            holder.label.setText(overviewItem);
            // The content type follows the count, after the first space.
            String contentType = overviewItem.substring(overviewItem.indexOf(" "), overviewItem.length()).trim();


            // Matching uses contains, and the first matching branch wins, so order matters when
            // one label is contained in another. When nothing matches, the icon is cleared.
            if (contentType.contains(context.getString(R.string.OVERVIEW_IMAGE)) || contentType.contains(context.getString(R.string.OVERVIEW_IMAGES))) {
                holder.icon.setImageResource(R.drawable.content_image);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_AUDIO)) || contentType.contains(context.getString(R.string.OVERVIEW_AUDIOS))) {
                holder.icon.setImageResource(R.drawable.content_audio);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_VIDEO)) || contentType.contains(context.getString(R.string.OVERVIEW_VIDEOS))) {
                holder.icon.setImageResource(R.drawable.content_video);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_TIP)) || contentType.contains(context.getString(R.string.OVERVIEW_TIPS))) {
                holder.icon.setImageResource(R.drawable.content_tip);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_QUIZ)) || contentType.contains(context.getString(R.string.OVERVIEW_QUIZZES))) {
                holder.icon.setImageResource(R.drawable.content_quiz_overview);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_GALLERIES)) || contentType.contains(context.getString(R.string.OVERVIEW_GALLERY))) {
                holder.icon.setImageResource(R.drawable.content_gallery);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_HTML_PACKAGES))) {
                holder.icon.setImageResource(R.drawable.content_html_package);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_HTML_WEBLINKS))) {
                holder.icon.setImageResource(R.drawable.content_html_weblink);

            } else if (contentType.contains(context.getString(R.string.OVERVIEW_FILE)) || contentType.contains(context.getString(R.string.OVERVIEW_FILES))) {
                holder.icon.setImageResource(R.drawable.content_file);

            } else if (contentType.contains(context.getString(R.string.INTERGRAL_RESOURCES))) {
                holder.icon.setImageResource(R.drawable.content_integral);

            } else if (contentType.contains(context.getString(R.string.CASIO_RESOURCES))) {
                holder.icon.setImageResource(R.drawable.content_casio);

            } else {
                // A recycled row would otherwise keep the icon from the item it last showed.
                holder.icon.setImageDrawable(null);
            }

            // Setting the tag here also covers rows that were just inflated above.
            convertView.setTag(holder);

        return convertView;
    }

    /**
     * Caches the two child views so a recycled row skips findViewById.
     */
    static class IconTextHolder {
        ImageView icon;
        TextView label;
    }
}
