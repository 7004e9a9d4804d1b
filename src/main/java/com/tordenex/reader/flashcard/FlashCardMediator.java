/*
 * Builds the flash-card screen's lists of notes and highlights from the annotations held by the
 * annotation model, then pushes them to the attached activity. onAttach looks up the model through
 * the service locator. Registration, or an ANNOTATIONS_FETCHED message after an empty fetch,
 * triggers loadAnnotations. A background task resets the shared lists, keeps the usable
 * annotations and sorts them newest first. Back on the main thread it rebuilds the note and
 * highlight lists, narrows them by the search filter if one exists, and hands all three lists to
 * the activity.
 */
package com.tordenex.reader.flashcard;

import android.app.Activity;
import android.os.AsyncTask;

import app.annotations2.AnnotationManager;
import app.annotations2.Highlight;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import app.events.Facade;

import app.core.BridgeMessage;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.search.view.SearchResults;

import app.core.ServiceLocator;

import app.core.ViewMediator;

@Instrumented
public class FlashCardMediator extends ViewMediator implements FlashCardMediatorInterface {

    /**
     * Set by onAttach or setActivity and cleared by clearActivity; every refresh checks it for
     * null, so a load that finishes with no activity attached updates only the lists.
     */
    private FlashCardActivity activity;

    private Facade mediatorRegistry;
    private AnnotationManager annotationProxy;
    /**
     * Raw result of the last getAnnotations call; collectAnnotations reads it and handleMessage
     * checks its size.
     */
    private ArrayList<Highlight> fetchedAnnotations;

    /**
     * allAnnotations holds every usable annotation in date order and is the source the other three
     * are rebuilt from; selectedAnnotations is what the activity shows, and notes and highlights
     * split it by type.
     */
    private ArrayList<Highlight> selectedAnnotations = new ArrayList<>(), allAnnotations = new ArrayList<>(), notes = new ArrayList<>(), highlights = new ArrayList<>();

    /**
     * Created lazily by getFilter; while it is null, completed loads skip applyFilter.
     */
    private SearchResults filter;

    public FlashCardMediator (Activity activity) {
        super("FlashCardMediator", activity);
    }

    /**
     * Narrows the lists to annotations whose chapter id or topic id appears in the filter's
     * enrichment results; with no results it restores the full set.
     */
    private void applyFilter() {

        ArrayList<String> results = filter.getEnrichmentResults();

        if ( results.size() <= 0) {

            // Equal sizes are taken to mean nothing is filtered, e.g. 5 selected of 5 total
            // returns at once without rebuilding.
            if ( selectedAnnotations.size() == allAnnotations.size()) {
                return;
            }

            buildLists();
            selectedAnnotations.clear();
            selectedAnnotations.addAll(allAnnotations);

        } else {

            selectedAnnotations.clear();
            notes.clear();
            highlights.clear();

            for (int i = 0; i<allAnnotations.size(); i++) {
                Highlight annotation = allAnnotations.get(i);

                if (  results.contains(annotation.getChapterId() )
                   || results.contains(annotation.getTopicId() )) {

                    selectedAnnotations.add(annotation);


                    // Any type other than note goes to highlights here; collectAnnotations admits
                    // only notes and highlights, so this split matches buildLists.
                    if ( annotation.getType().equals("note")) {
                        notes.add(annotation);
                    } else {
                        highlights.add(annotation);
                    }
                }
            }
        }
    }

    private void clearLists() {
        allAnnotations.clear();
        notes.clear();
        highlights.clear();
        selectedAnnotations.clear();
    }

    /**
     * On a ParseException the error is logged and the current time is returned, so an unparsable
     * entry compares as if it had just been modified.
     */
    private Date parseDate(String dt) {
        String DATE_FORMAT = "EEE MMM dd yyyy kk:mm:ss zzzz";
        DateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date date = new Date();
        try {
            date = sdf.parse(dt);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return date;
    }

    /**
     * Appends without clearing, so callers must clear the lists first; each kept annotation is not
     * deleted, is a note or highlight, has non-empty selected text and is not flagged as loaded.
     */
    private void collectAnnotations() {
        for (int i = 0; i<fetchedAnnotations.size(); i++) {
            Highlight annotation = fetchedAnnotations.get(i);

            if ( annotation.getDeleted()) {
                continue;
            }

            if ( annotation.getType().equals("note") || annotation.getType().equals("highlight")) {
                if ( annotation.getSelectedText() == null || annotation.getSelectedText().isEmpty()) {
                    continue;
                }

                if (annotation.isLoaded()) {
                    continue;
                }

                allAnnotations.add(annotation);
            }
        }
    }

    /**
     * Sets the selection to all annotations and rebuilds notes and highlights from them.
     */
    private void buildLists() {
        selectedAnnotations.clear();
        selectedAnnotations.addAll(allAnnotations);
        notes.clear();
        highlights.clear();

        for (int i = 0; i<allAnnotations.size(); i++) {

            Highlight item = allAnnotations.get(i);

            if ( item.getType().equals("note")) {
                notes.add(item);
            }
            else if (item.getType().equals("highlight")) {
                highlights.add(item);
            }


        }
    }



    /**
     * Orders newest first because the comparator compares the second date against the first, e.g.
     * a March entry sorts before a January one; any exception thrown during sorting is caught and
     * logged.
     */
    private void sortByDate() {
        try {
            Collections.sort(allAnnotations, new Comparator<Highlight>() {
                @Override
                public int compare(Highlight i1, Highlight i2) {
                    String date1 = i1.getLastModifiedTime();
                    String date2 = i2.getLastModifiedTime();
                    Date convertedData1 = parseDate(date1), convertedData2 = parseDate(date2);

                    if ( convertedData1 != null && convertedData2 != null) {
                        return convertedData2.compareTo(convertedData1);
                    }
                    return 0;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view component must be a FlashCardActivity; the model registered as ANNOTATION_PROXY is
     * fetched with the strict getter, and loadAnnotations depends on it.
     */
    @Override
    public void onAttach(String mediatorName, Object viewComponent) {
        super.onAttach(mediatorName, viewComponent);
        activity = (FlashCardActivity)viewComponent;
        mediatorRegistry = ServiceLocator.getInstance();
        annotationProxy = (AnnotationManager) mediatorRegistry.getModelStrict("ANNOTATION_PROXY");
    }

    public void launchAnnotationFromFeeds(String item) {
        this.sendNotification("LAUNCH_ANNOTATION_FROM_FEEDS", item);
    }

    /**
     * Once the filter exists, every completed background load applies it.
     */
    public SearchResults getFilter() {

        if ( filter == null) {
            this.filter = new SearchResults();
        }

        return this.filter;
    }

    /**
     * Subscribes only to ANNOTATIONS_FETCHED.
     */
    @Override
    public String[] getMessageNames() {
        return new String[]{
                "ANNOTATIONS_FETCHED"
        };


    }

    /**
     * Loading starts as soon as the mediator is registered; the handler also calls this to reload
     * an already registered instance.
     */
    @Override
    public void onRegister() {
        super.onRegister();
        loadAnnotations();
    }

    public void setActivity(FlashCardActivity activity) {
        this.activity = activity;
    }

    public ArrayList<Highlight> getHighlights() {
        return this.highlights;
    }

    public ArrayList<Highlight> getNotes() {
        return this.notes;
    }

    public void clearActivity() {
        activity = null;
    }

    /**
     * With nothing fetched it clears the lists and refreshes the activity at once on the calling
     * thread; otherwise the work goes to LoadAnnotationsTask.
     */
    public void loadAnnotations() {
        this.fetchedAnnotations = annotationProxy.getAnnotations();

        if ( fetchedAnnotations.size() == 0 ) {
            clearLists();
            if (activity != null) {
                activity.refreshFragments(this.selectedAnnotations, this.highlights, this.notes, false);
            }

            return;
        }

        AsyncTaskInstrumentation.execute(new LoadAnnotationsTask(this), new Void[0]);
    }

    // Rebuilds the annotation lists in the background and refreshes the activity afterwards.
    private static class LoadAnnotationsTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference lets the mediator be collected while the task is pending; each step
         * returns quietly once it is gone.
         */
        private WeakReference<FlashCardMediator> ref;

        LoadAnnotationsTask(FlashCardMediator mediator){
            ref = new WeakReference<>(mediator);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            FlashCardMediator m = ref.get();
            if (m == null) {
                return null;
            }

            // Clearing first stops annotations from an earlier load being appended twice, and
            // sorting last orders only what collectAnnotations kept.
            m.clearLists();

            m.collectAnnotations();
            m.sortByDate();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            FlashCardMediator m = ref.get();
            if (m != null) {
                // buildLists copies from the sorted allAnnotations, so the selection and the type
                // lists keep the newest-first order before applyFilter narrows them.
                m.buildLists();

                if (m.filter != null) {
                    m.applyFilter();
                }

                FlashCardActivity activity = m.activity;
                if (activity != null) {
                    activity.refreshFragments(m.selectedAnnotations, m.highlights, m.notes, false);
                }
            }

        }
    }

    @Override
    public void handleMessage(BridgeMessage b) {
        // Reloads only when the previous fetch came back empty, so data arriving after an empty
        // first load still reaches the screen.
        if ( ( b.getName()).equals("ANNOTATIONS_FETCHED") && fetchedAnnotations.size() == 0 ) {

            loadAnnotations();
        }

        super.handleMessage(b);
    }
}
