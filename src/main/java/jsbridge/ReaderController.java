/*
 * Declares the calls that the reader page's JavaScript bridges make into the reader mediator, so
 * the bridges depend on this contract and not on the mediator class. The methods fall into the
 * marked groups: getters that answer data requests, reports of page state, selection and
 * annotation events, navigation and links, content, search, speech and assessment requests, and
 * analytics. Arguments arrive as strings or JSON objects.
 */
package jsbridge;

import android.app.Activity;

import org.json.JSONObject;

import app.core.Mediator;

/** What the reader page's JS bridges (ReaderJsBridge, JsBridge) ask of the reader mediator. */
public interface ReaderController extends Mediator {

    // answers to the page's getData requests
    String getAccessToken();

    String getLocalhostPath();

    String getDefaultUrlJson();

    String getEmptyUrlJson();

    String getServerUrl();

    String getSearchDbInfo();

    String getLocaleCookie();

    String getWidgetById(String widgetId);

    String getEolSections(String chapId);

    /**
     * Unlike the other getters, the settings come back as a JSON object and not as a string.
     */
    JSONObject getSettingsJson();

    boolean isPageLoaded();

    /**
     * These three return a boxed Boolean, so an implementation may return null, and a caller that
     * unboxes the result must allow for it.
     */
    Boolean isNativeFeeds();

    Boolean isNetworkConnected();

    Boolean isTablet();

    // page state reported by the page
    void setPageList(String navData);

    void setPageListReady(boolean flag);

    void onCurrentPageChanged(String info);

    void onFixedLayoutChanged(String data);

    void onSettingsChanged(String strSettings);

    void saveLastReadPosition(String positionInfo);

    void saveReaderSettings(JSONObject obj);

    void setStyle(JSONObject styleObj);

    void pushReadingSession(JSONObject data);

    void resetChapterState();

    void recordXapiData();

    void onReaderReady();

    void updateUi();

    void setMenuVisible(Boolean visible);

    // selection and annotations
    void onSelectionOverlapChanged(JSONObject params);

    void checkSelectionOverlap();

    void hideAnnotationMenu();

    void onAnnotationTapped(JSONObject annoObj);

    void showAnnotationOverlay(JSONObject message);

    void openFlashcardFromJs(String cfWord);

    // navigation, links and widgets
    void onNavigateBack();

    void onUserLoggedOut();

    /**
     * The action is an int code with its JSON data; the activity is passed in on each call, as it
     * is for showToast.
     */
    void handleAction(int action, JSONObject data, Activity act);

    void openLink(String type, JSONObject widget);

    void openExternalLink(JSONObject urlObj);

    void openEnrichment(JSONObject enrichment);

    void showToast(String msg, Activity act);

    // content requests, search, TTS, PSP and assessments
    void submitRequest(String orderJson, String identifier, String bookId);

    void loadSection(String text, int index);

    void sendSearchText(JSONObject message);

    void onSearchCleared();

    void hideTtsLayout();

    void onTtsReset();

    void launchPspActivity();

    void reportPspState();

    void generatePersonalAssessment();

    void fetchEolQuizSections(String chapId);

    void clearReadingSession();

    // analytics
    boolean logAnalyticsEvent(JSONObject event);

    void sendTrackingData(String verb, String statementId);
}
