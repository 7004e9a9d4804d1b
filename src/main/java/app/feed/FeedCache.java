/*
 * Shows the feed model's annotations in a ListView and keeps the list in step with the model.
 * onCreateView takes the model and collections from the host activity, builds the adapter with a
 * copy of the annotations, routes each adapter click to the activity, and then observes the model.
 * Each model change posts refresh to the UI thread, which gives the adapter a fresh copy.
 * onDestroyView stops observing and releases the adapter.
 */
package app.feed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.annotation.AnnotationFeedView;
import app.annotations2.Highlight;
import app.book.Group;
import app.core.ServiceLocator;
import app.feeds2.FeedsView;
import app.feeds.FeedsTimeAdapter;
import app.model.AnnotationModel;
import app.storage.Settings2;
import feedcontract.FeedFragment;

/** The annotation feed's "time" tab: the feed model's annotations, newest first as the presenter orders them. */
public class FeedCache extends FeedFragment implements Observer {

    private ListView listView;
    private FeedsTimeAdapter adapter;
    private AnnotationModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // The host activity must be an AnnotationFeedView; any other host makes this cast throw.
        final AnnotationFeedView feedView = (AnnotationFeedView) getActivity();
        model = feedView.getAnnotationModelView();
        // The list is a copy, so the adapter's list changes only when refresh hands it a new one.
        // Null collections become an empty list.
        adapter = new FeedsTimeAdapter(getActivity(), new ArrayList<Highlight>(model.getAnnotations()),
                feedView.getCollections() != null ? feedView.getCollections() : new ArrayList<Group>(), Settings2.currentBookId) {
            @Override
            public void onDeleteClick(String annotationId) {
                // Delete, edit and jump-to each pass the annotation id, with their own action
                // code, to the same scroll call.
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
                // The anchor view is stored before the menu opens over it.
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
        // Registered here and removed in onDestroyView; each onCreateView adds this fragment
        // again, so the two calls must stay paired.
        model.addObserver(this);
        return listView;
    }

    @Override
    public void refresh() {
        // Does nothing until onCreateView has built the adapter and read the model.
        if (adapter == null || model == null) {
            return;
        }
        adapter.setItems(new ArrayList<Highlight>(model.getAnnotations()));
        adapter.notifyDataSetChanged();
    }

    /** Drops the filter choices staged but not applied, before the filter screen opens afresh. */
    public void resetFilters() {
        // Does nothing before the view is created, because the model is not known yet.
        if (model != null) {
            model.setPendingTags(null);
            model.setPendingTagNames(null);
            model.setPendingTagTypes(null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // update may arrive on whichever thread notified the model. The refresh is posted to the
        // UI thread and is dropped when the fragment has no activity.
        Activity activity = getActivity();
        if (activity != null) {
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
            // Stops the model from calling back into a fragment whose list is gone.
            model.deleteObserver(this);
        }
        if (adapter != null) {
            // Released before the superclass tears down the view.
            adapter.onDestroy();
        }
        super.onDestroyView();
    }
}
