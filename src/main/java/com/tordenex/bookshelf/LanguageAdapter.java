/*
 * Array adapter for language names whose item views get extra start padding, a dimension read from
 * the owning LanguageSetting's resources.
 */
package com.tordenex.bookshelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.cambridge.he.spiral.R;

class LanguageAdapter extends ArrayAdapter<String> {
    final LanguageSetting setting;

    LanguageAdapter(LanguageSetting activity, Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.setting = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // This function is used to add left/start padding to items in the drop down list.
        textView.setPadding((int) setting.getResources().getDimension(R.dimen.languageLeftPadding), 0,0,0);
        // Called last, so the value lands on the start edge, which is the right side in
        // right-to-left layouts, and the left value from setPadding is replaced.
        textView.setPaddingRelative((int) setting.getResources().getDimension(R.dimen.languageLeftPadding), 0,0,0);
        return textView;
    }
}
