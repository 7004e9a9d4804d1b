/*
 * Deletes the annotation of a RemoveAnnotationTask when its popup is clicked, by asking the task's
 * ReaderActivity to save that annotation with the "delete" action.
 */
package com.tordenex.reader;

import app.ui.dialog.AnnotationMenuPopup;

class RemoveAnnotationCallback implements AnnotationMenuPopup.ItemClickListener {

	final RemoveAnnotationTask task;
	
	RemoveAnnotationCallback(RemoveAnnotationTask task) {
		this.task = task;
	}
	
	@Override
	public void onItemClick(AnnotationMenuPopup sender, int selection, int barItemBar) {
		// The task's popup has a single item, so any click means delete.
		task.activity.saveAnnotation(task.annotationType, task.annotationId, "delete");
	}

}
