/*
 * Runs in-book searches through a mediator and returns the chosen hit to its caller. onCreate
 * registers SearchViewCommand under INITIALIZE_SEARCH_VIEW and sends itself as the body; the
 * mediator comes back through onItem. A keyboard search action or a type tab calls runSearch,
 * which asks the mediator for results of currentType. The mediator answers through
 * showSearchResults from any thread. The last results are kept in shownResults so a tapped row can
 * be sent back as the raw hit.
 */
package com.tordenex.reader.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordenex.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.Mediator;
import app.core.ServiceLocator;
import app.events.Facade;
import app.search.SearchMessage;
import app.search.SearchViewCommand;
import app.search.mediator.SearchMediator;
import app.search2.SearchListAdapter;

/** In-book search screen: runs SearchViewMediator's search and returns the picked hit to the reader (result 3, "data"). */
public class SearchActivity extends BaseActivity implements SearchMessage {

    /**
     * Order of the tab buttons; each tab shows the raw type string as its label.
     */
    private static final String[] TYPES = {"booktext", "enrichments", "quiz", "annotations"};

    private SearchMediator mediator;
    private EditText searchText;
    private ExpandableListView resultList;
    private TextView emptyView;
    private LinearLayout tabs;
    /**
     * Type used until a tab is tapped, so the first keyboard search looks in the book text.
     */
    private String currentType = "booktext";
    /**
     * Replaced on every result delivery; returnResult reads from it by the tapped child's
     * position.
     */
    private JSONArray shownResults = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchText = (EditText) findViewById(R.id.search_text);
        resultList = (ExpandableListView) findViewById(R.id.search_results);
        emptyView = (TextView) findViewById(R.id.search_empty);
        tabs = (LinearLayout) findViewById(R.id.search_tabs);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search and done keyboard actions start a search; other actions return
                // false so the keyboard handles them normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    runSearch();
                    return true;
                }
                return false;
            }
        });
        resultList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group position is ignored because showSearchResults builds exactly one
                // group.
                returnResult(childPosition);
                return true;
            }
        });

        Facade facade = ServiceLocator.getInstance();
        facade.putCache("INITIALIZE_SEARCH_VIEW", new SearchViewCommand());
        facade.sendEvent("INITIALIZE_SEARCH_VIEW", this);
        // Runs after the event so canShowEnrichments can be asked; if the mediator is still null,
        // the enrichments tab is shown.
        buildTabs();
    }

    /** Receives the search mediator from SearchViewCommand. */
    @Override
    public void onItem(Mediator item) {
        mediator = (SearchMediator) item;
    }

    private void buildTabs() {
        for (final String type : TYPES) {
            if (type.equals("enrichments") && mediator != null && !mediator.canShowEnrichments()) continue;
            Button tab = new Button(this);
            tab.setText(type);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentType = type;
                    runSearch();
                }
            });
            tabs.addView(tab);
        }
    }

    private void runSearch() {
        String term = searchText.getText().toString().trim();
        // A blank term or a missing mediator does nothing, not even the loading text.
        if (term.length() == 0 || mediator == null) return;
        emptyView.setText(R.string.SEARCH_RESULTS_LOADING);
        emptyView.setVisibility(View.VISIBLE);
        mediator.performSearch(currentType, term);
    }

    /**
     * Shows the hits of one search type (called by SearchViewMediator on HANDLE_SEARCH_RESULTS).
     * All hits go in one group headed by the type and the query.
     */
    public void showSearchResults(final JSONArray results, final String type, final String query) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result array is shown as an empty list, and shownResults is cleared with
                // it.
                shownResults = results != null ? results : new JSONArray();
                ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < shownResults.length(); i++) {
                    JSONObject hit = shownResults.optJSONObject(i);
                    if (hit == null) continue;
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    Iterator<String> keys = hit.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        Object v = hit.opt(k);
                        // Only string, boolean and int values reach the row; nested objects,
                        // arrays and other numbers are left out of the row but stay in
                        // shownResults.
                        if (v instanceof String || v instanceof Boolean || v instanceof Integer) row.put(k, v);
                    }
                    String title = hit.optString("title", "");
                    // Falls back from title to excerpt, then to selectedText, then to "". For
                    // example, {excerpt:"cell wall"} gets the row title "cell wall".
                    if (title.length() == 0) title = hit.optString("excerpt", hit.optString("selectedText", ""));
                    row.put("title", title);
                    children.add(row);
                }
                ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
                HashMap<String, Object> group = new HashMap<String, Object>();
                group.put("topicName", type);
                group.put("chapName", query);
                group.put("searchItems", children);
                groups.add(group);
                resultList.setAdapter(new SearchListAdapter(SearchActivity.this, groups, query, true, type));
                if (children.size() > 0) resultList.expandGroup(0);
                // Replaces the loading text even when hidden, so an empty result reads as no
                // results.
                emptyView.setText(R.string.SEARCH_NO_RESULTS);
                emptyView.setVisibility(children.size() > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void returnResult(int position) {
        try {
            // Works on a copy made through toString, so adding searchType does not change
            // shownResults.
            JSONObject hit = new JSONObject(shownResults.getJSONObject(position).toString());
            hit.put("searchType", currentType);
            Intent data = new Intent();
            data.putExtra("data", hit.toString());
            // Result code 3 with the hit as a JSON string under "data".
            setResult(3, data);
        } catch (JSONException e) {
            // If the position has no JSON object, no result is set; finish still runs, so the
            // caller gets the default cancelled result.
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the command stored in onCreate; the next screen stores a new one.
        ServiceLocator.getInstance().removeCache("INITIALIZE_SEARCH_VIEW");
        super.onDestroy();
    }
}
