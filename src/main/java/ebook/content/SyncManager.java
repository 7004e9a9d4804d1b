/*
 * Synchronizes the current book's annotations, bookmarks and settings with a server and applies
 * the server's answer locally. initialize must run first: it fetches the database helper, the
 * service registry, the library presenter and the current book, and it builds the shared filter of
 * annotations, bookmarks and settings. Each of the three request methods then loads the annotation
 * presenter before anything reads it. A full or incremental sync posts only a time stamp and the
 * filter, while requestAnnotationsById first fetches the book's current groups, strips departed
 * groups from in-session annotations and then posts the local changes. Every sync post runs as a
 * SyncRequestTask, and a successful reply updates the last sync time, both presenters and the
 * syncData snapshot.
 */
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

@Instrumented
@SuppressLint("NewApi") 
public final class SyncManager
extends BasePresenter
implements Observer {
    /**
     * Read once from the library presenter in initialize, so a book opened later is not seen until
     * initialize runs again.
     */
    private Book currentBook;
    private BookDatabaseHelper databaseHelper;
    private ServiceLocator proxyRegistry;
    private BookshelfPresenter libraryProxy;
    /**
     * Null until a request method calls loadAnnotationProxy; sendLocalChanges and
     * handleSyncResponse rely on it having been loaded.
     */
    private AnnotationManager annotationProxy;
    /**
     * Built in initialize with annotations, bookmarks and settings in that order, and
     * sendSyncRequest relies on settings sitting at index 2.
     */
    private JSONArray syncFilter;
    /**
     * Snapshot of the last handled reply's annotations, bookmarks and deleted ids. It is null
     * until a reply is handled or putSyncData runs, and each handled reply replaces it wholesale.
     */
    private JSONObject syncData = null;
    /**
     * False by default, which keeps settings out of both the posted filter and the upload until
     * setSettingsEnabled(true) is called.
     */
    private boolean settingsEnabled = false;

    public SyncManager(String name) {
        super(name);
    }

    /**
     * Only hides the shared progress indicator; the tasks reach it through flushPending.
     */
    private void flushStore() {
        DataManager.getInstance().hideProgress();
    }

    /**
     * Removes in place at most the first entry equal to groupId, so a group listed twice keeps its
     * second copy.
     */
    private void removeGroupId(JSONArray groups, String groupId) {
        String current = "";
        for (int i = 0; i < groups.length(); ++i) {
            try {
                current = (String)groups.get(i);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            if (!current.equals(groupId)) continue;
            groups.remove(i);
            break;
        }
    }

    /**
     * Mutates items in place and returns that same array. For each departed group id, every item
     * whose inSession flag is true loses that id from its groups, and other items are untouched.
     * Example: groupIds [g1] and an in-session item with groups [g1, g2] leave [g2]. Because the
     * catch sits inside the outer loop, a JSON error ends only the pass for the current group id.
     */
    private JSONArray removeGroupsFromSession(JSONArray items, JSONArray groupIds) {
        for (int i = 0; i < groupIds.length(); ++i) {
            try {
                JSONObject item;
                String groupId = (String)groupIds.get(i);
                for (int j = 0; j < items.length(); ++j) {
                    item = items.getJSONObject(j);
                    if (!item.getBoolean("inSession")) continue;
                    JSONArray groups = (JSONArray)item.get("groups");
                    this.removeGroupId(groups, groupId);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Looked up again on every request, so the reply handlers use whichever instance is registered
     * when the request starts.
     */
    private void loadAnnotationProxy() {
        this.annotationProxy = (AnnotationManager)this.proxyRegistry.getModelStrict("ANNOTATION_PROXY");
    }

    /**
     * Builds the upload body for local changes. Annotations and deleted ids are added only when
     * non-empty, existingAnnotations always, and settings only when enabled, not busy and present.
     * Bookmarks go out only when the library marks them dirty: online the passed array, offline
     * the first two subscription lists. The post always closes progress on reply and is never
     * treated as a full sync.
     */
    private void sendSyncRequest(JSONArray annotations, JSONArray deletedAnnotations, JSONArray existingAnnotations, JSONArray bookmarks, String lastSyncTime, JSONObject settings) {
        JSONObject payload = new JSONObject();
        JSONObject request = new JSONObject();
        boolean online = Settings2.onlineMode;
        try {
            payload.put("lastSyncTime", lastSyncTime);
            payload.put("syncFilter", this.syncFilter);
            // drops "settings" from a copy of the filter
            if (!this.settingsEnabled) {
                // The copy replaces the filter in the payload being built, so the shared
                // filter keeps "settings" for later syncs.
                JSONArray filterCopy = new JSONArray(this.syncFilter.toString());
                // Index 2 is settings only because initialize appends it third; reordering those
                // puts would strip a different entry.
                filterCopy.remove(2);
                payload.put("syncFilter", filterCopy);
            }
            if (annotations.length() > 0) {
                payload.put("annotations", annotations);
            }
            if (deletedAnnotations.length() > 0) {
                payload.put("deletedAnnotations", deletedAnnotations);
            }
            payload.put("existingAnnotations", existingAnnotations);
            if (this.settingsEnabled && !Settings2.isBusy && settings != null) {
                payload.put("settings", settings);
            }
            if (this.libraryProxy.isBookmarksDirty()) {
                if (online) {
                    payload.put("bookmarks", bookmarks);
                } else {
                    // The list needs at least two arrays: element 0 is sent as the current
                    // bookmarks and element 1 as the deleted ones.
                    ArrayList subscriptionLists = this.libraryProxy.getSubscriptionLists();
                    payload.put("bookmarks", (JSONArray)subscriptionLists.get(0));
                    payload.put("deletedBookmarks", (JSONArray)subscriptionLists.get(1));
                }
            }
            // wraps the payload as a string under "syncData"
            if (AppConfig.isPremium) {
                request.put("syncData", JSONObjectInstrumentation.toString(payload));
                payload = request;
            }
            // Either branch leaves the payload in request. If a put above throws, this line is
            // skipped and the empty or partly built object is posted anyway.
            request = payload;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        this.postSyncRequest(request, false, true);
    }

    /**
     * Saves the reply's settings object whole for the current book, which is reached only after a
     * full sync; applyFontSettings merges just two keys instead.
     */
    private void storeSettings(JSONObject response) {
        if (response.has("settings")) {
            try {
                JSONObject settings = response.getJSONObject("settings");
                this.libraryProxy.saveSettings(Settings2.currentBookId, settings);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These static bridges let the nested tasks reach private members of a given manager.
     */
    static void flushPending(SyncManager syncManager) {
        syncManager.flushStore();
    }

    static BookDatabaseHelper getDatabaseHelper(SyncManager syncManager) {
        return syncManager.databaseHelper;
    }

    static BookshelfPresenter getLibraryProxy(SyncManager syncManager) {
        return syncManager.libraryProxy;
    }

    static Book getCurrentBook(SyncManager syncManager) {
        return syncManager.currentBook;
    }

    static void applySettings(SyncManager syncManager, JSONObject response) {
        syncManager.storeSettings(response);
    }

    static void pushBookmarkUpdates(SyncManager syncManager, JSONArray updates) {
        syncManager.applyBookmarkUpdates(updates);
    }

    static ServiceLocator getProxyRegistry(SyncManager syncManager) {
        return syncManager.proxyRegistry;
    }

    /**
     * Runs the post off the main thread. fullSync chooses how the reply's settings are applied,
     * and hideProgress chooses whether the indicator closes when the reply arrives.
     */
    private void postSyncRequest(JSONObject payload, Boolean fullSync, boolean hideProgress) {
        SyncRequestTask task = new SyncRequestTask(this, hideProgress, fullSync, payload);
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    /**
     * Merges only fontSize and verticalScroll into the stored settings and fills a missing key
     * with "16" or false, so a reply without verticalScroll resets it. Example: stored {fontSize
     * "18", verticalScroll true} and reply {fontSize "20"} save {fontSize "20", verticalScroll
     * false}. A reply without a settings key, or with an empty one, leaves storage as it is.
     */
    private void applyFontSettings(JSONObject response) {
        block10 : {
            if (!response.has("settings")) break block10;
            try {
                boolean verticalScroll;
                JSONObject current;
                JSONObject incoming = response.getJSONObject("settings");
                if (incoming.length() <= 0) break block10;
                String fontSize = incoming.has("fontSize") ? incoming.getString("fontSize") : "16";
                verticalScroll = incoming.has("verticalScroll") ? incoming.getBoolean("verticalScroll") : false;
                if (this.libraryProxy.getSettings() != null) {
                    current = this.libraryProxy.getSettings();
                } else {
                    current = new JSONObject();
                }
                current.put("verticalScroll", verticalScroll);
                current.put("fontSize", fontSize);
                this.libraryProxy.saveSettings(Settings2.currentBookId, current);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches each update by id against the current book's items, read as Group objects, and lets
     * the first match read the update. Unmatched ids are ignored, and a failing update is skipped
     * without stopping the loop.
     */
    private void applyBookmarkUpdates(JSONArray updates) {
        if (updates.length() <= 0) {
            return;
        }
        JSONArray items = this.currentBook.getItemsArray();
        int i = 0;
        while (i < updates.length()) {
            try {
                JSONObject update = updates.getJSONObject(i);
                String id = update.getString("id");
                int j = 0;
                while (j < items.length()) {
                    Group group = (Group)items.get(j);
                    if (id.equals(group.getId())) {
                        group.fromJson(update);
                        break;
                    }
                    ++j;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            ++i;
        }
        return;
    }

    /**
     * Starts the group check whose reply leads to sendLocalChanges; ids is the comma-joined list
     * from requestAnnotationsById.
     */
    private void startRequest(String ids) {
        AnnotationFetchTask task = new AnnotationFetchTask(this, ids);
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    /**
     * Saves the returned lastSyncTime first, so the next incremental request and upload send it.
     * It then hands annotations, bookmarks and deleted ids to the presenters and records them in a
     * fresh syncData. Annotations and deleted ids are recorded only when non-empty and bookmarks
     * even when empty, but the presenters are called either way. A JSON error stops the remaining
     * steps, and syncData keeps only the keys already added.
     */
    private void handleSyncResponse(JSONObject response) {
        this.syncData = new JSONObject();
        try {
            // onPostExecute has already checked this key, so on the task path getString finds it.
            String lastSyncTime = response.getString("lastSyncTime");
            this.libraryProxy.updateLastSyncTime(Settings2.currentBookId, lastSyncTime);
            JSONArray annotations = new JSONArray();
            JSONArray bookmarks = new JSONArray();
            JSONArray deletedAnnotations = new JSONArray();
            if (response.has("annotations")) {
                annotations = response.getJSONArray("annotations");
                if (annotations.length() > 0) {
                    this.syncData.put("annotations", annotations);
                }
                this.annotationProxy.syncAnnotations(annotations);
            }
            if (response.has("bookmarks")) {
                bookmarks = response.getJSONArray("bookmarks");
                this.syncData.put("bookmarks", bookmarks);
                this.libraryProxy.setBookmarks(bookmarks, Settings2.currentBookId, false);
            }
            if (response.has("deletedAnnotations")) {
                deletedAnnotations = response.getJSONArray("deletedAnnotations");
                if (deletedAnnotations.length() > 0) {
                    this.syncData.put("deletedAnnotations", deletedAnnotations);
                }
                this.annotationProxy.deleteAnnotations(deletedAnnotations);
            }
            return;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    static void processSyncResponse(SyncManager syncManager, JSONObject response) {
        syncManager.handleSyncResponse(response);
    }

    static void applyDisplaySettings(SyncManager syncManager, JSONObject response) {
        syncManager.applyFontSettings(response);
    }

    @Override
    protected void initialize(String name) {
        super.initialize(name);
        this.databaseHelper = BookDatabaseHelper.getInstance();
        this.proxyRegistry = ServiceLocator.getInstance();
        this.libraryProxy = (BookshelfPresenter)this.proxyRegistry.getModelStrict("LIBRARY_PROXY");
        this.currentBook = this.libraryProxy.getCurrentBook();
        this.syncFilter = new JSONArray();
        this.syncFilter.put("annotations");
        this.syncFilter.put("bookmarks");
        this.syncFilter.put("settings");
    }

    /**
     * Unlike the upload path, this filter always includes settings whatever settingsEnabled holds,
     * and the reply's settings are stored whole.
     */
    public void requestFullSync() {
        this.loadAnnotationProxy();
        JSONObject request = new JSONObject();
        try {
            request.put("lastSyncTime", "0");
            request.put("syncFilter", this.syncFilter);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        this.postSyncRequest(request, true, true);
    }

    /**
     * filterJSON lists group ids that no longer apply, and null or empty sends every highlight
     * unchanged. Offline, bookmarks stay empty because sendSyncRequest then reads the subscription
     * lists.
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
        String lastSyncTime = this.libraryProxy.getLastSyncTime(Settings2.currentBookId);
        JSONObject settings = this.libraryProxy.getSettings();
        JSONObject copy = null;
        try {
            // Reparsing through a string gives an independent object, so removing the two keys
            // below leaves the stored settings alone. Null settings leave copy null, and the
            // upload then omits settings.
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
        catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendSyncRequest(annotations, deletedAnnotations, idsArray, bookmarks, lastSyncTime, copy);
    }

    @SuppressLint("NewApi")
    protected String mergeAnnotations(JSONArray added, JSONArray deletedIds) {
        ArrayList<JSONObject> items = this.currentBook.getItemsJsonList();
        try {
            for (int i = 0; i < added.length(); ++i) {
                JSONObject item = (JSONObject)added.get(i);
                items.add(item);
            }
            for (int i = 0; i < deletedIds.length(); ++i) {
                String id = deletedIds.getString(i);
                for (int j = 0; j < items.size(); ++j) {
                    JSONObject item = items.get(j);
                    if (!id.equals(item.get("id"))) continue;
                    items.remove(item);
                    break;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return items.toString();
    }

    /**
     * Sends no local changes, and unlike the other two paths it leaves the progress indicator open
     * when the reply arrives.
     */
    public void requestIncrementalSync() {
        this.loadAnnotationProxy();
        JSONObject request = new JSONObject();
        // the same lastSyncTime that sendLocalChanges sends
        String lastSyncTime = this.libraryProxy.getLastSyncTime(Settings2.currentBookId);
        try {
            request.put("lastSyncTime", lastSyncTime);
            request.put("syncFilter", this.syncFilter);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        this.postSyncRequest(request, false, false);
    }

    public JSONObject getSyncData() {
        return this.syncData;
    }

    /**
     * The Observer callback does nothing.
     */
    @Override
    public void update(Observable observable, Object object) {
    }

    @Override
    public void setFacadeName(String name) {
        this.sessionId = name;
    }

    /**
     * Creates syncData lazily and overwrites any earlier value for key; the next handled reply
     * replaces the whole object and drops entries added here.
     */
    public JSONObject putSyncData(String key, JSONArray items) {
        if (this.syncData == null) {
            this.syncData = new JSONObject();
        }
        try {
            this.syncData.put(key, items);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return this.syncData;
    }

    public void setSettingsEnabled(boolean enabled) {
        this.settingsEnabled = enabled;
    }

    /**
     * Starts the upload of local changes. The ids of the current book's items are joined, so [g1,
     * g2] becomes g1,g2, and the group check decides which to strip; an id that fails to read is
     * left out.
     */
    public void requestAnnotationsById() {
        this.loadAnnotationProxy();
        JSONArray ids = this.currentBook.getItemsIdArray();
        String joined = "";
        for (int i = 0; i < ids.length(); ++i) {
            try {
                String id = ids.getString(i);
                joined = joined + id + ",";
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // strip the trailing comma, if any
        this.startRequest(joined.isEmpty() ? joined : joined.substring(0, joined.length() - 1));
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
        /**
         * Taken at construction on the calling thread, so the URL names the book that was current
         * when the sync was requested, even if it changes before the background run.
         */
        private final String bookId;

        SyncRequestTask(SyncManager manager, boolean hideProgress, Boolean fullSync, JSONObject payload) {
            this.manager = manager;
            this.hideProgress = hideProgress;
            this.fullSync = fullSync;
            this.payload = payload;
            this.bookId = Settings2.currentBookId;
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebServiceClient().post(ServerConfig.getBookSyncUrl(bookId), JSONObjectInstrumentation.toString(payload), null);
        }

        @Override
        protected void onPostExecute(String response) {
            JSONObject result = null;
            try {
                // A null, empty or unparseable body leaves result null, and the check below treats
                // that as a failure.
                if (response != null && !response.equals("")) {
                    result = new JSONObject(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Progress closes before the success check, so it also closes on failure.
            if (hideProgress) {
                SyncManager.flushPending(manager);
            }
            // A reply succeeds only when it parses, has no error key and carries lastSyncTime,
            // which handleSyncResponse needs.
            if (result == null || result.has("error") || !result.has("lastSyncTime")) {
                manager.sendNotification("syncUnsuccessful");
                manager.sendNotification("ERROR_IN_SYNC");
                return;
            }
            // Reply data is applied before settings and before the notification, so listeners
            // already see the updated presenters and syncData.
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
            this.bookId = Settings2.currentBookId;
            // version is read on the calling thread together with bookId to build the update URL.
            this.version = SyncManager.getCurrentBook(manager).getVersion();
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebServiceClient().get(ServerConfig.getBookUpdateUrl(bookId, version));
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A body that fails to parse throws here and, like an error reply, falls through
                // to closing progress and ERROR_IN_SYNC.
                JSONObject result = new JSONObject(response);
                if (!result.has("error")) {
                    // Groups are compared as the serialized array text. Each id is wrapped in
                    // quotes, so g1 does not match inside g12, and a reply without groups marks
                    // every id as gone. Example: ids g1,g2 against ["g2","g3"] give gone [g1].
                    String current = result.has("groups") ? result.get("groups").toString() : "";
                    JSONArray gone = new JSONArray();
                    // An empty ids string splits into one empty entry, which is skipped here, so
                    // gone stays empty and every highlight is sent.
                    for (String id : ids.split(",")) {
                        if (!id.isEmpty() && !current.contains("\"" + id + "\"")) {
                            gone.put(id);
                        }
                    }
                    // Progress stays open on this path; the sync post it leads to closes it when
                    // its reply arrives.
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
