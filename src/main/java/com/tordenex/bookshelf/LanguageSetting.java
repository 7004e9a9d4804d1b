/*
 * Shows the four language display names as a single-choice list and checks the one matching the
 * "language" extra. The first tap finishes with the tapped name, and the up button finishes with
 * RESULT_CANCELED. The list and the click handler share the languages array, so a row's position
 * maps straight back to its name.
 */
package com.tordenex.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordenex.main.BaseActivity;

import org.cambridge.he.spiral.R;

/**
 * Language picker of the bookshelf drawer. Started for result 5 with extra "language" (the current
 * language's display name); returns RESULT_OK with the chosen display name under "language".
 */
public class LanguageSetting extends BaseActivity {

    /**
     * Kept in a field so the click listener can turn a list position back into a name.
     */
    private String[] languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_setting);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.COMMON_LANGUAGE));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The display names BookshelfMediator.setPath maps to en, vi, ja and ar.
        languages = new String[] {
                getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH),
                getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE),
                getString(R.string.JAPANESE),
                getString(R.string.BOOKSHELF_LANGUAGE_ARABIC)};

        final ListView listView = (ListView) findViewById(R.id.listView_language);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new LanguageAdapter(this, this,
                android.R.layout.simple_list_item_single_choice, languages));
        // When the extra is missing or matches no name, equals is false for every row and nothing
        // is checked.
        String current = getIntent().getStringExtra("language");
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(current)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The result is the display name itself, not a language code.
                result.putExtra("language", languages[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes with no result Intent, so the caller gets no "language" extra.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
