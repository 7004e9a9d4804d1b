/*
 * Shows the labels of the sortby array resource as a single-choice list, checks the current label
 * and returns the tapped one. When a resource flag is on and the selected tab is "eReader 1.0",
 * the two date-based labels are dropped first. The array is filtered before the adapter is built,
 * so list positions and the click handler read the same array.
 */
package com.tordenex.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tordenex.main.BaseActivity;

import org.apache.commons.lang.ArrayUtils;
import org.cambridge.he.spiral.R;

/**
 * Sort-order picker of the bookshelf (the screen used when the new theme's SortByDialog is off).
 * Started for result 6 with extras "sortData" (current sort label) and "selectedTab"; returns
 * RESULT_OK with the chosen label under "sortData".
 */
public class SortByView extends BaseActivity {

    /**
     * Must stay the filtered array the adapter was given, or a tapped position would return the
     * wrong label.
     */
    private String[] sortOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_by);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.BOOKSHELF_SORT_BY));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        sortOptions = getResources().getStringArray(R.array.sortby);
        // The eReader 1.0 shelf has no last-read or added dates, as in SortByDialog.
        if (getResources().getBoolean(R.bool.op1Support)
                && "eReader 1.0".equals(getIntent().getStringExtra("selectedTab"))) {
            // removeElement returns a new array without the first match and removes nothing when
            // the label is absent; the cast holds because the result keeps the String[] component
            // type.
            sortOptions = (String[]) ArrayUtils.removeElement(sortOptions, getString(R.string.BOOKSHELF_LAST_READ));
            sortOptions = (String[]) ArrayUtils.removeElement(sortOptions, getString(R.string.BOOKSHELF_RECENTLY_ADDED));
        }

        ListView listView = (ListView) findViewById(R.id.listView_language);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.sort_by_listview, sortOptions));
        // A missing or unmatched extra leaves every row unchecked.
        String current = getIntent().getStringExtra("sortData");
        for (int i = 0; i < sortOptions.length; i++) {
            if (sortOptions[i].equals(current)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position indexes the filtered array; with both labels removed, each row
                // after them maps to an index lower than in the full resource array.
                result.putExtra("sortData", sortOptions[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes without a result Intent, so the caller gets no "sortData" extra.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
