/*
 * Holds a list of result strings for each content category, plus a searching flag. The enrichment,
 * annotation, glossary, quiz and topic lists start empty, while the book and note lists stay null
 * until their setters run. Getters return the stored lists themselves, so callers share and can
 * change them.
 */
package app.search.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

public class SearchResults extends Observable implements Serializable
{

	private ArrayList<String> quizResults;
	private ArrayList<String> enrichmentResults;
	private ArrayList<String> annotationResults;
	private ArrayList<String> bookResults;
	private ArrayList<String> noteResults;
	private ArrayList<String> topicResults;
	private ArrayList<String> glossaryResults;
	private boolean searching = false;
	
	public SearchResults()
	{
		super();
		enrichmentResults = new ArrayList<>();
		annotationResults = new ArrayList<>();
		glossaryResults = new ArrayList<>();
		quizResults = new ArrayList<>();
		topicResults = new ArrayList<>();
	}
	
	
	/**
	 * Clears only the enrichment, annotation, book and note lists, so glossary, quiz and topic
	 * results survive a reset. Book and note lists are null-checked because the constructor does
	 * not create them.
	 */
	public void reset()
	{
		searching = false;
		enrichmentResults.clear();
		annotationResults.clear();
		
		if( bookResults != null ) 
			bookResults.clear();
		
		if( noteResults != null )
			noteResults.clear();
	}


	public ArrayList<String> getBookResults()
	{
		return bookResults;
	}


	public ArrayList<String> getEnrichmentResults()
	{
		return enrichmentResults;
	}


	public ArrayList<String> getGlossaryResults()
	{
		return glossaryResults;
	}


	public ArrayList<String> getTopicResults()
	{
		return topicResults;
	}


	public ArrayList<String> getQuizResults()
	{
		return quizResults;
	}


	public ArrayList<String> getNoteResults()
	{
		return noteResults;
	}


	public ArrayList<String> getAnnotationResults()
	{
		return annotationResults;
	}
	
	
	public boolean isSearching()
	{
		return searching;
	}
	


	/**
	 * Setters replace the list reference. Enrichment and annotation lists must not be set to null,
	 * since reset clears them without a check.
	 */
	public void setEnrichmentResults(ArrayList<String> enrichmentResults)
	{
		this.enrichmentResults = enrichmentResults;
	}


	public void setBookResults(ArrayList<String> bookResults)
	{
		this.bookResults = bookResults;
	}


	public void setGlossaryResults(ArrayList<String> glossaryResults)
	{
		this.glossaryResults = glossaryResults;
	}
	
	
	public void setSearching(boolean searching)
	{
		this.searching = searching;
	}


	public void setTopicResults(ArrayList<String> topicResults)
	{
		this.topicResults = topicResults;
	}


	public void setAnnotationResults(ArrayList<String> annotationResults)
	{
		this.annotationResults = annotationResults;
	}


	public void setNoteResults(ArrayList<String> noteResults)
	{
		this.noteResults = noteResults;
	}

	
}
