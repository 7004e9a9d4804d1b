/*
 * Shows the host activity's annotation model as an expandable list with one section per chapter
 * and topic pair. onCreateView takes the model and groups from the host, which must be an
 * AnnotationFeedView. It builds the sections, routes the adapter's taps back to the host and
 * observes the model. Each model notification is moved to the UI thread and rebuilds every section
 * through refresh, and onDestroyView stops the observing.
 */
package app.feed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

import app.annotation.AnnotationFeedView;
import app.annotations2.Highlight;
import app.book.Group;
import app.core.ServiceLocator;
import app.feeds2.FeedsView;
import app.feeds.FeedsContentsAdapter;
import app.model.AnnotationModel;
import app.storage.Settings2;
import feedcontract.FeedFragment;

/** The annotation feed's "contents" tab: the feed model's annotations grouped by chapter and topic, expandable. */
public class FeedStore extends FeedFragment implements Observer {

    private ExpandableListView listView;
    private FeedsContentsAdapter adapter;
    private AnnotationModel model;
    /**
     * Starts empty, so hasContent answers false before the view is built. Each rebuild replaces
     * the list as a whole rather than editing it.
     */
    private ArrayList<HashMap<String, Object>> sections = new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getActivity());
        // The cast throws ClassCastException unless the host is an AnnotationFeedView. The
        // adapter's callbacks below keep this reference.
        final AnnotationFeedView feedView = (AnnotationFeedView) getActivity();
        model = feedView.getAnnotationModelView();
        sections = buildSections(model.getAnnotations());
        // A null group list from the host becomes an empty one, so the adapter always gets a list.
        adapter = new FeedsContentsAdapter(getActivity(), sections, feedView.getCollections() != null ? feedView.getCollections() : new ArrayList<Group>(), Settings2.currentBookId) {
            @Override
            public void onDeleteClick(String annotationId) {
                feedView.scrollToAnnotation(annotationId, 107);
            }

            @Override
            public void onEditClick(Highlight a) {
                feedView.scrollToAnnotation(a.getId(), 106);
            }

            @Override
            public void onJumpToClick(Highlight a) {
                feedView.scrollToAnnotation(a.getId(), 105);
            }

            @Override
            public void onShareClick(Highlight a, View v) {
                feedView.setHighlightAnchor(v);
                feedView.showAnnotationMenu(a, v);
            }

            @Override
            public void onHighlightClick(Highlight a, View v) {
                feedView.setHighlightAnchor(v);
            }

            @Override
            public void onVoiceDownloadClick(String voiceId) {
                feedView.showToast(voiceId);
            }

            /** The link line of a web link or book link opens the link, through the feed's mediator. */
            @Override
            public void onNoteClick(Highlight a) {
                ((FeedsView) ServiceLocator.getInstance().getEventStrict("FeedsViewMediator")).launchLinkAnnotation(a);
            }

            @Override
            public void onProgressClick(String courseMaterialId) {
                feedView.openAnnotation(courseMaterialId);
            }
        };
        listView.setAdapter(adapter);
        // Registered last, once the adapter and model are set. It is removed in onDestroyView, so
        // the model stops calling this fragment once its view is gone.
        model.addObserver(this);
        return listView;
    }

    /**
     * One section per chapter and topic, in the order their first annotation appears. Keys are those
     * FeedsContentsAdapter reads: "chapName", "topicName" (null when the annotation has no topic) and
     * "feedsItem" (the section's annotations).
     */
    private ArrayList<HashMap<String, Object>> buildSections(ArrayList<Highlight> annotations) {
        // Keyed by chapter id, then "/", then topic id, with a null topic as empty; the linked map
        // keeps the order of first appearance. For annotations c1/t1, c1/none, c1/t1 the result is
        // two sections: "c1/t1" holding the first and third, then "c1/" holding the second.
        LinkedHashMap<String, HashMap<String, Object>> byKey = new LinkedHashMap<String, HashMap<String, Object>>();
        for (Highlight a : annotations) {
            String topicId = a.getTopicId() == null ? "" : a.getTopicId();
            String key = a.getChapterId() + "/" + topicId;
            HashMap<String, Object> section = byKey.get(key);
            if (section == null) {
                section = new HashMap<String, Object>();
                section.put("chapName", a.getChapterTitle());
                // The chapter title and topic name come from the first annotation seen for each
                // key. The topic name is that annotation's getStyle(), or null when it has no
                // topic.
                section.put("topicName", topicId.equals("") ? null : a.getStyle());
                section.put("feedsItem", new ArrayList<Highlight>());
                byKey.put(key, section);
            }
            ((ArrayList<Highlight>) section.get("feedsItem")).add(a);
        }
        return new ArrayList<HashMap<String, Object>>(byKey.values());
    }

    @Override
    public void refresh() {
        // Before onCreateView has run there is nothing to update, so early notifications are
        // ignored.
        if (adapter == null || model == null) {
            return;
        }
        sections = buildSections(model.getAnnotations());
        adapter.setItems(sections);
        adapter.notifyDataSetChanged();
    }

    public void expandAll() {
        // With no view built, the loop condition fails at once and nothing is expanded.
        for (int i = 0; listView != null && i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    public void collapseAll() {
        for (int i = 0; listView != null && i < adapter.getGroupCount(); i++) {
            listView.collapseGroup(i);
        }
    }

    /** True when at least one section is shown. */
    public boolean hasContent() {
        return !sections.isEmpty();
    }

    @Override
    public void update(Observable observable, Object data) {
        Activity activity = getActivity();
        if (activity != null) {
            // Notifications arrive on whatever thread called setAnnotations or removeAnnotation,
            // so the rebuild is posted to the UI thread. It is dropped when the fragment has no
            // activity. The data argument is unused, and any change rebuilds all sections.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (model != null) {
            model.deleteObserver(this);
        }
        if (adapter != null) {
            adapter.onDestroy();
        }
        super.onDestroyView();
    }
}
