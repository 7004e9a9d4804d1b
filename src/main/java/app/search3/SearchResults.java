/*
 * Holds one query and four JSON result arrays, one per scope. A null array means that scope has no
 * results set for this query. The arrays are transient, so Java serialization keeps only the
 * query. toJson reports per-scope counts alongside the arrays and expects all four arrays to be
 * set, as a completed "all" search leaves them.
 */
package app.search3;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults implements Serializable {
    private transient JSONArray booktextResults;
    private transient JSONArray enrichmentResults;
    private transient JSONArray quizResults;
    private transient JSONArray annotationResults;
    /**
     * Starts as "" rather than null, so SearchManager.search can call equals on a fresh object.
     */
    private String query = "";

    public SearchResults(){}

    public Boolean hasResults(String scope) {
        // The scope names match those SearchManager dispatches on. "all" or any other name gives
        // false, and an empty array still counts as results.
        if (scope.equals("booktext")) {
            return(getBooktextResults() == null) ? false: true;
        } else if (scope.equals("enrichments")) {
            return (getEnrichmentResults() == null) ? false: true;
        } else if (scope.equals("quiz")) {
            return (getQuizResults() == null) ? false: true;
        } else if (scope.equals("annotations")) {
            return (getAnnotationResults() == null) ? false: true;
        }
        return false;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try{
            // totalResults holds each array's length under its scope name. For example, 3 book
            // text hits give "booktext": 3.
            JSONObject totalResults = new JSONObject();
            totalResults.put("booktext", booktextResults.length());
            totalResults.put("enrichments", enrichmentResults.length());
            totalResults.put("quiz", quizResults.length());
            totalResults.put("annotations", annotationResults.length());
            json.put("totalResults", totalResults);
            json.put("booktext", booktextResults);
            json.put("enrichments", enrichmentResults);
            json.put("quiz", quizResults);
            json.put("annotations", annotationResults);
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
        return json;
    }

    public JSONArray getAnnotationResults() {
        return annotationResults;
    }
    public JSONArray getBooktextResults() {
        return booktextResults;
    }
    public JSONArray getEnrichmentResults() {
        return enrichmentResults;
    }
    public JSONArray getQuizResults() {
        return quizResults;
    }
    public String getQuery() {
        return query;
    }

    public void setAnnotationResults(JSONArray results) {
        annotationResults = results;
    }
    public void setBooktextResults(JSONArray results) {
        booktextResults = results;
    }
    public void setEnrichmentResults(JSONArray results) {
        enrichmentResults = results;
    }
    public void setQuizResults(JSONArray results) {
        quizResults = results;
    }
    public void setQuery(String query) {
        this.query = query;
    }

}
