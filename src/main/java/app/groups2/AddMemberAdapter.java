/*
 * Supplies list rows for a list of member email strings. Each row shows one email, a remove icon
 * tagged with that email, and a separator that is hidden on the last row. Rows are inflated once
 * and reused through a holder stored in the row's tag, so on recycled rows getView only rebinds
 * the text, the tag and the separator. Taps on the row and on the remove icon both reach onClick,
 * which passes the tagged email to removeMember only for the remove icon.
 */
package app.groups2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class AddMemberAdapter extends BaseAdapter implements View.OnClickListener{

    private ArrayList<String> members;
    private Activity activity;

    public AddMemberAdapter(Activity activity, ArrayList<String> list) {

        this.activity = activity;
        // The caller's list is held by reference, so later changes the caller makes to it change
        // what getCount and getView report.
        members = list;

    }

    public void removeMember(String email){

    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int arg0) {
        return members.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AddMemberHolder mHolder ;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.my_group_add_member_adapter, parent,false);
            mHolder = new AddMemberHolder();
            mHolder.emailView = (TextView)rowView.findViewById(R.id.txt_member_emailid);
            mHolder.removeButton = (ImageView)rowView.findViewById(R.id.img_remove);
            mHolder.separator = rowView.findViewById(R.id.seperator);
            // The listeners and the holder are set only when a row is first inflated, and recycled
            // rows keep them.
            rowView.setOnClickListener(this);
            mHolder.removeButton.setOnClickListener(this);
            rowView.setTag(mHolder);
        }
        else {
            mHolder =  (AddMemberHolder) rowView.getTag();
        }

        String emailId = (String) getItem(position);
        mHolder.emailView.setText(emailId);
        // Tagging the remove icon with the email lets onClick tell which member was tapped without
        // looking up a position.
        mHolder.removeButton.setTag(emailId);

        // Only the final position hides its separator. Other rows must set VISIBLE again, or a
        // recycled row that was once last would keep a hidden separator. With 3 emails, only
        // position 2 hides it.
        if(position == getCount() - 1 ) {
            mHolder.separator.setVisibility(View.GONE);
        } else {
            mHolder.separator.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Row taps also arrive here, but they carry a different id and are ignored.
        if(id == R.id.img_remove){
            String email = (String) v.getTag();
            removeMember(email);
        }

    }

    static class AddMemberHolder {
        TextView emailView;
        android.widget.ImageView removeButton;
        View separator;
    }

}
