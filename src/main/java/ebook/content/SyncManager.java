package ebook.content;

import android.annotation.SuppressLint;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.storage.AppConfig;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;

import app.annotations2.AnnotationManager;
import app.book.Book;
import app.book.Group;
import app.book.data.BookshelfPresenter;
import app.core.BasePresenter;
import app.core.ServiceLocator;
import app.webservice.WebServiceClient;
import config.ServerConfig;
import data.DataManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends local annotations, bookmarks and settings to the sync service and applies what comes back.
 * The syncFilter built in initialize keeps "settings" at index 2, and sendSyncRequest removes by
 * that index.
 */
@Instrumented
@SuppressLint("NewApi") 
public final class SyncManager
extends BasePresenter
implements Observer {
    private Book annotationStore;
    private BookDatabaseHelper preferences;
    private ServiceLocator proxyRegistry;
    private BookshelfPresenter libraryProxy;
    private AnnotationManager annotationProxy;
    private JSONArray syncFilter;
    private JSONObject syncData = null;
    private boolean settingsEnabled = false;

    public SyncManager(String string2) {
        super(string2);
    }

    private void flushStore() {
        DataManager.getInstance().hideProgress();
    }

    /**
     * Removes only the first element equal to the id. Breaking right after the removal also keeps
     * the loop off the shifted indices.
     */
    private void removeGroupId(JSONArray jSONArray, String string2) {
        String string3 = "";
        for (int i6 = 0; i6 < jSONArray.length(); ++i6) {
            try {
                string3 = (String)jSONArray.get(i6);
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
            if (!string3.equals(string2)) continue;
            jSONArray.remove(i6);
            break;
        }
    }

    /**
     * Edits the groups arrays of the items in place and returns the same array. A missing
     * "inSession" or "groups" key throws, which skips the remaining items for that id only.
     */
    private JSONArray removeGroupsFromSession(JSONArray jSONArray, JSONArray jSONArray2) {
        for (int i6 = 0; i6 < jSONArray2.length(); ++i6) {
            try {
                JSONObject jSONObject;
                String string2 = (String)jSONArray2.get(i6);
                for (int i8 = 0; i8 < jSONArray.length(); ++i8) {
                    jSONObject = jSONArray.getJSONObject(i8);
                    if (!jSONObject.getBoolean("inSession")) continue;
                    JSONArray jSONArray3 = (JSONArray)jSONObject.get("groups");
                    this.removeGroupId(jSONArray3, string2);
                }
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        }
        return jSONArray;
    }

    private void loadAnnotationProxy() {
        this.annotationProxy = (AnnotationManager)this.proxyRegistry.getModelStrict("ANNOTATION_PROXY");
    }

    private void sendSyncRequest(JSONArray jSONArray, JSONArray jSONArray2, JSONArray jSONArray3, JSONArray jSONArray4, String string2, JSONObject jSONObject) {
        JSONObject jSONObject2 = new JSONObject();
        JSONObject jSONObject3 = new JSONObject();
        boolean bl2 = Settings2.onlineMode;
        try {
            jSONObject2.put("lastSyncTime", (Object)string2);
            jSONObject2.put("syncFilter", (Object)this.syncFilter);
            // drops "settings" from a copy of the filter
            if (!this.settingsEnabled) {
                // The copy replaces the filter in the payload being built, so the shared
                // filter keeps "settings" for later syncs.
                JSONArray jSONArray5 = new JSONArray(this.syncFilter.toString());
                jSONArray5.remove(2);
                jSONObject2.put("syncFilter", (Object)jSONArray5);
            }
            // Empty added or deleted lists are left out, but existingAnnotations is always sent.
            if (jSONArray.length() > 0) {
                jSONObject2.put("annotations", (Object)jSONArray);
            }
            if (jSONArray2.length() > 0) {
                jSONObject2.put("deletedAnnotations", (Object)jSONArray2);
            }
            jSONObject2.put("existingAnnotations", (Object)jSONArray3);
            if (this.settingsEnabled && !Settings2.isBusy && jSONObject != null) {
                jSONObject2.put("settings", (Object)jSONObject);
            }
            // Online, the bookmarks passed in are sent. Otherwise the subscription lists supply
            // bookmarks at index 0 and deleted bookmarks at index 1.
            if (this.libraryProxy.isBookmarksDirty()) {
                if (bl2) {
                    jSONObject2.put("bookmarks", (Object)jSONArray4);
                } else {
                    ArrayList arrayList = this.libraryProxy.getSubscriptionLists();
                    jSONObject2.put("bookmarks", (Object)((JSONArray)arrayList.get((int)0)));
                    jSONObject2.put("deletedBookmarks", (Object)((JSONArray)arrayList.get((int)1)));
                }
            }
            // wraps the payload as a string under "syncData"
            if (AppConfig.isPremium) {
                jSONObject3.put("syncData", (Object)JSONObjectInstrumentation.toString(jSONObject2));
                jSONObject2 = jSONObject3;
            }
            // Either branch leaves the payload in jSONObject3. If a put above throws, this line is
            // skipped and the empty or partly built object is posted anyway.
            jSONObject3 = jSONObject2;
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        this.postSyncRequest(jSONObject3, Boolean.valueOf(false), true);
    }

    /**
     * Stores the whole incoming settings object as it is, unlike applyFontSettings, which takes
     * over only two keys.
     */
    private void storeSettings(JSONObject jSONObject) {
        if (jSONObject.has("settings")) {
            try {
                JSONObject jSONObject2 = jSONObject.getJSONObject("settings");
                this.libraryProxy.saveSettings(Settings2.currentDeck, jSONObject2);
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        }
    }

    /**
     * Static bridges to private members; each takes the instance explicitly.
     */
    static void flushPending(SyncManager syncManager) {
        syncManager.flushStore();
    }

    static BookDatabaseHelper getPreferences(SyncManager syncManager) {
        return syncManager.preferences;
    }

    static BookshelfPresenter getLibraryProxy(SyncManager syncManager) {
        return syncManager.libraryProxy;
    }

    static Book getAnnotationStore(SyncManager syncManager) {
        return syncManager.annotationStore;
    }

    static void applySettings(SyncManager syncManager, JSONObject jSONObject) {
        syncManager.storeSettings(jSONObject);
    }

    static void pushBookmarkUpdates(SyncManager syncManager, JSONArray jSONArray) {
        syncManager.applyBookmarkUpdates(jSONArray);
    }

    static ServiceLocator getProxyRegistry(SyncManager syncManager) {
        return syncManager.proxyRegistry;
    }

    private void postSyncRequest(JSONObject jSONObject, Boolean bl2, boolean bl3) {
        // The task constructor takes the two flags in the reverse order of this method's
        // parameters.
        SyncRequestTask task = new SyncRequestTask(this, bl3, bl2, jSONObject);
        Void[] voidArray = new Void[0];
        AsyncTaskInstrumentation.execute(task, voidArray);
    }

    /**
     * Merges only fontSize and verticalScroll into the current settings. Absent keys fall back to
     * "16" and false, and an empty settings object changes nothing.
     */
    private void applyFontSettings(JSONObject jSONObject) {
        block10 : {
            if (!jSONObject.has("settings")) break block10;
            try {
                boolean bl2;
                JSONObject jSONObject2;
                JSONObject jSONObject3 = jSONObject.getJSONObject("settings");
                if (jSONObject3.length() <= 0) break block10;
                String string2 = jSONObject3.has("fontSize") ? jSONObject3.getString("fontSize") : "16";
                bl2 = jSONObject3.has("verticalScroll") ? jSONObject3.getBoolean("verticalScroll") : false;
                if (this.libraryProxy.getSettings() != null) {
                    jSONObject2 = this.libraryProxy.getSettings();
                } else {
                    jSONObject2 = new JSONObject();
                }
                jSONObject2.put("verticalScroll", bl2);
                jSONObject2.put("fontSize", (Object)string2);
                this.libraryProxy.saveSettings(Settings2.currentDeck, jSONObject2);
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        }
    }

    /**
     * Updates the first Group whose id matches each incoming entry. Ids with no match are ignored,
     * and no new groups are added.
     */
    private void applyBookmarkUpdates(JSONArray jSONArray) {
        if (jSONArray.length() <= 0) {
            return;
        }
        JSONArray jSONArray2 = this.annotationStore.getItemsArray();
        int i6 = 0;
        while (i6 < jSONArray.length()) {
            try {
                JSONObject jSONObject = jSONArray.getJSONObject(i6);
                String string2 = jSONObject.getString("id");
                int i8 = 0;
                while (i8 < jSONArray2.length()) {
                    Group group = (Group)jSONArray2.get(i8);
                    if (string2.equals(group.getId())) {
                        group.fromJson(jSONObject);
                        break;
                    }
                    ++i8;
                }
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
            ++i6;
        }
        return;
    }

    private void startRequest(String string2) {
        AnnotationFetchTask task = new AnnotationFetchTask(this, string2);
        Void[] voidArray = new Void[0];
        AsyncTaskInstrumentation.execute(task, voidArray);
    }

    private void handleSyncResponse(JSONObject jSONObject) {
        // Each response replaces syncData, so entries added earlier through putSyncData are lost.
        // If "lastSyncTime" is missing, nothing is applied and syncData stays empty.
        this.syncData = new JSONObject();
        try {
            String string2 = jSONObject.getString("lastSyncTime");
            this.libraryProxy.updateLastSyncTime(Settings2.currentDeck, string2);
            JSONArray jSONArray = new JSONArray();
            JSONArray jSONArray2 = new JSONArray();
            JSONArray jSONArray3 = new JSONArray();
            if (jSONObject.has("annotations")) {
                jSONArray = jSONObject.getJSONArray("annotations");
                if (jSONArray.length() > 0) {
                    this.syncData.put("annotations", (Object)jSONArray);
                }
                // Incoming annotations are applied before deletions, so an id that is both added
                // and deleted in one response ends up deleted.
                this.annotationProxy.syncAnnotations(jSONArray);
            }
            if (jSONObject.has("bookmarks")) {
                jSONArray2 = jSONObject.getJSONArray("bookmarks");
                this.syncData.put("bookmarks", (Object)jSONArray2);
                this.libraryProxy.setBookmarks(jSONArray2, Settings2.currentDeck, false);
            }
            if (jSONObject.has("deletedAnnotations")) {
                jSONArray3 = jSONObject.getJSONArray("deletedAnnotations");
                if (jSONArray3.length() > 0) {
                    this.syncData.put("deletedAnnotations", (Object)jSONArray3);
                }
                this.annotationProxy.deleteAnnotations(jSONArray3);
            }
            return;
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
    }

    static void processSyncResponse(SyncManager syncManager, JSONObject jSONObject) {
        syncManager.handleSyncResponse(jSONObject);
    }

    static void applyDisplaySettings(SyncManager syncManager, JSONObject jSONObject) {
        syncManager.applyFontSettings(jSONObject);
    }

    @Override
    protected void initialize(String string2) {
        super.initialize(string2);
        this.preferences = BookDatabaseHelper.getInstance();
        this.proxyRegistry = ServiceLocator.getInstance();
        this.libraryProxy = (BookshelfPresenter)this.proxyRegistry.getModelStrict("LIBRARY_PROXY");
        // The current book is read once here; later book changes are not seen by this instance.
        this.annotationStore = this.libraryProxy.getCurrentBook();
        // This order is relied on: "settings" must stay at index 2.
        this.syncFilter = new JSONArray();
        this.syncFilter.put("annotations");
        this.syncFilter.put("bookmarks");
        this.syncFilter.put("settings");
    }

    public void requestFullSync() {
        this.loadAnnotationProxy();
        JSONObject jSONObject = new JSONObject();
        try {
            // A lastSyncTime of "0" asks for everything, not just changes.
            jSONObject.put("lastSyncTime", (Object)"0");
            jSONObject.put("syncFilter", (Object)this.syncFilter);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        this.postSyncRequest(jSONObject, Boolean.valueOf(true), true);
    }

    /**
     * annotationProxy is set only by loadAnnotationProxy, which the request methods call, so one
     * of them must have run first.
     */
    protected void sendLocalChanges(JSONArray filterJSON) {
        JSONArray items = annotationProxy.getHighlightsJson();
        JSONArray annotations =  filterJSON != null && filterJSON.length() > 0 ? this.removeGroupsFromSession(items, filterJSON) : items;
        boolean online = Settings2.onlineMode;
        JSONArray deletedAnnotations = annotationProxy.getDeletedIds();
        JSONArray idsArray = annotationProxy.getAnnotationIdsJson();
        JSONArray bookmarks = new JSONArray();
        if (online) {
           bookmarks = this.libraryProxy.getBookmarksIfEnabled();
        }
        String label = this.libraryProxy.getBookLabel(Settings2.currentDeck);
        JSONObject settings = this.libraryProxy.getSettings();
        JSONObject copy = null;
        try {
            // Serializing and reparsing gives a separate copy, so the removals below leave the
            // held settings untouched. If parsing fails, copy stays null and settings are left out
            // of the request.
            if (settings instanceof JSONObject) {
                copy = new JSONObject(JSONObjectInstrumentation.toString(settings));
            } else if (settings != null) {
                copy = new JSONObject(settings.toString());
            }
            if (copy != null && copy.has("orientation")) {
                copy.remove("orientation");
            }
            if (copy != null && copy.has("showAnnotations")) {
                copy.remove("showAnnotations");
            }
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        this.sendSyncRequest(annotations, deletedAnnotations, idsArray, bookmarks, label, copy);
    }

    @SuppressLint("NewApi")
    protected String mergeAnnotations(JSONArray jSONArray, JSONArray jSONArray2) {
        ArrayList<JSONObject> arrayList = this.annotationStore.getItemsJsonList();
        try {
            for (int i6 = 0; i6 < jSONArray.length(); ++i6) {
                JSONObject jSONObject = (JSONObject)jSONArray.get(i6);
                arrayList.add(jSONObject);
            }
            for (int i8 = 0; i8 < jSONArray2.length(); ++i8) {
                String string2 = jSONArray2.getString(i8);
                for (int i10 = 0; i10 < arrayList.size(); ++i10) {
                    JSONObject jSONObject = arrayList.get(i10);
                    if (!string2.equals(jSONObject.get("id"))) continue;
                    arrayList.remove((Object)jSONObject);
                    break;
                }
            }
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        return arrayList.toString();
    }

    public void requestIncrementalSync() {
        this.loadAnnotationProxy();
        JSONObject jSONObject = new JSONObject();
        // The book label is sent as lastSyncTime, the same value sendLocalChanges uses.
        String string2 = this.libraryProxy.getBookLabel(Settings2.currentDeck);
        try {
            jSONObject.put("lastSyncTime", (Object)string2);
            jSONObject.put("syncFilter", (Object)this.syncFilter);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        this.postSyncRequest(jSONObject, Boolean.valueOf(false), false);
    }

    /**
     * Null until a response arrives or putSyncData is called.
     */
    public JSONObject getSyncData() {
        return this.syncData;
    }

    @Override
    public void update(Observable observable, Object object) {
    }

    @Override
    public void setFacadeName(String string2) {
        this.sessionId = string2;
    }

    public JSONObject putSyncData(String string2, JSONArray jSONArray) {
        // Created lazily; putting an existing key overwrites it.
        if (this.syncData == null) {
            this.syncData = new JSONObject();
        }
        try {
            this.syncData.put(string2, (Object)jSONArray);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        return this.syncData;
    }

    public void setSettingsEnabled(boolean bl2) {
        this.settingsEnabled = bl2;
    }

    public void requestAnnotationsById() {
        this.loadAnnotationProxy();
        JSONArray jSONArray = this.annotationStore.getItemsIdArray();
        // For ids ["a","b"] this builds "a,b," and sends "a,b". No ids sends "".
        String string3 = "";
        for (int i6 = 0; i6 < jSONArray.length(); ++i6) {
            try {
                String string4 = jSONArray.getString(i6);
                string3 = string3 + string4 + ",";
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        }
        // strip the trailing comma, if any
        this.startRequest(string3.isEmpty() ? string3 : string3.substring(0, string3.length() - 1));
    }

    /**
     * Posts one sync request to the book's sync URL and applies the answer. fullSync (the first
     * sync of the book) stores the returned settings whole and announces DATA_SYNCED; other syncs
     * take over only the font settings and announce SEND_SYNCED_DATA_TO_JS. hideProgress closes
     * the progress dialog afterwards. A failed request announces syncUnsuccessful and ERROR_IN_SYNC.
     */
    static class SyncRequestTask extends AsyncTask<Void, Void, String> {
        private final SyncManager manager;
        private final boolean hideProgress;
        private final Boolean fullSync;
        private final JSONObject payload;
        private final String bookId;

        SyncRequestTask(SyncManager manager, boolean hideProgress, Boolean fullSync, JSONObject payload) {
            this.manager = manager;
            this.hideProgress = hideProgress;
            this.fullSync = fullSync;
            this.payload = payload;
            this.bookId = Settings2.currentDeck;
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebServiceClient().post(ServerConfig.getBookSyncUrl(bookId), JSONObjectInstrumentation.toString(payload), null);
        }

        @Override
        protected void onPostExecute(String response) {
            JSONObject result = null;
            try {
                if (response != null && !response.equals("")) {
                    result = new JSONObject(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (hideProgress) {
                SyncManager.flushPending(manager);
            }
            if (result == null || result.has("error") || !result.has("lastSyncTime")) {
                manager.sendNotification("syncUnsuccessful");
                manager.sendNotification("ERROR_IN_SYNC");
                return;
            }
            SyncManager.processSyncResponse(manager, result);
            if (fullSync) {
                SyncManager.applySettings(manager, result);
                manager.sendNotification("DATA_SYNCED");
            } else {
                SyncManager.applyDisplaySettings(manager, result);
                manager.sendNotification("SEND_SYNCED_DATA_TO_JS");
            }
        }
    }

    /**
     * Before local changes are sent, asks the book's detail for the groups the user still belongs to;
     * the given comma-separated group ids that are gone are dropped from the in-session annotations
     * (sendLocalChanges), then the changes go out. A failed request announces ERROR_IN_SYNC.
     */
    static class AnnotationFetchTask extends AsyncTask<Void, Void, String> {
        private final SyncManager manager;
        private final String ids;
        private final String bookId;
        private final String version;

        AnnotationFetchTask(SyncManager manager, String ids) {
            this.manager = manager;
            this.ids = ids;
            this.bookId = Settings2.currentDeck;
            this.version = SyncManager.getAnnotationStore(manager).getVersion();
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebServiceClient().get(ServerConfig.getBookUpdateUrl(bookId, version));
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                JSONObject result = new JSONObject(response);
                if (!result.has("error")) {
                    String current = result.has("groups") ? result.get("groups").toString() : "";
                    JSONArray gone = new JSONArray();
                    for (String id : ids.split(",")) {
                        if (!id.isEmpty() && !current.contains("\"" + id + "\"")) {
                            gone.put(id);
                        }
                    }
                    manager.sendLocalChanges(gone);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SyncManager.flushPending(manager);
            manager.sendNotification("ERROR_IN_SYNC");
        }
    }
}
