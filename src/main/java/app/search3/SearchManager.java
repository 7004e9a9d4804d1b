/*
 * Searches four scopes (book text, enrichments, quizzes and annotations). It asks BookDatabase or
 * BookDatabaseHelper for raw candidates, then filters them and cuts excerpts on background
 * threads, using regular expressions built from the query. Candidates come back through the
 * Observer update method, which routes each one by event name to the matching stage. For the "all"
 * scope, each stage's thread starts the next stage in the order book text, enrichments, quizzes,
 * annotations, and only the last stage posts HANDLE_SEARCH_RESULTS. At initialization, a map from
 * spine ids to table-of-contents entries is built on a separate thread and published to
 * Settings2.cache.
 */
package app.search3;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.annotations2.AnnotationManager;
import app.annotations2.AudioDownload;
import app.annotations2.BookLink;
import app.annotations2.FileAnnotation;
import app.annotations2.Highlight;
import app.annotations2.Note;
import app.annotations2.WebLink;
import app.book.Book;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.data.ChapterEntry;
import app.book.data.ContentItem;
import app.events.Facade;
import app.search.BookDatabase;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;

import events.DataEvent;

import app.core.BasePresenter;

import app.core.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchManager extends BasePresenter implements Observer {
	private AnnotationManager annotationProxy;
	/**
	 * Replaced by search() whenever a new search starts, and the stage threads compare their
	 * captured object against it by identity.
	 */
	private SearchResults results = new SearchResults();
	private BookDatabase searchController;
	private BookDatabaseHelper annotationSearch;
	private Book libraryService;
	/**
	 * When this is false, every pattern wraps the term in \b, so only whole words match.
	 */
	private Boolean partialMatch = true;
	private String searchScope;
	/**
	 * Used with wordsAfter as character counts in (.){0,n}, so they set how many characters of
	 * context an excerpt takes on each side of the term.
	 */
	private int wordsBefore;
	private int wordsAfter;
	private ArrayList<BookOutline> spineItems;
	/**
	 * Maps a spine id to a pair made of a table-of-contents entry's id and its title.
	 */
	private HashMap<String, String[]> spineMap;
	private Facade serviceLocator;

	public SearchManager(String facadeName) {
		super(facadeName);
	}

	private String escapeRegex(String term) {
		String rVal = "";
		// Puts a backslash before each regex metacharacter and before the zero-width non-joiner
		// and zero-width space characters. For example, "a.b" becomes "a\.b", so the query is
		// matched literally.
		rVal = term.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200C\u200B])", "\\\\$1");
		return rVal;
	}

	/**
	 * "all" starts with book text. Any unrecognized scope dispatches nothing, so no results
	 * notification follows.
	 */
	private void dispatchSearch() {
		String query = results.getQuery();
		if (searchScope.equals("booktext") || searchScope.equals("all")) {
			// The observer is registered before the search starts, so the fetched event can reach
			// update. update removes it again, which is why every dispatch adds it back.
			searchController.addObserver(this);
			searchController.searchBooks(query);
		} else if(searchScope.equals("quiz")){
			searchController.addObserver(this);
			searchController.searchQuizzes(query);
		} else if(searchScope.equals("enrichments")){
			searchController.addObserver(this);
			searchController.searchEnrichments(query);
		} else if(searchScope.equals("annotations")){
			annotationSearch.addObserver(this);
			annotationSearch.searchAnnotations(query);
		}
	}

	private int indexOfWholeWord(String wholestring, String substring) {

		// substring is used as a pattern, so callers pass an already escaped term. The method
		// returns the start of the first case-insensitive whole-word match, or -1. For example,
		// ("Cat cats", "cat") gives 0.
		Pattern pattern = Pattern.compile("\\b" + substring + "\\b", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(wholestring);
		boolean found = matcher.find();
		if (found == true) {
			return matcher.start();
		}else{
			return -1;
		}
	}




	/**
	 * Each entry is either JSON carrying spineId or, when it does not parse that way, the spine id
	 * itself. A repeated id overwrites the earlier mapping, and a null array adds nothing.
	 */
	private void mapSpineIds(String[] spines, String id, String label) {
		if (spines != null) {
			for (int s = 0; s < spines.length; s++) {
				JSONObject json;
				String spineId;
				try {
					json = new JSONObject(spines[s]);
					spineId = json.getString("spineId");

				} catch (JSONException jex) {
					spineId = spines[s];
				}
				spineMap.put(spineId, new String[]{id, label});
			}
		}
	}

	private void notifyResults() {
		// The scope is sent as the notification body, so receivers know which results to read.
		sendNotification("HANDLE_SEARCH_RESULTS", searchScope);
	}

	private void searchEnrichments(final ArrayList<JSONObject> data) {
		// The results of the search that is current when this data arrives.
		final SearchResults current = results;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				JSONArray enrichments = new JSONArray();
				if (data != null) {
					String description;
					String id;
					Pattern regex;
					Matcher regexMatcher;
					int matchesCount = data.size();
					for (int i = 0; i < matchesCount; i++) {
						try {
							description = data.get(i).getString("description");
							id = data.get(i).getString("id");
							String boundary = (partialMatch) ? "" : "\\b";
							String term = escapeRegex(current.getQuery());
							// Worked example: with partialMatch false and the query "cell", the
							// pattern is \bcell\b, matched case-insensitively. It matches "Cell
							// wall" but not "cells".
							regex = Pattern.compile(boundary + term + boundary, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
							regexMatcher = regex.matcher(description);
							if (regexMatcher.find()) {
								ContentItem contentItem = libraryService.findEnrichment(id);
								if (contentItem != null) {
									enrichments.put(new JSONObject(contentItem.toJson()));
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							continue;
						}
					}
				}
				// A newer search has its own results; this one's are dropped.
				if (current != results) return;
				current.setEnrichmentResults(enrichments);
				Log.d("timeelapsed", "timeelapsed:enrichment fetched");
				if (searchScope != null && searchScope.equals("all")) {
					// update removed this observer, so it is added again before the quiz stage,
					// which is next in the "all" chain.
					searchController.addObserver(SearchManager.this);
					searchController.searchQuizzes(current.getQuery());
				}else {
					notifyResults();
				}
			}
		});

		t.start();
	}


	private void searchQuizzes(final ArrayList<JSONObject> data) {
		// The results of the search that is current when this data arrives.
		final SearchResults current = results;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				JSONArray glossaryTerms = new JSONArray();
				if (data != null) {
					String description;
					String id;
					Pattern regex;
					Matcher regexMatcher;
					int matchesCount = data.size();
					for (int i = 0; i < matchesCount; i++) {
						try {
							description = data.get(i).getString("description");
							id = data.get(i).getString("id");
							String boundary = (partialMatch) ? "" : "\\b";
							String term = escapeRegex(current.getQuery());
							regex = Pattern.compile(boundary + term + boundary, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
							regexMatcher = regex.matcher(description);
							if (regexMatcher.find()) {
								// Quiz matches are resolved through findGlossaryTerm, and only the
								// entries it finds are kept.
								ChapterEntry contentItem = libraryService.findGlossaryTerm(id);
								if (contentItem != null) {
									glossaryTerms.put(new JSONObject(contentItem.toJson()));
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							continue;
						}
					}
				}
				// A newer search has its own results; this one's are dropped.
				if (current != results) return;
				current.setQuizResults(glossaryTerms);
				if (searchScope != null && searchScope.equals("all")) {
					// In the "all" chain the annotation stage comes next, and it reports to
					// BookDatabaseHelper's observers.
					annotationSearch.addObserver(SearchManager.this);
					annotationSearch.searchAnnotations(current.getQuery());
				}else {
					notifyResults();
				}
			}
		});
		t.start();
	}

	private void searchAnnotations(final ArrayList<JSONObject> data) {
		// The annotation proxy is looked up lazily on the calling thread, before the worker thread
		// starts, and is reused afterward.
		if(this.annotationProxy == null) {
			this.annotationProxy = (AnnotationManager) serviceLocator.getModelStrict("ANNOTATION_PROXY");
		}
		// The results of the search that is current when this data arrives.
		final SearchResults current = results;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

			    JSONArray annotations = new JSONArray();
				if (data != null) {
				    int matchCount = data.size();
                    String query = current.getQuery();
                    for (int i = 0; i < matchCount; i++) {
						try {
                            String annotationId = data.get(i).getString("id");
							Highlight annotation = annotationProxy.findAnnotationById(annotationId);
							// Flashcards are excluded. Types missing from the switch below keep
							// empty text, so they match only when the windowed pattern can match
							// empty text.
							if(annotation != null && !annotation.getType().equalsIgnoreCase("flashcard")) {
							    String annotationText = "";
							    switch (annotation.getType()) {
									case "note":
										annotationText = ((Note) annotation).getNoteText();
										break;
									case "weblink":
										annotationText = ((WebLink) annotation).getLabel();
										break;
									case "hyperlink":
										annotationText = ((BookLink) annotation).getLabel();
										break;
									case "voice":
										annotationText = ((AudioDownload) annotation).getLabel();
										break;
									case "file":
										annotationText = ((FileAnnotation) annotation).getLabel();
										break;
									default:
										break;
								}
                                String nonWordBoundary = (partialMatch) ? "" : "\\b";
                                String term = escapeRegex(query);
                                // Worked example: with wordsBefore 3, wordsAfter 3, the query
                                // "sun" and the text "the sun rose", the pattern is
                                // (.){0,3}sun(.){0,3}. The leftmost match begins at index 1, so
                                // the excerpt is "he sun ro".
                                String wordRegexStr = nonWordBoundary + "(.){0," + wordsBefore + "}" + nonWordBoundary + term + nonWordBoundary + "(.){0," + wordsAfter + "}" + nonWordBoundary;
                                Pattern regex = Pattern.compile(wordRegexStr, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                                Matcher regexMatcher = regex.matcher(annotationText);
                                if (regexMatcher.find()) {
                                    String excerpt = regexMatcher.group();
									JSONObject annotationData = annotation.toJson();
									// The annotation's JSON is copied through a string, so adding
									// "excerpt" changes only the copy.
									JSONObject annotationJson = new JSONObject((annotationData instanceof JSONObject) ? JSONObjectInstrumentation.toString(annotationData) : annotationData.toString());
									annotationJson.put("excerpt", excerpt);
									annotations.put(annotationJson);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
                            continue;
						}
					}
				}
				// A newer search has its own results; this one's are dropped.
				if (current != results) return;
				current.setAnnotationResults(annotations);
				// Annotations are the last stage of every chain, so this stage always notifies.
				notifyResults();
			}
		});
		t.start();
	}




	private void searchBooktext(final ArrayList<JSONObject> data) {

		// The results of the search that is current when this data arrives.
		final SearchResults current = results;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				JSONArray hits = new JSONArray();
				long start = System.currentTimeMillis();
				if (data != null) {
					int count = data.size();
					String query = current.getQuery();
					String spineId;
					Log.d("reader", "00timeelapsed::"+count);
					for (int i = 0; i < count; i++) {
						try {
							// Each hit carries a spine id and its text, and each excerpt found in
							// that text is tagged with the same spineId.
							JSONObject hit = (JSONObject) data.get(i);
							JSONObject hitsData;
							spineId = hit.getString("spineId");
							String text = hit.getString("text");
							String term = escapeRegex(query);
							String boundary = (partialMatch) ? "" : "\\b";
							String wordRegexStr = boundary + "(.){0," + wordsBefore + "}" + boundary + term + boundary + "(.){0," + wordsAfter + "}" + boundary;
							Pattern regex = Pattern.compile(wordRegexStr, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
							Matcher regexMatcher = regex.matcher(text);

							String textLowerCase = text.toLowerCase();

							// Every match becomes one excerpt; the next search starts shortly before the next occurrence of the term
							int matchtermIndex = textLowerCase.indexOf(query.toLowerCase());
							// Scanning begins wordsBefore characters before the first occurrence
							// of the term so the window can include leading context. When the
							// occurrence lies within the first wordsBefore characters, or is
							// absent, scanning begins at 0.
							int startIndex = (matchtermIndex > wordsBefore) ? matchtermIndex - wordsBefore : 0;
							int matchStart = 0;
							while (regexMatcher.find(startIndex)) {
								Log.d("reader", "0start:" + matchStart +"0end:" + startIndex);
								hitsData = new JSONObject();
								hitsData.put("spineId", spineId);
								String matchText = regexMatcher.group()+"...";

								String regionText = regexMatcher.group();
								matchStart = regexMatcher.start();
								// The escaped term is tried as a whole word inside the excerpt.
								// When that fails, as when a partial match sits inside a longer
								// word, a plain case-insensitive indexOf is used instead.
								int matchIndex = indexOfWholeWord(regionText, term);
								if (matchIndex == -1) {
									matchIndex = regionText.toLowerCase().indexOf(query.toLowerCase());
								}
								// Worked example: "a cat and a cat", "cat", wordsBefore 2,
								// wordsAfter 2. The scan starts at 0 and finds "a cat a" at 0.
								// startIndex becomes 2+3+0=5, and the next "cat" is at 12, so the
								// scan moves to 10. That finds "a cat", startIndex becomes 15, and
								// indexOf returns -1, giving -3, so the loop ends. Two excerpts
								// result.
								startIndex = matchIndex + query.length() + matchStart;
								matchtermIndex = textLowerCase.indexOf(query.toLowerCase(), startIndex) - wordsBefore;
								// When the next occurrence is within wordsBefore characters of the
								// previous term's end, the scan resumes just after that term
								// instead of stepping back over it.
								if (matchtermIndex < startIndex) {
									Log.d("matchedIndex", matchtermIndex + "lastMatchtermIndex" + startIndex);
								} else {
									startIndex = matchtermIndex;
								}

								hitsData.put("excerpt", matchText);
								hits.put(hitsData);
								// With no later occurrence, indexOf gives -1, so this value plus
								// wordsBefore is negative and the scan of this hit ends after its last excerpt.
								if (matchtermIndex + wordsBefore < 0) {
									break;
								}

							}
						} catch (Exception ex) {
							// An exception ends the scan of this hit, but the excerpts it already
							// added stay in hits.
							ex.printStackTrace();
						}
					}
				}

				Log.d("reader", "11timeelapsed::"+0);
				// A newer search has its own results; this one's are dropped.
				if (current != results) return;
				current.setBooktextResults(hits);
				long finish = System.currentTimeMillis();
				Log.d("reader", "timeelapsed::"+hits.length());
				if (searchScope != null && searchScope.equals("all")) {
					searchController.addObserver(SearchManager.this);
					// In "all", book text is followed by enrichments.
					searchController.searchEnrichments(current.getQuery());
				}else {
					notifyResults();
				}
			}
		});

		t.start();
	}

	private void mapSpineAsync(){
		// The spine map is built off the calling thread so that initialization does not wait on
		// the table of contents.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				buildSpineMap();
			}
		});
		t.start();
	}

	@Override
	protected void initialize(String facadeName) {
		super.initialize(facadeName);
		this.serviceLocator = ServiceLocator.getInstance();
		BookshelfPresenter proxy = (BookshelfPresenter) this.serviceLocator
				.getModelStrict("LIBRARY_PROXY");
		// The book is read once here, and every later search and spine map uses this same book.
		this.libraryService = proxy.getCurrentBook();
		this.searchController = BookDatabase.getInstance();
		this.searchController.addObserver(this);
		this.mapSpineAsync();
		this.annotationSearch = BookDatabaseHelper.getInstance();
	}

	public SearchResults getResults() {
		// Returns the live object, which a newer search replaces rather than modifies.
		return results;
	}

	public void clearResults() {
		// Clearing the query makes hasResults false for every scope, and any non-empty query is
		// then treated as new.
		results.setQuery("");
		results.setBooktextResults(null);
		results.setEnrichmentResults(null);
		results.setQuizResults(null);
		results.setAnnotationResults(null);
	}

	public Boolean isReady() {
		if (this.searchController != null) {
			return this.searchController.isInitialized();
		}
		return false;
	}

	public void buildSpineMap() {
		Log.d("reader","spinemappingtime0");
		// The secondary table of contents is used only when both Settings2 flags are set.
		if(Settings2.isRestricted && Settings2.isBusy){
			 spineItems = libraryService.getSecondaryTocItems();
		}else {
			spineItems = libraryService.getTocItems();
		}

		spineMap = new HashMap<String, String[]>();
		for (int i = 0; i < spineItems.size(); i++) {
			BookOutline ti = spineItems.get(i);
			String id = ti.getId();
			String label = ti.getTitle();
			// Spines of the entry and of its topics all map to the entry's own id and title, so
			// topic spines resolve to the entry level.
			mapSpineIds(ti.getSpines(), id, label);
			ArrayList<BookOutline.OutlineTopic> topics = ti.getTopics();
			for (int c = 0; c < topics.size(); c++) {
				mapSpineIds(topics.get(c).getSpines(), id, label);
			}
		}
		Settings2.cache=spineMap;
		Log.d("reader","spinemappingtime1");
	}

	@Override
	public void setFacadeName(String s) {
		this.facadeName = s;
	}

	/*
	 * Start Observer Implementation
	 */

	@Override
	public void update(Observable o, Object arg){
		DataEvent event = (DataEvent) arg;
		String eventName = event.name;
		// This observer is removed from searchController on every event, including annotation
		// events.
		searchController.removeObserver(this);
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		try {
			// If the cast fails, data stays an empty list. If event.data is null, data becomes
			// null, and each stage treats null as having no candidates.
			data = (ArrayList<JSONObject>)event.data;
		} catch (Exception ex) {}
		if (eventName.equals("bookSearchDataFetched")) {
			searchBooktext(data);
		} else if (eventName.equals("enrichmentsSearchDataFetched")) {
			searchEnrichments(data);
		} else if(eventName.equals("quizSearchDataFetched")){
			searchQuizzes(data);
		}else if(eventName.equals("annotationsSearchResultsFetched")){
			annotationSearch.removeObserver(this);
			searchAnnotations(data);
		}
	}

	/*
	 * End Observer Implementation
	 */

	public void search(String scope, String query, Boolean isPartialMatch) {
		// The singleton is fetched again on each search.
		this.searchController = BookDatabase.getInstance();
		this.partialMatch = isPartialMatch;
		String currentQuery = results.getQuery();
		// A changed query, or any "all" search, gets a new results object and a full dispatch, and
		// the older stage threads then drop their output. For the same query, a scope that already
		// has results is reported at once, except annotations, which always search again.
		if (!currentQuery.equals(query) || scope.equals("all")) {
			results = new SearchResults();
			this.searchScope = scope;
			results.setQuery(query);
			dispatchSearch();
		}else{
			this.searchScope = scope;
			if (results.hasResults(scope) && !scope.equals("annotations")){
				notifyResults();
			} else {
				dispatchSearch();
			}
		}
	}

	public void setWordWindow(int words_before,int words_after){
		// With both values at 0, the windows are (.){0,0}, so an excerpt is just the matched term.
		this.wordsBefore=words_before;
		this.wordsAfter=words_after;
	}
}
