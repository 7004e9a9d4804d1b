package app.web;

import android.webkit.WebView;

import org.json.JSONObject;

import app.book.reader.EncryptedBookLoader;
import app.book.Book;

import app.mediator.Mediator;

/**
 * Mediator contract for the reader screen: paging, chapters, search, text-to-speech, bookmarks,
 * zoom, selection and saved state.
 */
public interface ReaderView extends Mediator {

    void hideMenu();

    void nextPage();

    void setChapterTitle(String title);

    void showSettings();

    String getChapterTitle();

    void pause();

    void setFlag(String name, boolean pairs);

    void refresh();

    boolean isFullScreen();

    boolean isLoading();

    boolean isBookmarked();

    boolean isPageLoaded();

    void scrollToTop();

    /**
     * Returns the encrypted book loader, the same type ImageLoader takes as its bitmap source.
     */
    EncryptedBookLoader getSettings();

    void setChromeVisible(Boolean reg);

    void setCookie(String name, String uriStr);

    void clearSelection();

    void saveState();

    void addBookmark(String url, String s);

    void nextChapter();

    void handleMessage(JSONObject message);

    void prevPage();

    boolean isRightToLeft();

    boolean isTtsActive();

    String resolveUrl(String pageCount);

    /**
     * Takes the WebView this reader works with.
     */
    void attachWebView(WebView webView);

    boolean canGoBack();

    void loadSettings();

    void clearHistory();

    void restorePosition();

    void closeSearch();

    void setProgress(int retrievedChapter);

    void showSearch();

    void stopTts();

    void openToc();

    void reloadChapter();

    void setStyle(String collectionName);

    void onError(int code, String description);

    void playTts();

    String getCurrentUrl();

    String getTitle();

    void dismissDialog();

    void destroyView();

    void restoreState();

    void showHistory();

    void setFontFamily(String pos);

    void printPage();

    void hideSearch();

    void setTheme(String dbPath);

    void updateProgress();

    void resetZoom();

    boolean isZoomed();

    boolean hasSelection();

    Book getBook();
}
