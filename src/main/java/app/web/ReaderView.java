/*
 * Mediator contract for the reader screen around a WebView. It covers paging and swiping,
 * selection, chrome and layout, feature checks such as glossary, enrichments, gallery,
 * text-to-speech and assessments, bookmarks, search navigation, event logging, and lifecycle calls
 * such as pause, release and back handling.
 */
package app.web;

import android.webkit.WebView;

import org.json.JSONObject;

import app.book.reader.EncryptedBookLoader;
import app.book.Book;

import app.core.Mediator;

public interface ReaderView extends Mediator {

    void closeReaderMenu();

    void nextPage();

    void switchLayout(String title);

    void initWebView();

    String getPagesCountText();

    void pause();

    void setFlag(String name, boolean pairs);

    void checkSelectionOverlap();

    boolean hasGallery();

    boolean isEnrichmentEnabled();

    boolean isGlossaryEnabled();

    boolean isPageLoaded();

    void refreshReaderView();

    /**
     * Returns an EncryptedBookLoader, the same type ImageLoader reads page bitmaps from.
     */
    EncryptedBookLoader getSettings();

    void setChromeVisible(Boolean reg);

    void setCookie(String name, String uriStr);

    void clearSelection();

    void setupApplicationMediator();

    void setSpineData(String url, String s);

    void swipeToNextPage();

    void openWidget(JSONObject message);

    void swipeLeftByArrow();

    boolean canGeneratePersonalAssessment();

    boolean isTtsAvailable();

    String performApiCall(String pageCount);

    void attachWebView(WebView webView);

    boolean hasResources();

    void startAssessment();

    void openAssessmentAttempt();

    void goBackInHistory();

    void openAssessmentResults();

    void sendXapiEvent(int retrievedChapter);

    void requestSelectedText();

    void openAssessmentUrl();

    void openGlossary();

    void onWindowResized();

    void onBookmarkSelected(String collectionName);

    void onError(int code, String description);

    void toggleTts();

    String getChaptersJson();

    String getStyle();

    void showGotoPageDialog();

    void release();

    void handleBackPress();

    void openFeeds();

    void onSearchNavigate(String pos);

    void openXapiReport();

    void openPspWithKey();

    void logEvent(String dbPath);

    void renderBookmarks();

    void swipeToPreviousPage();

    boolean hasEnrichments();

    boolean hasGlossary();

    /**
     * Returns a Book.
     */
    Book getReaderOptions();
}
