/*
 * Mediates between the re-tag annotation activity and shared models. Registration fetches or
 * creates a re-tag feed model of its own, plus the library and annotation models shared by name.
 * It then reads the current book's outline, items and private item and applies the collection
 * filter. Unlike the feeds mediator, it builds no lists itself: filter changes clear one
 * collection of the feed model and ask the presenter to refresh, and a filtered-list message
 * refreshes the activity's list.
 */
package app.feeds2;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import app.annotation.SimpleFeedPresenter;
import app.annotations2.AnnotationManager;
import app.annotations2.Highlight;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.events.Facade;
import app.storage.BookDatabaseHelper;

import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import java.util.ArrayList;

import app.core.ViewMediator;
import app.model.FeedModel;
import app.core.BridgeMessage;

import org.cambridge.he.spiral.R;

import app.book.Book;
import app.book.Group;

public class ReTagViewMediator extends ViewMediator implements ReTagMediator
{

	private ReTagAnnotationActivity activity;
	private SimpleFeedPresenter feedPresenter;
	private Book annotationRepository;
	private AnnotationManager annotationProxy;
	private BookshelfPresenter libraryProxy;
	private ArrayList<String> filterTypes;
	private Facade mediatorRegistry;
	private Activity hostActivity;
	private Group selectedItem;
	private FeedModel model;
	private Group currentItem;
	private ArrayList<Group> highlights;
	private ArrayList<BookOutline> groups;

	public ReTagViewMediator(Activity vA)
	{
		super("ReTagViewMediator", vA);
		hostActivity=vA;
	}


	@Override
	public FeedModel getModel()
	{
		return model;
	}

	@Override
	public void setFacadeName(String url) {
		this.url = url;
	}

	@Override
	public void onAttach(String mediatorName, Object viewComponent)
	{
		super.onAttach(mediatorName, viewComponent);
	}

	@Override
	public String[] getMessageNames()
	{
		return new String[] {"FILTERED_ANNOTATION_LIST"
		};
	}

	@Override
	public void onRegister()
	{
		try
		{
			mediatorRegistry = getFacade();
			// Its feed model lives under its own name, so it shares no state with the feeds
			// screen, while the library and annotation models below are shared with any mediator
			// using the same names.
			if (!mediatorRegistry.hasModel("RETAG_PROXY"))  
			{
				feedPresenter = new SimpleFeedPresenter("RETAG_PROXY", hostActivity.getResources().getBoolean(R.bool.highlights_in_feeds));
				mediatorRegistry.putModel(feedPresenter);
			}
			else 
			{		
				feedPresenter = (SimpleFeedPresenter) mediatorRegistry.getModelStrict("RETAG_PROXY");
			}
			
			if (!mediatorRegistry.hasModel("LIBRARY_PROXY"))
			{		
				libraryProxy = new BookshelfPresenter("LIBRARY_PROXY");
				mediatorRegistry.putModel(libraryProxy);
			}
			else 
			{		
				libraryProxy = (BookshelfPresenter) mediatorRegistry.getModelStrict("LIBRARY_PROXY");
			}
			
			if (!mediatorRegistry.hasModel("ANNOTATION_PROXY"))
			{		
				annotationProxy = new AnnotationManager("ANNOTATION_PROXY");
				mediatorRegistry.putModel(annotationProxy);
			}
			else 
			{		
				annotationProxy = (AnnotationManager) mediatorRegistry.getModelStrict("ANNOTATION_PROXY");
			}
									
			model = feedPresenter.getFeedModel();
			// The book and outline are taken only once per mediator instance; the items are
			// re-read on every registration.
			if (annotationRepository == null) 
			{
				annotationRepository = libraryProxy.getCurrentBook();
				groups = annotationRepository.getTocItems();
			}

			highlights = annotationRepository.getItems();
			currentItem = annotationRepository.getPrivateItem();
			selectedItem = annotationRepository.getPublicItem();
			// Registration loads nothing itself; refreshProxy asks the presenter to load
			// annotations.
			feedPresenter.applyCollectionFilter();

		}
		catch (Exception e)
		{
			// A failure at any step leaves the later fields unset and logs the cause.
			Log.e("JSLogs", "Something went wrong in Reader", e);
		}
	}

	@Override
	public void handleMessage(BridgeMessage m) 
	{
		String mName = m.getName();

		// The activity is dereferenced without a null check, so this message must not arrive
		// before onActivityAttached.
		if (mName.equals("FILTERED_ANNOTATION_LIST")) 
		{
			activity.refreshList();
		}
	}

	/**
	 * Built once in the order note, weblink, hyperlink, optional voice, with no highlight type
	 * offered here. It needs an attached activity for its resources and pushes the list to the
	 * presenter on every call.
	 */
	private void addFilterTypes()
	{
		if(filterTypes == null)
		{
			filterTypes = new ArrayList <String>();
			filterTypes.add("note");
			filterTypes.add("weblink");
			Resources res = activity.getResources();
			filterTypes.add("hyperlink");
			if (res.getBoolean(R.bool.voiceNoteAnnotation))
			{
				filterTypes.add("voice");
			}
		}
		
		if(feedPresenter != null)
			feedPresenter.updateFilterNames(filterTypes);
		
	}
	
	@Override
	public void refreshProxy()
	{
		feedPresenter.loadAnnotations();
	}


	/**
	 * Only delegates; no listener is registered with the presenter here.
	 */
	@Override
	public void validateLogin()
	{
		super.validateLogin();
	}
	
	@Override
	public ArrayList<Group> getAllHighlights() {
		return annotationRepository.getTeacherItems();
	}
	@Override
	public ArrayList<BookOutline> getGroups(){
		return groups;
	}
	@Override
	public ArrayList<Group> getHighlightList(){
		return highlights;
	}
	@Override
	public Group getCurrentItem(){
		return currentItem;
	}
	
	@Override
	public void launchLinkAnnotation(Highlight ann)
	{
		sendNotification("launchLinkAnnotation", ann);
	}
	
	@Override
	public void refreshAll() 
	{
		feedPresenter.refreshAnnotations();
	}
	
	/**
	 * Each clear method here empties one filter collection of the feed model in place and asks the
	 * presenter to refresh.
	 */
	@Override
	public void clearVisibleHighlights() 
	{
		model.getSelectedCollections().clear();
		feedPresenter.refreshAnnotations();
	}
	
	@Override
	public void clearHighlights() 
	{
		model.getChapterIds().clear();
		feedPresenter.refreshAnnotations();	
	}

	@Override
	public void clearAnnotations() 
	{
		model.getTypeFilters().clear();
		feedPresenter.refreshAnnotations();
	}
	
	@Override
	public ArrayList<String> getFilterTypes() 
	{
		return filterTypes;
	}
	
	@Override
	public void onActivityAttached(Activity viewActivity)
	{
		// The cast requires a re-tag activity or null, and the reference is broadcast either way.
		activity = (ReTagAnnotationActivity)viewActivity;
		sendNotification("RETAG_ACTIVITY_REF", activity);
		if(activity != null)
		{
			BookDatabaseHelper.createInstance2(activity);
			addFilterTypes();
		}
	}

}
