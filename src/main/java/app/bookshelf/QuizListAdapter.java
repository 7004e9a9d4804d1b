/*
 * Binds ChapterEntry items to rows that show the entry title and an icon, choosing the icon first
 * by the entry type and then by the widget type. A flag fixed at construction can draw every row
 * at half alpha. The holder pattern keeps view lookups to the first inflation of each row.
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

import app.book.data.ChapterEntry;
import org.cambridge.he.spiral.R;

public class QuizListAdapter extends BaseAdapter {

    private Context context;

    private int layoutId;
    ArrayList<ChapterEntry> items;
    /**
     * Unboxed in getView, so it must not be null; it does not change for the life of the adapter.
     */
    private Boolean dimmed;

    public QuizListAdapter(Context context, int layoutId, ArrayList<ChapterEntry> items, Boolean dimmed) {
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.dimmed = dimmed;
    }

    @Override
    public int getCount() {
        if(items == null) {
            return 0;
        } else {
            return items.size();
        }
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
        ItemHolder holder = null;

        if (convertView == null) {
            // The context must be an Activity, since the inflater is taken from it.
            convertView = ((Activity) context).getLayoutInflater().inflate(this.layoutId, parent, false);
            holder = new ItemHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_book_content);
            holder.label = (TextView) convertView.findViewById(R.id.txt_listcontent);
            convertView.setTag(holder);
        }

        else {
            holder = (ItemHolder) convertView.getTag();
        }

    	ChapterEntry itemChapter = items.get(position);
        String quizName =  itemChapter.getTitle();
        holder.label.setText(quizName);

        String chapterType = itemChapter.getType();
        String widgetType = itemChapter.getWidgetType();

        // The type wins over the widget type: an "HDLReports" entry gets the report icon whatever
        // its widget type. Only an exact "widget-assessment" match gets the assessment icon; every
        // other entry gets the quiz icon.
        if(chapterType.equals("HDLReports")) {
           holder.icon.setImageResource(R.drawable.quiz_report);
        } else if(widgetType.equals("widget-assessment")) {
            holder.icon.setImageResource(R.drawable.quiz_assessment);
        } else {
            holder.icon.setImageResource(R.drawable.content_quiz);
        }

        // Because dimmed never changes, every row of one adapter ends up with the same alpha.
        if(dimmed) {
            convertView.setAlpha(.5f);
        }
       
        return convertView;
    }

    static class ItemHolder {
        ImageView icon;
        TextView label;
    }
}
