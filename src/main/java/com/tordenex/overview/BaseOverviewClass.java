/*
 * An activity base that takes search callbacks and passes results back to whatever launched it or
 * to a registered ReaderCallbacks. Most callbacks are empty. onSearchResponse rewrites the
 * result's idref, returns the result as the activity result and then finishes.
 */
package com.tordenex.overview;

import android.content.Intent;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.main.BaseActivity;

import java.util.Observable;
import java.util.Observer;

import app.book.Book;
import app.book.data.AssetItem;
import app.book.data.ContentItem;
import app.search.view.ReaderCallbacks;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class BaseOverviewClass  extends BaseActivity implements SearchCallbacks, Observer {

    @Override
    public void update(Observable arg0, Object arg1) {
    }

    private ReaderCallbacks resultSink;

    private Book contentSource;

    /**
     * Reads contentSource, so setContentSource must be called first.
     */
    public String getSpineId() {
        return contentSource.getTitle();
    }

    public void setContentSource(Book book) {
        this.contentSource = book;
    }

    public void setResultSink(ReaderCallbacks service) {
        this.resultSink = service;
    }


    // Overriding abstract methods
    @Override
    public void onSearchHit(int count, AssetItem section) {

    }

    @Override
    public void onSearchMatch(int hitCount, ContentItem item) {


    }
    @Override
    public void onSearchCleared() {

    }

    @Override
    public void onAnnotationsLoaded(JSONObject response) {
        // Sends the whole response to the result sink as error code 103, so setResultSink must be
        // called before this callback arrives.
        resultSink.onError(103, response.toString());

    }

    @Override
    public void onSearchResponse(JSONObject result) {
        // The idref value is itself a JSON string, and its spineId replaces it. For example, idref
        // holding {"spineId":"c3"} becomes idref c3. If any step throws, put is never reached and
        // the result goes back unchanged.
        try {
            String data = result.getString("idref");
            JSONObject hit = new JSONObject(data);
            String id = hit.getString("spineId");

            result.put("idref", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("data", result.toString());

         // The caller receives result code 1, with the JSON text under the extra key data.
         setResult(1, resultIntent);

        finish();
    }
}
