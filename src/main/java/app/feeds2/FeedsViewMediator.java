/*
 * Mediates between the feeds activity and shared annotation models. On registration it fetches or
 * creates the feeds, library and annotation models in the facade, reads the current book's groups
 * and starts building the flashcard lists. A background task picks flashcards out of all
 * annotations and sorts them newest first. If a settings model exists, it then narrows them to the
 * enrichment results before pushing the visible, flashcard and split note lists to the activity.
 * Incoming bridge messages refresh the tab, update or delete a feed entry, or flag group changes.
 * The four highlight lists are shared state guarded by this object's monitor and are handed out as
 * live lists.
 */
package app.feeds2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import app.annotation.AnnotationFeedPresenter;
import app.annotations2.AnnotationManager;
import app.annotations2.Highlight;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.events.Facade;
import app.search.view.SearchResults;
import app.storage.BookDatabaseHelper;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.reader.feeds.FeedsActivity;

import data.DataManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.core.ViewMediator;
import app.model.AnnotationModel;
import app.core.BridgeMessage;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

import app.book.Book;
import app.book.Group;


@Instrumented
public class FeedsViewMediator extends ViewMediator implements FeedsView
{

	/**
	 * Set only by onActivityAttached and null before that; message handling and the load paths
	 * skip UI updates while it is null.
	 */
	private FeedsActivity activity;
	private AnnotationFeedPresenter feedsProxy;
	private Book annotationRepository;
	private AnnotationManager annotationProxy;
	private BookshelfPresenter libraryProxy;
	/**
	 * Flashcards currently shown, rebuilt from flashcards by the load task and applyFilter.
	 */
	private ArrayList<Highlight> visibleFeeds = new ArrayList<Highlight>();
	/**
	 * All non-deleted, not-yet-loaded flashcards, newest first after a load.
	 */
	private ArrayList<Highlight> flashcards = new ArrayList<Highlight>();
	/**
	 * notes and flashcardNotes split the filtered flashcards by type and are refilled only when an
	 * enrichment filter is active.
	 */
	private ArrayList<Highlight> notes = new ArrayList<Highlight>();
	private ArrayList<Highlight> flashcardNotes = new ArrayList<Highlight>();
	/**
	 * Reference taken from the annotation manager at each loadAnnotations call; the background
	 * task reads it.
	 */
	private ArrayList<Highlight> allAnnotations;
	private ArrayList<String> filterTypes;
	private Facade mediatorRegistry;
	private Activity hostActivity;
	private Group selectedItem;
	private Group currentItem;
	private ArrayList<Group> highlights;
	private ArrayList<BookOutline> groups;
	/**
	 * Created lazily by getSettingsModel; while null the load task shows every flashcard instead
	 * of filtering.
	 */
	private SearchResults settings;
	private AnnotationModel model;

	public FeedsViewMediator(Activity vA)
	{
		super("FeedsViewMediator", vA);
		hostActivity=vA;
	}

	@Override
	public AnnotationModel getModel()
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
		return new String[] {"FILTERED_ANNOTATION_LIST",
				"UPDATE_FEEDS_ANNOTATION_LIST",
				"DELETE_FEEDS_ANNOTATION",
				"groupsUpdated"
		};
	}

	@Override
	public void onRegister()
	{
		try 
		{
			mediatorRegistry = getFacade();
			// Each shared model is looked up by its fixed name and is created and stored only if
			// absent, so mediators using the same facade get the same instance.
			if (!mediatorRegistry.hasModel("FEEDS_PROXY"))  
			{		
				feedsProxy = new AnnotationFeedPresenter("FEEDS_PROXY", hostActivity.getResources().getBoolean(R.bool.highlights_in_feeds));
				mediatorRegistry.putModel(feedsProxy);
			}
			else 
			{		
				feedsProxy = (AnnotationFeedPresenter) mediatorRegistry.getModelStrict("FEEDS_PROXY");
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
									
			model = feedsProxy.getAnnotationModel();
			// The book and its outline are captured on the first registration only; later
			// registrations keep that book but re-read its items below.
			if (annotationRepository == null) 
			{
				annotationRepository = libraryProxy.getCurrentBook();
				groups = annotationRepository.getTocItems();
			}

			highlights = annotationRepository.getItems();
			currentItem = annotationRepository.getPrivateItem();
			selectedItem = annotationRepository.getPublicItem();
			// Runs after model and annotationProxy are set, since loadAnnotations reads the
			// annotation manager; with no activity attached yet, the lists are built but not
			// pushed.
			feedsProxy.applyCollectionFilter();
			loadAnnotations();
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

		// Message names not matched below are ignored.
		if (mName.equals("FILTERED_ANNOTATION_LIST")) 
		{
			if (activity != null)
				activity.refreshCurrentTab();
		}
		else if(mName.equals("UPDATE_FEEDS_ANNOTATION_LIST")) 
		{
			if(activity != null) 
			{
				// The body must be a Highlight, and the highlight itself is told to update the
				// feeds; without an attached activity only the loaded flag is set.
				Highlight a = (Highlight) m.getBody();
				a.notifyChange("updateAnnotationFeeds", a);
			}
			else
				model.setFeedsLoaded(true);
		}
		else if (mName.equals("DELETE_FEEDS_ANNOTATION")) 
		{
			if (activity!=null)
			{
				// The body must be a JSONObject carrying an id; if it has none, the delete is
				// abandoned after logging.
				JSONObject json = (JSONObject) m.getBody();
				String id = null;
				try 
				{
					id = json.getString("id");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return;
				}

				Highlight ann = annotationProxy.findAnnotationById(id);
				// Only flashcards (type compared case-insensitively) sit in the local lists, so
				// only they are removed here, under the same lock the load task holds; the model
				// delete runs for every id, found or not.
				if (ann != null && ann.getType().equalsIgnoreCase("flashcard")){
					synchronized (this) {
						flashcards.remove(ann);
						visibleFeeds.remove(ann);
					}
				}
				feedsProxy.deleteAnnotation(id);

			}
			else 
			{
				model.setFeedsLoaded(true);
			}
		}
		else if (mName.equals("groupsUpdated")) 
		{
			// Only sets a flag on the model; nothing is reloaded here.
			model.setGroupsUpdated(true);
		}
	}

	/**
	 * Re-filters the current flashcards and pushes them with the final flag true. Needs settings
	 * to exist (via getSettingsModel) and an attached activity, since applyFilter and the push
	 * dereference both without checks.
	 */
	public synchronized void refreshAnnotations()
	{
		DataManager.getInstance().showProgress("hahaha", "",false);
		applyFilter();
		activity.updateFragments(visibleFeeds, flashcards, flashcardNotes, notes,true);
		DataManager.getInstance().hideProgress();
	}

	public synchronized void loadAnnotations()
	{
		// Synchronized with the load task, so a reload waits until a running rebuild releases the
		// lock.
		allAnnotations = annotationProxy.getAnnotations();
		
		// With no annotations the lists are emptied and pushed at once on the calling thread;
		// otherwise the rebuild runs in a background task.
		if (allAnnotations.size() == 0)
		{
			clearAll();
			if(activity != null)
			{
				activity.updateFragments(visibleFeeds, flashcards, flashcardNotes, notes,false);
			}
		}
		else
		{
			AsyncTaskInstrumentation.execute(new LoadAnnotationsTask(this));
		}
	}

	// Keeps only the flashcards whose chapter or topic is among the enrichment results
	private void applyFilter()
	{
		// Example: with results [c1] and flashcards A (chapter c1), B (chapter c2, topic c1) and C
		// (chapter c3), A and B stay visible. Each matched card goes to notes if its type is
		// exactly note, and to flashcardNotes otherwise.
		ArrayList<String> allEnrichments = settings.getEnrichmentResults();
		if (allEnrichments.size() <= 0)
		{
			// With no results every flashcard is shown again; the size check skips the copy when
			// the counts already match, and notes and flashcardNotes keep their previous contents.
			if (visibleFeeds.size() != flashcards.size())
			{
				resetVisible();
				visibleFeeds.clear();
				visibleFeeds.addAll(flashcards);
			}
		} 
		else 
		{
			visibleFeeds.clear();
			notes.clear();
			flashcardNotes.clear();
			for (int i = 0; i < flashcards.size(); i++) 
			{
				Highlight ann = flashcards.get(i);
				if (allEnrichments.contains(ann.getChapterId()) || allEnrichments.contains(ann.getTopicId())) 
				{
					visibleFeeds.add(ann);
					if(ann.getType().equals("note"))
					{
						notes.add(ann);
					}
					else
					{
						flashcardNotes.add(ann);
					}
				}
			}
		}
	}
	/**
	 * Empties the four shared lists in place, keeping the same list objects that callers may hold.
	 */
	private void clearAll(){
		flashcards.clear();
		notes.clear();
		flashcardNotes.clear();
		visibleFeeds.clear();
	}
	/**
	 * Parses in the US locale with day and month names, kk hours (1 to 24) and a zone name. A
	 * string that does not match falls back to the current time, so such entries sort as newest.
	 */
	private Date parseDate(String day)
	{
		DateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss zzzz", Locale.US);
		Date date = new Date();
		try 
		{
			date = formatter.parse(day);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Appends without clearing, so callers clear the lists first, as the load task does. Keeps
	 * entries that are not deleted, have type exactly flashcard (case-sensitive) and are not yet
	 * loaded.
	 */
	private void collectFlashcards()
	{
		Highlight ann = null;	
		for (int i = 0; i < allAnnotations.size(); i++)
		{
			ann = allAnnotations.get(i);		
			if (!ann.getDeleted()) 
			{	
				if (ann.getType().equals("flashcard") && !ann.isLoaded()) 
				{
					flashcards.add(ann);
				}
			}
			
		}
	}
	
	private void resetVisible() 
	{
		visibleFeeds.clear();
		visibleFeeds.addAll(flashcards);
	}
	
	/**
	 * Builds the type list once, in the order note, weblink, optional highlight, hyperlink,
	 * optional voice, with the optional entries controlled by boolean resources. It needs an
	 * attached activity for those resources and pushes the list to the feeds model on every call.
	 */
	private void initFilterTypes() 
	{
		if(filterTypes == null) 
		{
			filterTypes = new ArrayList <String>();
			filterTypes.add("note");
			filterTypes.add("weblink");
			Resources res = activity.getResources();
			if (res.getBoolean(R.bool.highlights_in_feeds))
				filterTypes.add("highlight");
			filterTypes.add("hyperlink");
			if (res.getBoolean(R.bool.voiceNoteAnnotation))
			{
			filterTypes.add("voice");
			}
		}
		
		if(feedsProxy != null)
			feedsProxy.updateFilterNames(filterTypes);
		
	}
	
	/**
	 * Created on first call and reused afterwards; once it exists, the load task switches from
	 * showing all flashcards to enrichment filtering.
	 */
	@Override
	public SearchResults getSettingsModel() 
	{
		if (settings == null) 
		{
			settings = new SearchResults();
		}
		return settings;
	}
	
	// Newest first
	private void sortByDate()
	{
		try
		{
			// The comparator reverses date order to get newest first; any exception while sorting
			// is logged and the sort is abandoned.
			Collections.sort(flashcards, new Comparator<Highlight>() 
			{		
				@Override
				public int compare(Highlight lhs, Highlight rhs) 
				{
					String day1 = lhs.getLastModifiedTime();
					String day2 = rhs.getLastModifiedTime();
					Date d1 = parseDate(day1);
					Date d2 = parseDate(day2);							
					if(d1 != null && d2 != null)
					{
						return d2.compareTo(d1);
					}
					return 0;
				}
			});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void refreshProxy()
	{
		feedsProxy.loadAnnotations();
	}


	@Override
	public void validateLogin()
	{
		super.validateLogin();
		// The feeds model is present only if onRegister got far enough to set it.
		if (feedsProxy != null)	feedsProxy.registerListener();
	}
	
	@Override
	public void onFeedAction(String annId, int action) 
	{
		// Maps action codes to notifications carrying the annotation id: 105 launches, 106 edits
		// and 107 deletes; any other code does nothing.
		switch (action) 
		{
		case 106:
			sendNotification("EDIT_ANNOTATION_FROM_FEEDS", annId);
			break;
		case 107:
			sendNotification("DELETE_ANNOTATION_FROM_FEEDS", annId);
			break;
		case 105:
			sendNotification("LAUNCH_ANNOTATION_FROM_FEEDS", annId);
			break;	
		}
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
	public void launchAnnotation(String uid) 
	{
		sendNotification("LAUNCH_ANNOTATION_FROM_FEEDS", uid);
	}
	
	@Override
	public void launchLinkAnnotation(Highlight ann)
	{
		sendNotification("launchLinkAnnotation", ann);
	}
	
	/**
	 * Returns the live list, not a copy, so it changes whenever a load or filter rebuilds it.
	 */
	@Override
	public ArrayList<Highlight> getVisibleFeedList()
	{
		return visibleFeeds;
	}
	
	public ArrayList<Highlight> getFlashcardNotesList()
	{
		return flashcardNotes;
	}
	
	public ArrayList<Highlight> getNotesList()
	{
		return notes;
	}
	
	@Override
	public void refreshAll() 
	{
		feedsProxy.refreshAnnotations();
	}
	
	/**
	 * Each clear method here empties one filter collection of the annotation model in place and
	 * asks the feeds model to refresh; all need onRegister to have set both.
	 */
	@Override
	public void clearVisibleHighlights() 
	{
		model.getSelectedCollections().clear();
		feedsProxy.refreshAnnotations();
	}
	
	@Override
	public void clearHighlights() 
	{
		model.getChapterIds().clear();
		feedsProxy.refreshAnnotations();	
	}

	@Override
	public void clearAnnotations() 
	{
		model.getTypeFilters().clear();
		feedsProxy.refreshAnnotations();
	}
	
	@Override
	public ArrayList<String> getFilterTypes() 
	{
		return filterTypes;
	}
	
	@Override
	public void onActivityAttached(Activity viewActivity)
	{
		activity = (FeedsActivity)viewActivity;
		// The reference is broadcast even when null; the database helper and filter types are set
		// up only for a non-null activity.
		sendNotification("FEEDS_ACTIVITY_REF", activity);
		if(activity != null)
		{
			BookDatabaseHelper.createInstance2(activity);
			initFilterTypes();
		}
	}
	
	@Override
	public boolean isFeedsLoaded() 
	{
		return feedsProxy.isPremiumUser();
	}

	/**
	 * Rebuilds the flashcard lists off the UI thread (newest first, then the enrichment filter when
	 * one is set) and hands them to the attached feeds screen.
	 */
	private static class LoadAnnotationsTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Holds the mediator directly because the class is static; it reads and writes the
		 * mediator's private lists.
		 */
		private final FeedsViewMediator mediator;

		LoadAnnotationsTask(FeedsViewMediator mediator)
		{
			this.mediator = mediator;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on a worker thread under the mediator's monitor, the same lock used by
			// loadAnnotations, refreshAnnotations and the delete handler, so those never see
			// half-built lists.
			synchronized (mediator)
			{
				mediator.clearAll();
				mediator.collectFlashcards();
				mediator.sortByDate();
				if (mediator.settings != null)
					mediator.applyFilter();
				else
					mediator.resetVisible();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread after the rebuild; the activity is re-checked because it may
			// have been attached or replaced in the meantime.
			synchronized (mediator)
			{
				if (mediator.activity != null)
				{
					mediator.activity.updateFragments(mediator.visibleFeeds, mediator.flashcards, mediator.flashcardNotes, mediator.notes, false);
				}
			}
		}
	}
}
