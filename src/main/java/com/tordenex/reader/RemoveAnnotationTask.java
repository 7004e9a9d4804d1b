/*
 * Builds and shows a one-item popup offering to remove a highlight or bookmark, anchored on the
 * reader's web view at the given rect. A click on the item is handled by RemoveAnnotationCallback,
 * which reads this task's package-level fields.
 */
package com.tordenex.reader;

import android.graphics.Rect;

import org.cambridge.he.spiral.R;

import app.ui.dialog.AnnotationMenuPopup;
import app.ui.dialog.MenuItem2;

class RemoveAnnotationTask implements Runnable {
	final String annotationType;
	final String annotationId;
	final ReaderActivity activity;
	final Rect selectionRect;
	
	public RemoveAnnotationTask(ReaderActivity activity,
			String annotationType, Rect selectionRect,
			String annotationId) {
		super();
		this.activity = activity;
		this.annotationType = annotationType;
		this.selectionRect = selectionRect;
		this.annotationId = annotationId;
	}

	@Override
	public void run() {
		// Stored on the activity as its active popup, replacing any previous one.
		activity.activePopup = new AnnotationMenuPopup(activity);

		MenuItem2 item = new MenuItem2();
		// Types other than highlight and bookmark keep this empty title.
		String text = "";
		if (annotationType.equals("highlight")) {
			text = activity.getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
		} else if (annotationType.equals("bookmark")) {
			text = activity.getString(R.string.OVERVIEW_BOOKMARK_REMOVE);
		}
		
		item.setTitle(text);		
		item.setId(0);
		item.setIcon(activity.getResources().getDrawable(R.drawable.ic_close_icon));
		activity.activePopup.addItem(item);
				
		activity.activePopup.showAnchored(activity.webView, selectionRect);
		activity.activePopup.setItemClickListener(new RemoveAnnotationCallback(this));
		
	}
}
