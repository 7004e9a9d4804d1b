/*
 * Runs after annotations load for the re-tag screen. It closes the loader's progress dialog if
 * showing, then shows the empty view when there are no annotations and the list otherwise. On the
 * first run the adapter is created and attached; on later runs it is given the new annotations and
 * note refs and notified.
 */
package com.tordenex.reader.feeds.ReTagAnnotation;

import android.view.View;

class ReTagAnnotationRefresher implements Runnable {
	final ReTagAnnotationActivity.AnnotationLoader owner;

	ReTagAnnotationRefresher(ReTagAnnotationActivity.AnnotationLoader loader) {
		owner = loader;
	}

	public void run() {
		if (owner.progressDialog != null && owner.progressDialog.isShowing())
			owner.progressDialog.dismiss();
		if (owner.activity.getAnnotations().size() == 0) {
			owner.activity.getEmptyView().setVisibility(View.VISIBLE);
			owner.activity.getAnnotationListView().setVisibility(View.GONE);
		}
		else
		{
			owner.activity.getEmptyView().setVisibility(View.GONE);
			owner.activity.getAnnotationListView().setVisibility(View.VISIBLE);
			if (owner.activity.adapter == null) {
				owner.activity.initAdapter();
				owner.activity.getAnnotationListView().setAdapter(owner.activity.adapter);
			} else {
				owner.activity.adapter.setAnnotations(owner.activity.getAnnotations());
				owner.activity.adapter.setNoteRefs(owner.activity.getNoteRefs());
				owner.activity.adapter.notifyDataSetChanged();
			}
		}
	}
}
