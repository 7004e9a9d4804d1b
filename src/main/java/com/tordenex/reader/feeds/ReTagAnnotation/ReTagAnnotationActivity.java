/*
 * Drives the re-tag screen from a mediator callback chain. onCreate registers a ReTagScreen
 * handler once and sends itself with INITIALIZE_RETAG_VIEW. The re-tag mediator arrives through
 * onItem. The upload manager arrives through onFeedRefreshed, which starts AnnotationLoader. The
 * loader refreshes the mediator's data in the background and then posts ReTagAnnotationRefresher.
 * The adapter reports a picked row through setSelectionMade. saveRetag merges that row with the
 * reader's selection and sends it to the upload manager as an "update".
 */
package com.tordenex.reader.feeds.ReTagAnnotation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.tordenex.main.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

import app.annotation.FeedRefreshListener;
import app.annotation4.AnnotationUploadManager;
import app.annotations2.Highlight;
import app.book.Group;
import app.core.Mediator;
import app.core.ServiceLocator;
import app.events.Facade;
import app.feeds.RetagAnnotationAdapter;
import app.feeds2.ReTagMediator;
import app.storage.Settings2;
import reader.ReTagScreen;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/** Re-tag screen: lists the book's annotations, the user picks one and Save moves it onto the reader's current selection (the "data" extra). */
public class ReTagAnnotationActivity extends BaseActivity implements FeedRefreshListener, View.OnClickListener {

    /** Created on the first non-empty list by ReTagAnnotationRefresher. */
    RetagAnnotationAdapter adapter;

    private ReTagMediator reTagMediator;
    private AnnotationUploadManager annotationsMediator;
    private ListView annotationListView;
    private View emptyView;
    private Button saveButton;
    private boolean selectionMade;

    /**
     * Reloads the annotations through the re-tag mediator off the UI thread, then lets
     * ReTagAnnotationRefresher redraw the list on the UI thread.
     */
    class AnnotationLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Left null when the activity is already finishing at onPreExecute, so anything that
         * dismisses it must allow for null.
         */
        ProgressDialog progressDialog;
        ReTagAnnotationActivity activity;

        AnnotationLoader(ReTagAnnotationActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            if (!activity.isFinishing()) {
                progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.READER_LOADING_CONTENT), true, false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Before onItem has delivered the mediator, no refresh happens, but onPostExecute
            // still posts the refresher over whatever data exists.
            if (reTagMediator != null) {
                reTagMediator.refreshProxy();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the refresher at
            // once rather than queuing it.
            activity.runOnUiThread(new ReTagAnnotationRefresher(this));
        }
    }

    /**
     * Returns a new list on each call, so callers may change it freely. It is empty, not null,
     * when the mediator or its model is missing.
     */
    public ArrayList<Highlight> getAnnotations() {
        ArrayList<Highlight> list = new ArrayList<Highlight>();
        if (reTagMediator != null && reTagMediator.getModel() != null) {
            list.addAll(reTagMediator.getModel().getAnnotations());
        }
        return list;
    }

    public ArrayList<Group> getNoteRefs() {
        // Never returns null; a missing mediator or a null list both give an empty list.
        ArrayList<Group> refs = reTagMediator != null ? reTagMediator.getHighlightList() : null;
        return refs != null ? refs : new ArrayList<Group>();
    }

    public View getEmptyView() {
        return emptyView;
    }

    public ListView getAnnotationListView() {
        return annotationListView;
    }

    void initAdapter() {
        // This screen only picks an annotation: voice downloads and link taps on its rows do nothing.
        adapter = new RetagAnnotationAdapter(this, getAnnotations(), getNoteRefs(), Settings2.currentBookId) {
            @Override
            public void onVoiceDownload(String key) {
            }

            @Override
            public void onProgressClick(String key) {
            }

            @Override
            public void onAnnotationClick(Highlight entry) {
            }
        };
    }

    /** Reloads and redraws the list (the re-tag mediator calls this when the filtered list changes). */
    public void refreshList() {
        new AnnotationLoader(this).execute();
    }

    /** Called by the adapter when a row's radio is picked; Save is enabled from then on. */
    public void setSelectionMade(boolean made) {
        selectionMade = made;
        // Checks for null because the adapter may call this before onCreate has looked up the
        // button.
        if (saveButton != null) {
            saveButton.setEnabled(made);
        }
    }

    @Override
    public void onItem(Mediator item) {
        reTagMediator = (ReTagMediator) item;
    }

    @Override
    public void onFeedRefreshed(Mediator feed) {
        annotationsMediator = (AnnotationUploadManager) feed;
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retag_annotation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.READER_RETAG);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        annotationListView = (ListView) findViewById(R.id.retag_annotation_list);
        emptyView = findViewById(R.id.txt_no_annotations);
        saveButton = (Button) findViewById(R.id.btn_save_retag);
        saveButton.setOnClickListener(this);
        // Starts disabled so Save can do nothing until a row's radio is picked.
        saveButton.setEnabled(false);
        View cancel = findViewById(R.id.btn_cancel_retag);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }

        Facade facade = ServiceLocator.getInstance();
        // The handler is stored once and then reused; the event carries this activity as its body,
        // and the mediator comes back through onItem.
        if (!facade.hasCache("INITIALIZE_RETAG_VIEW")) {
            facade.putCache("INITIALIZE_RETAG_VIEW", new ReTagScreen());
        }
        facade.sendEvent("INITIALIZE_RETAG_VIEW", this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_save_retag) {
            saveRetag();
        } else if (id == R.id.btn_cancel_retag) {
            finish();
        }
    }

    /**
     * The picked annotation keeps its id, type and groups and takes every other key of the reader's
     * selection (its new place in the book); the result goes out as an annotation update.
     */
    private void saveRetag() {
        // Returns without closing the screen when nothing valid is picked, for example after an
        // adapter reload has left fewer rows than the stored position.
        if (!selectionMade || adapter == null || adapter.getSelectedPosition() < 0
                || adapter.getSelectedPosition() >= adapter.getCount()) {
            return;
        }
        Highlight picked = adapter.getItem(adapter.getSelectedPosition());
        try {
            JSONObject merged = picked.toJson();
            String data = getIntent().getStringExtra("data");
            if (data != null) {
                JSONObject selection = new JSONObject(data);
                Iterator<String> keys = selection.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Example: picked {id:"a1", type:"note", groups:[g], start:10} with data
                    // {id:"x", start:42, end:50} merges to {id:"a1", type:"note", groups:[g],
                    // start:42, end:50}. The selection's own id never replaces the annotation's.
                    if (!key.equals("id") && !key.equals("type") && !key.equals("groups")) {
                        merged.put(key, selection.get(key));
                    }
                }
            }
            // With no upload manager yet, nothing is sent, yet the screen still closes below. With
            // no "data" extra, the annotation's unchanged JSON is sent.
            if (annotationsMediator != null) {
                annotationsMediator.handleRequest(picked.getType(), merged, "update");
            }
        } catch (JSONException e) {
            // A parse failure in the selection is only logged; the finish below still runs and no
            // update is sent.
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Consumes every menu item, not only Up.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Attaches a null activity to the mediator and refreshes the adapter before the activity
        // goes away.
        if (reTagMediator != null) {
            reTagMediator.onActivityAttached((Activity) null);
        }
        if (adapter != null) {
            adapter.refresh();
        }
        super.onDestroy();
    }
}
