/*
 * Contract a feeds-style screen mediator offers its activity: filter type names, clearing and
 * refreshing, launching link annotations, taking the attached activity, and reading the current
 * book's groups, outline and annotation model.
 */
package app.feeds2;

import android.app.Activity;

import app.annotations2.Highlight;
import app.book.data.BookOutline;
import app.model.AnnotationModel;
import app.core.Mediator;
import app.book.Group;

import java.util.ArrayList;

public interface FeedsViewBase extends Mediator
{
	ArrayList<String> getFilterTypes();

	void clearHighlights();
	void clearVisibleHighlights();
	void clearAnnotations();

	void refreshAll();
	void refreshProxy();
	void launchLinkAnnotation(Highlight ann);
	void onActivityAttached(Activity viewActivity);
	
	Group getCurrentItem();
	ArrayList<BookOutline> getGroups();
	ArrayList<Group> getAllHighlights();
	ArrayList<Group> getHighlightList();
	AnnotationModel getModel();
}
