/*
 * Two-way bridge between the reader page's JavaScript and the native reader. JS calls the
 * @JavascriptInterface methods (updateData, updateProperties, getData, performAction) with a JSON
 * string whose integer codes pick a branch, and each branch forwards the nested stringParams to
 * the ReaderController or AnnotationController given through addMediator and
 * addAnnotationsMediator. Native-to-JS traffic goes through notifyJSObservers,
 * notifyGetDataCallback and sendResponseToJs, which escape the payload and run a JS call on the UI
 * thread of the controller's Activity. The book and user strings are filled by setters and read
 * back by getData, so the setters must run before the page asks for them. One shared instance
 * lives in a static field, set by createInstance and cleared by destroy.
 */
package jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.core.Mediator;
import app.storage.Settings2;
import app.book.reader.AppUtils;
import app.util2.AppConstants;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle actions fot JS to Native and
 * Native to JS
 */
@Instrumented
public class ReaderJsBridge {
    /**
     * Shared bridge; createInstance sets it only while it is null, so a later call with another
     * WebView keeps the first bridge until destroy clears it.
     */
    private static ReaderJsBridge instance;

    //Mediators
    private AnnotationController annotationController;
    /**
     * Set by addMediator through a cast; every native-to-JS method reads its context, so it must
     * be set before any of them or any JS call runs.
     */
    private ReaderController controller;
    private WebView webView;

    private String bookId;
    private String bookFolderPath;
    private String userInfo;
    private String bookDetails;

    /**
     * JSON text with spineId and anchor, built by setSpineData and returned to JS by getData for
     * dataType 7.
     */
    private String spineData;

    public ReaderJsBridge(WebView webView) {
        this.webView = webView;
    }


    /**
     * This service is used in Native side analytics
     **/
    private void dispatchActionData(int actionType, JSONObject params) {
        // The code switched on here is the inner dataType from updateData. 20 and 21 send the
        // params' JSON text to sendTrackingData under "analytics" or "quiz", 3 and 4 save a note
        // or highlight, 28 logs an analytics event, 11 saves settings, and any other code is
        // ignored.
        switch (actionType) {
            case 20:
                controller.sendTrackingData("analytics", params instanceof JSONObject ? JSONObjectInstrumentation.toString(params) : params.toString());
                break;
            case 28:
                controller.logAnalyticsEvent(params);
                Log.d("GAData", "Parameters:"+params);
                break;
            case 3:
                annotationController.saveNote(params instanceof JSONObject ? JSONObjectInstrumentation.toString(params) : params.toString());
                break;
            case 4:
                annotationController.saveHighlight(params instanceof JSONObject ? JSONObjectInstrumentation.toString(params) : params.toString());
                break;

            case 21:
                controller.sendTrackingData("quiz", params instanceof JSONObject ? JSONObjectInstrumentation.toString(params) : params.toString());
                break;
            case 11:
                controller.saveReaderSettings(params);
                break;
        }
    }

    /**
     * This service is used in Native side to store service
     **/
    private void dispatchAnnotationData(int actionType, JSONObject params) {
        // Only dataType 4 is handled: the highlight JSON text goes to onHighlightDataChanged;
        // other codes do nothing.
        switch (actionType) {
            case 4:
                String data = params instanceof JSONObject ? JSONObjectInstrumentation.toString(params) : params.toString();
                annotationController.onHighlightDataChanged(data);
                break;
        }
    }


    public static void createInstance(WebView webView) {
        if (instance == null) {
            instance = new ReaderJsBridge(webView);
        }
    }

    public static ReaderJsBridge getInstance() {
        return instance;
    }

    public void addAnnotationsMediator(Mediator mediator) {
        this.annotationController = (AnnotationController) mediator;
    }

    /**
     * Parses params once into object for the branches that read fields (27, 33); an empty string
     * or a parse failure leaves object null, and the failure is only logged. Branches 3 and 4 pass
     * the raw text on unchanged.
     */
    private void applyUpdate(int actionType, String params) {
        JSONObject object = null;
        if (!params.equals("")) {
            try {
                object = new JSONObject(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (actionType == 3) {
            annotationController.updateNote(params);
        } else if (actionType == 17) {
            try {
                JSONObject newObj = new JSONObject(params);
                String newId = newObj.getString("spineId");
                String lastMsgId = Settings2.lastMessage;
                // The chapter state is reset only when a previous non-empty id exists and differs
                // ignoring case: last "ch1", new "CH1" keeps it; new "ch2" resets it.
                if (lastMsgId != null && !lastMsgId.equalsIgnoreCase("") && !Settings2.lastMessage.equalsIgnoreCase(newId)) {
                    controller.resetChapterState();
                }
                Settings2.lastMessage = newId;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sits outside the try, so the position is saved even when the JSON could not be
            // parsed.
            controller.saveLastReadPosition(params);
        } else if (actionType == 27) {
            try {
                JSONObject returnInfo = new JSONObject();
                // bodyFontSize comes as text and is parsed to an int, e.g. "18" gives
                // {"fontSize":18}.
                returnInfo.put("fontSize", Integer.parseInt(object.optString("bodyFontSize")));

                // The font size is stored only when the controller has no settings JSON yet, so
                // existing reader settings are not overwritten.
                if (controller.getSettingsJson()==null){
                    controller.saveReaderSettings(returnInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (actionType == 4) {
            annotationController.updateHighlight(params);
        } else if (actionType == 33) {
            // Stores the session key from the "id" field in the shared Settings2 state.
            Settings2.sessionKey = object.optString("id");
        }
    }

    @JavascriptInterface
    public void updateData(String jsonData) {
        JSONObject params = null;
        if (!jsonData.equals("")) {
            try {
                params = new JSONObject(jsonData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // optInt gives 0 when a key is missing, and 0 matches no case below, so such a message is
        // dropped.
        int dataType = params.optInt("dataType");
        int actionType = params.optInt("actionType");

        JSONObject stringParams = new JSONObject();

        String stringParmsUpdate = "";

        // The raw stringParams text is kept for branches 122 and 111, which take text; when it is
        // not a JSON object, stringParams stays an empty object and the error is only logged.
        try {
            stringParmsUpdate = params.optString("stringParams");
            stringParams = new JSONObject(stringParmsUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("reader", "actiontypeupdatedata:" + actionType);
        // Example: {"actionType":104,"dataType":20,"stringParams":"{...}"} goes to
        // dispatchActionData(20, ...) and ends in sendTrackingData("analytics", ...).
        switch (actionType) {
            case 104:
                dispatchActionData(dataType, stringParams);
                break;
            case 105:
                dispatchAnnotationData(dataType, stringParams);
                break;
            case 122:
                applyUpdate(dataType, stringParmsUpdate);
                break;
            case 111:
                controller.onCurrentPageChanged(stringParmsUpdate);
                break;
        }
    }

    @JavascriptInterface
    public void updateProperties(String jsonData) throws JSONException {
        JSONObject params = null;
        if (!jsonData.equals("")) {
            params = new JSONObject(jsonData);

        }
        // The property code is read from the dataType key; 6 passes the raw text to setPageList, 9
        // to onFixedLayoutChanged, and others are ignored. Malformed JSON throws out to the
        // caller.
        int propetyType = params.optInt("dataType");
        String stringParams = params.optString("stringParams");
        Log.d("reader", "actiontype:propertyType:" + propetyType);
        switch (propetyType) {
            case 6:
                controller.setPageList(stringParams);
                break;
            case 9:
                controller.onFixedLayoutChanged(stringParams);
                break;

        }

    }

    @JavascriptInterface
    public void getData(String jsonData) throws JSONException {
        // The answer is not returned but posted back through notifyGetDataCallback under the
        // caller's id, so JS must match replies by id; this flag lets a branch send no reply.
        Boolean shouldNotify = true;
        JSONObject params = null;
        if (!jsonData.equals("")) {
            params = new JSONObject(jsonData);

        }
        int actionType = params.optInt("dataType");
        String id = params.optString("id");
        // Unknown data types still get a reply, with this empty string.
        String dataToReturn = "";
        Log.d("reader", "actiontypegetdata:" + actionType);
        switch (actionType) {
            case 0:
                dataToReturn = bookId;
                break;
            case 1:
                dataToReturn = userInfo;
                break;
            case 2:
                dataToReturn = bookDetails;
                break;
            case 7:
                dataToReturn = spineData;
                break;
            case 8:
                // Selecting an annotation is an action, not a query, so no reply is posted for it.
                annotationController.selectAnnotation(id);
                shouldNotify = false;
                break;
            case 12:
                dataToReturn = Boolean.toString(controller.isPageLoaded());
                break;
            case 13:
                // The localhost path and the book folder path are joined as plain text with no
                // separator added.
                dataToReturn = controller.getLocalhostPath() + bookFolderPath;
                break;
            case 14:
                dataToReturn = Boolean.toString(AppUtils.getInstance().isTr10cs1Device());
                break;
            case 15:
                dataToReturn = controller.getDefaultUrlJson();
                Log.d("JSLog", "dataToReturn ----   " + dataToReturn);
                break;
            case 16:
                dataToReturn = controller.getServerUrl();
                break;
            case 19:
                dataToReturn = controller.getSearchDbInfo();
                break;
            case 22:
                dataToReturn = controller.getAccessToken();
                break;
            case 23:
                Boolean isNoteDeleted = controller.isNativeFeeds();
                JSONObject returnInfo = new JSONObject();
                // The answer is wrapped as {"status":value} JSON text.
                returnInfo.put("status", isNoteDeleted);
                dataToReturn = returnInfo instanceof JSONObject ? JSONObjectInstrumentation.toString(returnInfo) : returnInfo.toString();
                break;
            case 24:
                dataToReturn = controller.getLocaleCookie();
                break;
            case 25:
                dataToReturn = Boolean.toString(controller.isNetworkConnected());
                break;
            case 26:
                JSONObject isSampleObj = new JSONObject();
                isSampleObj.put("isSample", app.storage.Settings2.offlineMode);
                dataToReturn = isSampleObj instanceof JSONObject ? JSONObjectInstrumentation.toString(isSampleObj) : isSampleObj.toString();
                break;
            case 29:
                dataToReturn = controller.getEmptyUrlJson();
                break;
            case 31:
                dataToReturn = "https://reader.example";
                break;
            case 34:
                dataToReturn = Settings2.sessionId;
                break;
            case 144:
                dataToReturn = controller.getWidgetById(params.optString("stringParams"));
                break;
            case 149:
                // stringParams must be JSON with a testId; a missing key makes getString throw
                // JSONException out of getData, and then no reply is posted.
                jsonData = params.getString("stringParams");
                JSONObject paramsObj = new JSONObject(jsonData);
                String testId = paramsObj.getString("testId");
                dataToReturn = controller.getEolSections(testId);
                break;
        }
        if (shouldNotify)
            notifyGetDataCallback(id, dataToReturn);
    }

    @JavascriptInterface
    public String getBookDetails() {
        return bookDetails;
    }

    @JavascriptInterface
    public String getUserInfo() {
        return userInfo;
    }

    @JavascriptInterface
    public void performAction(String jsonData) throws JSONException {
        JSONObject params = null;
        if (!jsonData.equals("")) {
            params = new JSONObject(jsonData);
        }


        int actionType = params.optInt("actionType");
        // callbackId defaults to 0 when absent and is used only by action 135.
        int callBack = params.optInt("callbackId");
        JSONObject stringParams = new JSONObject();

        String stringParmsPerform = "";
        // A stringParams that is not a JSON object leaves an empty object here, which the branches
        // then read; the raw text is kept for loadSection.
        try {
            stringParmsPerform = params.optString("stringParams");
            stringParams = new JSONObject(stringParmsPerform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("reader", "actiontype:" + actionType);
        switch (actionType) {
            case 100:
                handleMenuData(stringParams);
                break;
            case 101:
                controller.onSelectionOverlapChanged(stringParams);
                break;
            case 102:
                controller.hideAnnotationMenu();
                break;
            case 103:
                // message is required; getString throws JSONException out of performAction when it
                // is missing.
                Log.d("reader", "showtoiast" + stringParams.getString("message"));
                controller.showToast(stringParams.getString("message"), (Activity) controller.getContext());
                break;
            case 106:
                // visibility stays null when the key is absent, and that null is passed on to
                // setMenuVisible.
                Boolean visibility = null;
                if (stringParams.has("visibility")){
                    visibility = stringParams.getBoolean("visibility");
                }
                controller.setMenuVisible(visibility);
                break;
            case 107:
                controller.showAnnotationOverlay(stringParams);
                break;
            case 108:
                // The xAPI data is recorded before navigating back.
                controller.recordXapiData();
                controller.onNavigateBack();
                break;
            case 110:
                annotationController.selectAllAnnotations();
                break;
            case 112:
                controller.onSearchCleared();
                break;
            case 113:
                controller.generatePersonalAssessment();
                break;
            case 114:
                controller.onUserLoggedOut();
                break;
            case 115:
                // Chapter state is reset before the reading session is pushed.
                controller.resetChapterState();
                controller.pushReadingSession(stringParams);
                break;
            case 116:
                annotationController.addAnnotation(stringParams);
                break;
            case 117:
                annotationController.sendMessage(stringParams);
                break;
            case 118:
                // Actions 118, 120 and 125 share handleAction, told apart by the fixed codes 4, 5
                // and 6.
                controller.handleAction(4, stringParams, (Activity) controller.getContext());
                break;
            case 120:
                controller.handleAction(5, stringParams, (Activity) controller.getContext());
                break;
            case 123:
                controller.openLink("file://", stringParams);
                break;
            case 124:
                controller.openLink("html5", stringParams);
                break;
            case 125:
                controller.handleAction(6, stringParams, (Activity) controller.getContext());
                break;
            case 126:
                controller.openExternalLink(stringParams);
                break;
            case 129:
                annotationController.markAnnotation(stringParams);
                break;
            case 130:
                annotationController.toggleAnnotation(stringParams);
                break;
            case 131:
                controller.onAnnotationTapped(stringParams);
                break;
            // 135 passes the callback
            case 132:
                controller.openEnrichment(stringParams);
                break;
            case 133:
                controller.setStyle(stringParams);
                break;
            case 134:
                controller.onTtsReset();
                break;
            case 135:
                controller.loadSection(stringParmsPerform, callBack);
                break;
            case 138:
                controller.onReaderReady();
                break;
            case 140:
            case 142:
                controller.updateUi();
                break;
            case 141:
                controller.launchPspActivity();
                break;
            case 143:
                controller.hideTtsLayout();
                break;
            case 145:
                controller.sendSearchText(stringParams);
                break;
            case 157:
                boolean onlyNumeric = false;
                // onlyNumeric defaults to false when the key is absent.
                if (stringParams.has("onlyNumeric")){
                    onlyNumeric = stringParams.getBoolean("onlyNumeric");
                }
                controller.setPageListReady(onlyNumeric);
                break;
            case 160:
                String layoutWidth = "";
                // The selected text, or an empty string when absent, is what goes to
                // openFlashcardFromJs.
                if (stringParams.has("selectedText")) {
                    layoutWidth = stringParams.getString("selectedText");
                }

                controller.openFlashcardFromJs(layoutWidth);
                break;
            default:
                break;
        }
    }

    public void windowResized() {
        notifyJSObservers("windowResized", "");
    }

    public void renderBookmark() {
        notifyJSObservers("renderBookmark", "");
    }


    /**
     * Method to send data to JS
     */
    public void notifyJSObservers(final String eventName, final String data) {

        // The WebView is used from the UI thread, so the call is posted there; the controller's
        // context must be an Activity or this cast fails.
        Log.d("JSObserver", "inside of notifytoJs.....eventName=" + eventName + " ...data==" + data);
        ((Activity) controller.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // escapeJavaScript escapes quotes and backslashes so the data fits inside the
                // single-quoted JS literal; eventName is not escaped, so callers pass fixed names.
                String modifiedJSONObject = StringEscapeUtils.escapeJavaScript(data);

                Log.d("NetwrokChange", "NetwrokChangeWR::::" + data);
                // The result is discarded because the value callback is null.
                webView.evaluateJavascript("javascript:notifyJSObservers('" + eventName + "', '" + modifiedJSONObject + "');", null);
            }
        });
    }

    public void navigateToTopic(String stringParms, boolean frmTocClick, boolean isLinkFromMergeMenu) {
        // Builds {"href":...,"frmTocClick":...} plus the merge-menu flag; a failed put is logged
        // and the partly built object is still sent.
        JSONObject obj = new JSONObject();
        try {
            obj.put("href", stringParms);
            obj.put("frmTocClick", frmTocClick);
            obj.put(AppConstants.isLinkFromMergeMenuKey, isLinkFromMergeMenu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message = obj instanceof JSONObject ? JSONObjectInstrumentation.toString(obj) : obj.toString();
        notifyJSObservers("navigateToTopic", message);
    }

    public void navigateToBackHistory(String stringParms) {
        notifyJSObservers("navigateBackHistory", stringParms);
    }


    public void handleLongTap() {
        notifyJSObservers("longTap", "");
    }


    /**
     * Calls handleResponseFromNative with a numeric callback id; sendSyncData is the caller here
     * and passes 8.
     */
    private void sendResponseToJs(final String data, final int callbackId) {
        ((Activity) controller.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                String modifiedJSONObject = StringEscapeUtils.escapeJavaScript(data);
                webView.evaluateJavascript("javascript:handleResponseFromNative('" + callbackId + "', '" + modifiedJSONObject + "');", null);
            }
        });

    }

    public void handleBackPress() {
        notifyJSObservers("backPressed", "");
    }

    public void setSpineData(String data, String spineId) {
        if (data != null) {
            // Splits on "#": "chapter3.xhtml#sec2" gives anchor "sec2"; without "#" the anchor
            // stays null, and org.json's put with null removes the key, so the JSON then holds
            // only spineId.
            String[] strState = data.split("#");
            String anchor = null;
            if (strState.length > 1) {
                anchor = strState[1];
            }
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("spineId", spineId);
                jsonData.put("anchor", anchor);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // A null data argument skips all of this and leaves the previous spineData in place.
            spineData = jsonData instanceof JSONObject ? JSONObjectInstrumentation.toString(jsonData) : jsonData.toString();
        }
    }

    public void setUserInfo(String data) {
        userInfo = data;
    }

    public void syncData(String jsonData) {
        notifyJSObservers("syncData", jsonData);
    }

    public void syncDataFailed() {
        notifyJSObservers("syncDataFailed", "");
    }

    public void setBookDetails(String name) {
        bookDetails = name;
    }

    public void navigateFromSearch(String id) {
        notifyJSObservers("moveToSearchNative", id);
    }

    public void openBook() {
    }

    public void moveToBookmark(String data) {

        notifyJSObservers("moveToBookmarkNative", data);
    }

    public void moveToAnnotation(String data) {
        notifyJSObservers("moveToAnnotationNative", data);
    }


    public void addMediator(Mediator mediator) {
        this.controller = (ReaderController) mediator;
    }

    /**
     * notifyData back to callback
     *
     * @param id   ID
     * @param data DATA TO SEND
     */
    public void notifyGetDataCallback(final String id, final String data) {
        ((Activity) controller.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String modifiedJSONObject = StringEscapeUtils.escapeJavaScript(data);
                // Unlike notifyJSObservers, the id is escaped too, because it comes from the JS
                // request.
                String escapedId = StringEscapeUtils.escapeJavaScript(id);
                webView.evaluateJavascript("javascript:handleGetDataCallBack('" + escapedId + "', '" + modifiedJSONObject + "');", null);
            }
        });
    }

    public void applySettings(String jsonData) {
        notifyJSObservers("applySettings", jsonData);
    }

    public void removeSelection() {
        notifyJSObservers("removeSelection", null);
    }

    public void processAnnotation(String type, JSONObject note, String action) {
        JSONObject newObj = new JSONObject();
        try {
            newObj.put("type", type);
            newObj.put("action", action);
            // data defaults to an empty string and is replaced by the note object when one is
            // given, e.g. a null note sends {"type":...,"action":...,"data":""}.
            newObj.put("data", "");
            if (note != null) {
                newObj.put("data", note);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJSObservers("processAnnotation", newObj instanceof JSONObject ? JSONObjectInstrumentation.toString(newObj) : newObj.toString());
    }

    @JavascriptInterface
    public void log(String message) {
        Log.d("JSLogs", message);
    }

    public void sendSyncData(String jsonData) {
        try {
            // Parses the text first so that only valid JSON is sent; malformed input is logged and
            // nothing reaches JS.
            JSONObject jsonObject = new JSONObject(jsonData);
            sendResponseToJs(jsonObject instanceof JSONObject ? JSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString(), 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendNetworkStatusChange(Boolean isOnline) {
        JSONObject newObj = new JSONObject();
        try {
            // Sends {"status":true} or {"status":false}.
            newObj.put("status", isOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJSObservers("connectionChange", newObj instanceof JSONObject ? JSONObjectInstrumentation.toString(newObj) : newObj.toString());
    }

    @JavascriptInterface
    public void showLog(String message) {
        Log.d("JSLogs", message);
    }

    private void handleMenuData(JSONObject params) {
        // The reader menu is hidden before the annotation menu is shown.
        controller.hideAnnotationMenu();
        annotationController.showAnnotationMenu(params);
    }

    public void destroy() {
        // Clears only the static reference; a later createInstance builds a new bridge.
        instance = null;
    }

    public void updateSearchTerm(String data) {
        // Both calls are posted to the UI thread in order, so the page clears the old search
        // before the new term is set.
        notifyJSObservers("clearSearch", "");
        notifyJSObservers("setSearchTerm", data);
    }

    public void setBookId(String id) {
        bookId = id;
    }

    public void jumpToPage(String page) {
        notifyJSObservers("jumpToPage", page);
    }

    public void togglePageLayout(String page) {
        notifyJSObservers("switchPageLayout", page);
    }

    public void swipeLeft() {
        Log.d("JSLogs", "Swipe left");
        notifyJSObservers("swipeLeft", "");
    }


    public void swipeLeftByArrow() {
        Log.d("JSLogs", "Swipe left");
        // The data is JSON text and is escaped like any payload before it reaches JS.
        notifyJSObservers("swipeLeft", "{\"swipeByArrow\":true}");
    }

    public void swipeRight() {
        Log.d("JSLogs", "Swipe right");
        notifyJSObservers("swipeRight", "");
    }

    public void swipeRightByArrow() {
        Log.d("JSLogs", "Swipe left");
        notifyJSObservers("swipeRight", "{\"swipeByArrow\":true}");
    }

    public void setSpacerHeight(String layoutWidth, String layoutHeight) {
        // Builds JSON text by concatenation, so both arguments must be numeric text; e.g.
        // ("120","60") gives bottomHeight 120, totalHeight 120, headerHeight 60.
        layoutHeight = "{\n" + "    \"bottomHeight\":" + layoutWidth + "," + "    \"totalHeight\":" + layoutWidth + "," + "    \"headerHeight\":" + layoutHeight + "}";
        notifyJSObservers("setSpacerHeight", layoutHeight);
    }

    public void setBookFolderPath(String path) {
        bookFolderPath = path;
    }

    public void removeAnnotationMenu() {
        controller.hideAnnotationMenu();
    }

}
