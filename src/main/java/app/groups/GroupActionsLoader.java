/*
 * Runs group requests for one book on background tasks and, back on the main thread, turns each
 * reply into changes to the book's in-memory group list, the stored group list and, while book
 * details are not populated, the book detail JSON file. Each public method starts one task. Its
 * onPostExecute parses the reply, reports an error object through the facade, and otherwise
 * updates state and sends a notification or event. The book set through setListener is shared by
 * every task and must be set before any request starts, since both background and completion code
 * read it. Group list writes go through groupListStore, keyed by book id.
 */
package app.groups;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.core.BasePresenter;
import app.book.Book;
import app.book.Group;
import app.core.ServiceLocator;
import app.events.Facade;
import app.navigation.TracedTask;
import app.book.reader.AppUtils;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.storage.StringPairListener;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.webservice.WebServiceClient;
import config.ServerConfig;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates, joins, leaves and updates the groups of a book and keeps the
 * stored group list in sync.
 */
@Instrumented
public class GroupActionsLoader extends BasePresenter implements Observer {

    /**
     * Book whose groups are edited; set only through setListener and read by every task, so a null
     * here makes the first request throw.
     */
    private Book book;
    private Facade facade;
    /**
     * Gives the path of the book detail JSON file that the cache helpers read and rewrite.
     */
    private StorageLocations cache;
    /**
     * Receives the whole group list as JSON text, keyed by book id, each time the list changes.
     */
    private StringPairListener groupListStore;

    public GroupActionsLoader(String sceneId) {
        super(sceneId);
        this.facade = ServiceLocator.getInstance();
        this.cache = StorageLocations.getInstance();
        this.groupListStore = BookDatabaseHelper.getInstance();
    }

    /**
     * Must run before any request method, because every task reads book.
     */
    public void setListener(Book book) {
        this.book = book;
    }

    @Override
    protected void initialize(String sceneTo) {
        super.initialize(sceneTo);
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    public void createGroup(String title) {
        AsyncTaskInstrumentation.execute(new CreateGroupTask(title), new Void[]{});
    }

    public void fetchAllGroups() {
        AsyncTaskInstrumentation.execute(new FetchAllGroupsTask(), new Void[]{});
    }

    public void fetchGroup(String id) {
        AsyncTaskInstrumentation.execute(new FetchGroupTask(id), new Void[]{});
    }

    public void joinByCode(String groupCode) {
        AsyncTaskInstrumentation.execute(new JoinByCodeTask(groupCode), new Void[]{});
    }

    public void joinGroup(String groupId, boolean accept, boolean isCreate) {
        AsyncTaskInstrumentation.execute(new JoinGroupTask(isCreate, groupId, accept), new Void[]{});
    }

    public void leaveGroup(String groupId) {
        AsyncTaskInstrumentation.execute(new LeaveGroupTask(groupId), new Void[]{});
    }

    public void deleteGroup(String groupId) {
        AsyncTaskInstrumentation.execute(new DeleteGroupTask(groupId), new Void[]{});
    }

    private class FetchAllGroupsTask extends TracedTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            WebServiceClient client = new WebServiceClient();
            // The two GETs run one after the other on this background thread.
            String groups = client.get(ServerConfig.getGroupsUrl(book.getBookId()));
            String invites = client.get(ServerConfig.getGroupInvitesUrl(book.getBookId()));
            // Invites go in slot 0 and groups in slot 1. onPostExecute passes them to
            // handleInviteResponse in that order, so the invites reply is the one checked for an
            // error object.
            return new String[]{invites, groups};
        }

        @Override
        protected void onPostExecute(String[] result) {
            // The notification is sent only when the invites reply is a JSON array and a book is
            // set.
            if (handleInviteResponse(result[0], result[1])) {
                sendNotification("ALL_GROUPS_DETAIL_FETCHED");
            }
        }
    }

    private class FetchGroupTask extends TracedTask<Void, Void, String> {
        private String id;

        public FetchGroupTask(String id) {
            this.id = id;
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebServiceClient().get(ServerConfig.getGroupUrl(id));
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject item = toGroup(result);
            // A reply that is an error or not an object changes nothing and sends no notification.
            if (item != null) {
                addOrUpdateGroup(item);
                sendNotification("ALL_GROUPS_DETAIL_FETCHED");
            }
        }
    }

    private class CreateGroupTask extends TracedTask<Void, Void, String> {
        private String title;

        public CreateGroupTask(String title) {
            this.title = title;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Sends the title and a current timestamp; the reply is parsed as the new group
            // object.
            return new WebServiceClient().post(ServerConfig.getGroupsUrl(book.getBookId()), buildTitleJson(title), null);
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject item = toGroup(result);
            if (item != null) {
                // false selects the created-group path: the group is appended to the book rather
                // than matched against existing ones.
                handleJoinResult(item, false);
            }
        }
    }

    private class JoinByCodeTask extends TracedTask<Void, Void, String> {
        private String groupCode;

        public JoinByCodeTask(String groupCode) {
            this.groupCode = groupCode;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The code travels in the URL; no body is sent.
            return new WebServiceClient().post(ServerConfig.getJoinGroupUrl(book.getBookId(), groupCode), null, null);
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject item = toGroup(result);
            if (item != null) {
                // true selects the joined-group path, which replaces an existing group with the
                // same id or adds it.
                handleJoinResult(item, true);
            }
        }
    }

    private class LeaveGroupTask extends TracedTask<Void, Void, String> {
        private String groupId;

        public LeaveGroupTask(String groupId) {
            this.groupId = groupId;
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebServiceClient().post(ServerConfig.getLeaveGroupUrl(groupId), null, null);
        }

        @Override
        protected void onPostExecute(String result) {
            // handleAcceptResponse also drops the group from the book and saves the list; the
            // notification carries the group id.
            if (handleAcceptResponse(result, groupId)) {
                sendNotification("group_left_successfully", groupId);
            }
        }
    }

    private class DeleteGroupTask extends TracedTask<Void, Void, String> {
        private String groupId;

        public DeleteGroupTask(String groupId) {
            this.groupId = groupId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A success reply here goes through the same removal and storage as leaving a group.
            return new WebServiceClient().delete(ServerConfig.getGroupUrl(groupId), null);
        }

        @Override
        protected void onPostExecute(String result) {
            if (handleAcceptResponse(result, groupId)) {
                sendNotification("group_deleted_successfully", groupId);
            }
        }
    }

    private class JoinGroupTask extends TracedTask<Void, Void, String> {
        private String groupId;
        private boolean isCreate;
        private boolean accept;

        public JoinGroupTask(boolean isCreate, String groupId, boolean accept) {
            this.isCreate = isCreate;
            this.groupId = groupId;
            this.accept = accept;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The body is {"accept":true} or {"accept":false}, from buildAcceptJson.
            return new WebServiceClient().post(ServerConfig.getGroupInviteUrl(groupId), buildAcceptJson(accept), null);
        }

        @Override
        protected void onPostExecute(String result) {
            // isCreate: the invite came by a deep link, and the screen fetches the whole list again
            if (!isCreate) {
                // Handles both accepting and rejecting; its boolean result is not used here.
                handleInviteAction(result, groupId, accept);
            } else if (toGroup(result) != null) {
                // Only the parse is done here: the book and the stored list are left as they are.
                sendNotification("successfully_joined_group_from_deeplinking", groupId);
            }
        }
    }

    /**
     * The group object of a reply, or null for an error (reported) or a reply that is not an object.
     */
    private JSONObject toGroup(String resultStr) {
        // isJsonString also lets arrays through; an array reply makes the JSONObject constructor
        // throw, which is caught and gives null.
        if (isJsonString(resultStr)) {
            try {
                JSONObject item = new JSONObject(resultStr);
                if (!checkErrorObject(item)) {
                    return item;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    private String buildAcceptJson(boolean accept) {
        JSONObject mainObject = new JSONObject();

        try {
            mainObject.put("accept", accept);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(mainObject);
    }

    private String buildTitleJson(String title) {
        JSONObject mainObject = new JSONObject();

        try {
            mainObject.put("title", title);
            // lastModifiedTime is the value AppUtils.currentTimestamp gives at request time.
            mainObject.put("lastModifiedTime", AppUtils.currentTimestamp());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(mainObject);
    }

    /**
     * flag true means an existing group was joined: it is replaced or added, and the list is
     * saved. false means a group was created: it is appended to the book and the book's
     * list is saved. The book detail file is touched only while details are not populated. That
     * write runs in the background and may finish after the event is sent.
     */
    private void handleJoinResult(JSONObject item, boolean flag) {
        // 0 means the book detail file still holds group summaries that must be kept in step, so
        // the group is added there too.
        if (book.getDetailPopulated() == 0) {
            updateGroupCacheAsync(item);
        }
        if (flag) {
            addOrUpdateGroup(item);
            // optString gives an empty string when the reply has no id.
            this.facade.sendEvent("SUCCESSFULLY_JOINED_GROUP", item.optString("id"));
        } else {
            Group group = new Group();
            group.fromJson(item);
            // Flagged when any owner's id equals Settings2.currentUserId.
            group.setFlagged(containsGroupId(group.getOwners()));
            book.addItem(group);
            StringPairListener store = groupListStore;
            String bookId = book.getBookId();
            Object groups = book.getAllItemsJson();
            // getAllItemsJson returns Object. A JSONArray is serialized through its own helper and
            // anything else through toString, and the text replaces the stored list for this book.
            store.onPair(bookId, !(groups instanceof JSONArray) ? groups.toString() : JSONArrayInstrumentation.toString((JSONArray) groups));
            this.facade.sendEvent("SUCCESSFULLY_GROUP_CREATED", item.optString("id"));
        }
    }


    private void updateGroupCacheAsync(final JSONObject resultObj) {
        // Runs the file read and write off the main thread; nothing waits for it.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... input) {
                // No stored text is passed, so updateGroupCache reads the detail file and writes
                // it back.
                updateGroupCache(resultObj);
                return null;
            }
        }, new Void[]{});
    }

    private void addAllGroups(JSONArray result) {
        // Appends each pending group, as toJson, to the end of result; a null pending list adds
        // nothing.
        ArrayList<Group> pendingResults = book.getPendingItems();
        Group group;
        if (pendingResults != null) {
            for (int i = 0; i < pendingResults.size(); i++) {
                group = pendingResults.get(i);
                result.put(group.toJson());
            }
        }
    }

    private boolean containsGroupId(JSONArray owners) {
        // Returns at the first owner whose id equals Settings2.currentUserId. An entry that is not
        // an object or has no id is skipped after printing its stack trace, and an empty array
        // gives false.
        for (int i = 0; i < owners.length(); i++) {
            try {
                String id = owners.getJSONObject(i).getString("id");
                if (id.equals(Settings2.currentUserId)) {
                    return true;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Copies every book group into result in the book's order, whether it matches or not.
     * Every group whose id matches is updated in place and written as the raw item. Each group
     * that does not match is written through toJson. Elements must be Group instances, since the
     * cast failure is not caught. Returns false when nothing matched or the array is null.
     */
    private boolean replaceGroup(JSONArray result, JSONObject item) {
        Group currentGroup;
        JSONArray pendingGroups = book.getItemsArray();
        boolean updated = false;
        if (pendingGroups != null) {
            String id = item.optString("id");
            for (int groupSize = 0; groupSize < pendingGroups.length(); groupSize++) {
                currentGroup = (Group) pendingGroups.opt(groupSize);
                if (currentGroup.getId().equals(id)) {
                    // updates this with new fields
                    currentGroup.fromJson(item);
                    updated = true;
                    result.put(item);
                } else {
                    result.put(currentGroup.toJson());
                }
            }
        }
        return updated;
    }

    private boolean containsGroup(JSONArray groupSummaryArr, JSONObject groupSummary) {
        boolean containsGroup = false;
        // A blank id never matches, so a summary without an id counts as absent. Example: id "abc"
        // against [{id:"x"},{id:"abc"}] stops at index 1 and returns true.
        String id = groupSummary.optString("id");

        for (int i = 0; i < groupSummaryArr.length(); i++) {
            JSONObject groupSum = groupSummaryArr.optJSONObject(i);
            if (groupSum != null && id.trim().length() > 0) {
                if (groupSum.optString("id").equals(id)) {
                    containsGroup = true;
                    break;
                }
            }
        }
        return containsGroup;
    }

    private JSONArray removeGroup(JSONArray groups, String groupId) {
        JSONArray newGroups = new JSONArray();

        // Keeps, in order, the object entries whose id differs from groupId; entries that are not
        // objects are left out.
        for (int i = 0; i < groups.length(); i++) {
            JSONObject groupSum = groups.optJSONObject(i);
            if (groupSum != null && groupId.trim().length() > 0) {
                if (!groupSum.optString("id").equals(groupId)) {
                    newGroups.put(groupSum);
                }
            }
        }
        return newGroups;
    }

    private void removeGroupFromCache(final String groupId) {
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... input) {
                // The returned text is discarded; failures only print a stack trace.
                removeGroupFromStore(groupId);
                return null;
            }
        }, new Void[]{});
    }

    /***
     * Removes from cache
     */
    protected String removeGroupFromStore(String id) {
        String store = null;
        String vaultStr = null;
        String vaultPath = null;
        JSONObject vaultObj = null;
        try {
            // Any failure from here on, from a missing file to unparsable text, is caught below
            // and yields null.
            vaultPath = cache.getBookDetailJsonPath(book.getBookId());
            vaultStr = AppUtils.getInstance().readFileText(vaultPath);
            vaultObj = new JSONObject(vaultStr);
            // vaultObj will not be null, but groups can be null
            JSONArray groupSummaries = vaultObj.optJSONArray("groups");
            // With no groups array the file is not rewritten and null is returned.
            if (groupSummaries != null) {
                JSONArray newGroupSummaries = removeGroup(groupSummaries, id);
                vaultObj.put("groups", newGroupSummaries);
                store = JSONObjectInstrumentation.toString(vaultObj);
                // The text that was written is also the return value.
                AppUtils.getInstance().writeFileText(vaultPath, store);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            store = null;
        }
        return store;
    }

    /**
     * storedStr is optional: when its first element is given, that text is updated and returned,
     * but the file is neither read nor written.
     */
    protected String updateGroupCache(JSONObject groupSummary, String... storedStr) {
        String store = null;
        String vaultStr = null;
        String vaultPath = null;
        JSONObject vaultObj = null;
        try {
            // Called with no extra argument, storedStr is an empty array, so the file branch runs.
            if (storedStr != null && storedStr.length > 0) {
                vaultStr = storedStr[0];
            } else {
                vaultPath = cache.getBookDetailJsonPath(book.getBookId());
                vaultStr = AppUtils.getInstance().readFileText(vaultPath);
            }
            vaultObj = new JSONObject(vaultStr);
            // vaultObj will not be null, but groups can be null
            JSONArray groupSummaries = vaultObj.optJSONArray("groups");
            if (groupSummaries != null) {
                // A group already present with the same non-blank id leaves the data untouched and
                // the result null, so null means no change as well as failure.
                if (!containsGroup(groupSummaries, groupSummary)) {
                    groupSummaries.put(groupSummary);
                    store = JSONObjectInstrumentation.toString(vaultObj);
                    if (storedStr == null || storedStr.length <= 0) {
                        // vaultPath is set only in the file branch, which is exactly when this
                        // write runs.
                        AppUtils.getInstance().writeFileText(vaultPath, store);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            store = null;
        }
        return store;
    }

    /**
     * newResults always holds every regular group from replaceGroup and any newly added group,
     * followed by the pending ones.
     * That array, not the book's list, is what gets stored. When nothing matched, the group is
     * first taken out of pending. It is added as a new item only if that removal was refused.
     */
    protected void addOrUpdateGroup(JSONObject result) {
        boolean updateAccepted = false;
        Group group;
        JSONArray newResults = new JSONArray();
        // replaceGroup fills newResults with every regular group, replaced or not, before the new
        // group is considered.
        if (!replaceGroup(newResults, result)) {
            group = new Group();
            group.fromJson(result);
            group.setFlagged(containsGroupId(group.getOwners()));
            updateAccepted = book.removePendingItem(group.getId(), true);
            if (!updateAccepted) {
                book.addItem(group);
            }
            // Whether it left pending or was added to the book, the group goes into the array that
            // is stored.
            newResults.put(group.toJson());
        }
        addAllGroups(newResults);
        StringPairListener store = groupListStore;
        String bookId = book.getBookId();
        Object groups = newResults;
        store.onPair(bookId, !(groups instanceof JSONArray) ? groups.toString() : JSONArrayInstrumentation.toString((JSONArray) groups));
    }

    protected void reloadGroup(String groupId) {
        // Goes through FetchGroupTask, so the reply is merged by addOrUpdateGroup and
        // ALL_GROUPS_DETAIL_FETCHED follows.
        this.fetchGroup(groupId);
    }

    /**
     * Returns true only when the response has no error, reports success, and the book actually
     * removed the group. An array response fails to parse as an object and yields false.
     */
    protected boolean handleAcceptResponse(String resultStr, String groupId) {
        if (isJsonString(resultStr)) {
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                if (!checkErrorObject(jsonObj) && isSuccess(jsonObj)) {
                    // A null book, or a group the book does not remove, gives false, so no
                    // notification follows.
                    if (book != null && book.removeItem(groupId)) {
                        if (book.getDetailPopulated() == 0) {
                            // The detail file is updated in the background and may still be in
                            // progress when the caller notifies.
                            removeGroupFromCache(groupId);
                        }
                        StringPairListener store = groupListStore;
                        String bookId = book.getBookId();
                        Object groups = book.getAllItemsJson();
                        store.onPair(bookId, !(groups instanceof JSONArray) ? groups.toString() : JSONArrayInstrumentation.toString((JSONArray) groups));
                        return true;
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true whenever there is no error and a book exists, whatever the success flag
     * says. Accepting goes through the join path; rejecting drops the pending invite, saves the
     * list and notifies.
     */
    protected boolean handleInviteAction(String resultStr, String groupId, boolean accept) {
        if (isJsonString(resultStr)) {
            try {
                JSONObject jsonObj = new JSONObject(resultStr);

                if (!checkErrorObject(jsonObj)) {
                    if (book != null) {
                        if (accept == true) {
                            // accept is true here, so handleJoinResult takes the joined path and
                            // sends SUCCESSFULLY_JOINED_GROUP.
                            handleJoinResult(jsonObj, accept);
                        } else {
                            // accept is false here, so removePendingItem is called with false,
                            // unlike addOrUpdateGroup which passes true.
                            book.removePendingItem(groupId, accept);
                            StringPairListener store = groupListStore;
                            String bookId = book.getBookId();
                            Object groups = book.getAllItemsJson();
                            store.onPair(bookId, !(groups instanceof JSONArray) ? groups.toString() : JSONArrayInstrumentation.toString((JSONArray) groups));
                            sendNotification("successfully_invite_rejected", groupId);
                        }

                        return true;
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Both arguments are JSON text; inviteKey holds the invited groups. Only an array response
     * with a book returns true. An object response can at most send an error event.
     */
    protected boolean handleInviteResponse(String resultStr, String inviteKey) {
        JSONObject jsonObj;
        boolean rejected = false;
        if (isJsonString(resultStr) && isJsonString(inviteKey)) {
            try {
                // isJsonString guarantees a non-empty string starting with { or [, so charAt(0) is
                // safe and tells an object from an array.
                if (resultStr.charAt(0) != '{') { // if starts with { then its an error.
                    if (book != null) {
                        saveMergedGroups(resultStr, inviteKey);
                        return true;
                    }
                } else {
                    jsonObj = new JSONObject(resultStr);
                    // Its result is ignored: the error event is sent if there is one, and the
                    // method returns false either way.
                    checkErrorObject(jsonObj);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        // rejected is never changed, so every path that reaches here returns false.
        return rejected;
    }

    /**
     * Stores the parsed invites alone, the parsed added groups alone, or both joined into one
     * array. With neither non-empty, "" is stored. Empty or unparsable added groups empty the
     * pending invites and their count.
     */
    private void saveMergedGroups(String addedGroups, String groups) {
        JSONArray inviteGroups = null, tempGroups = null;
        String result = new String("");
        try {
            // A parse failure leaves the variable null, which the checks below treat like an empty
            // list.
            inviteGroups = new JSONArray(groups);
        } catch (JSONException e2) {
            e2.printStackTrace();

        }
        try {
            tempGroups = new JSONArray(addedGroups);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        String mergedGroups = "";
        String cacheGroups = "";
        if (isJsonString(groups) && inviteGroups != null && inviteGroups.length() > 0) {
            // The text parseGroups returns for the second reply becomes the value to store.
            cacheGroups = book.parseGroups(groups, false);
            result = cacheGroups;
        }
        if (isJsonString(addedGroups) && tempGroups != null && tempGroups.length() > 0) {
            // The first reply, parsed with true, replaces result when it has entries.
            mergedGroups = book.parseGroups(addedGroups, true);
            result = mergedGroups;
        } else if (tempGroups == null || tempGroups.length() <= 0) {
            // Missing or empty first-reply data is still handed to parseGroups, as an empty array.
            book.parseGroups("[]", true);
        }
        // both lists present: join their contents into one JSON array
        if (isJsonString(addedGroups) && isJsonString(groups) && inviteGroups != null && inviteGroups.length() > 0 && tempGroups != null && tempGroups.length() > 0) {
            // Both texts are stripped of their outer brackets and joined, first reply first.
            // Example: cacheGroups "[{g}]" and mergedGroups "[{i}]" give "[{i},{g}]". This relies
            // on parseGroups returning array text.
            cacheGroups = cacheGroups.substring(cacheGroups.indexOf("[") + 1, cacheGroups.lastIndexOf("]"));
            mergedGroups = mergedGroups.substring(mergedGroups.indexOf("[") + 1, mergedGroups.lastIndexOf("]"));
            StringBuilder builder = new StringBuilder();
            builder.append('[').append(mergedGroups).append(',').append(cacheGroups).append(']');
            result = builder.toString();
        }

        groupListStore.onPair(book.getBookId(), result);
    }

    private boolean isErrorResponse(String resultStr) {
        JSONObject jsonObj;
        // Starts true, so anything but a parsed object with no error and a success flag counts as
        // an error.
        boolean rejected = true;
        if (isJsonString(resultStr)) {
            try {
                jsonObj = new JSONObject(resultStr);
                if (!checkErrorObject(jsonObj)) {
                    if (isSuccess(jsonObj)) {
                        rejected = false;
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return rejected;
    }

    private boolean checkErrorObject(JSONObject jsonResponse) throws JSONException {
        if (jsonResponse.has("error")) {
            int errorCode;
            String errorMessage;
            // getInt throws JSONException when error is not numeric; callers catch it, and the
            // event below is then not sent.
            errorCode = jsonResponse.getInt("error");
            errorMessage = jsonResponse.optString("message");
            // The message is an empty string when the reply has none.
            facade.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorCode, errorMessage);
            return true;
        }
        return false;
    }

    protected boolean isJsonString(String resultStr) {
        boolean retVal = false;
        if (resultStr != null && resultStr.trim().length() > 0) {
            // Only the first character of the untrimmed text is checked: " {}" gives false, and
            // text starting with [ passes even for callers that then parse an object.
            if (resultStr.startsWith("{") || resultStr.startsWith("[")) {
                retVal = true;
            }
        }
        return retVal;
    }

    protected boolean isSuccess(JSONObject json) {
        boolean retVal = false;
        // A true status wins. A missing or false status falls through to the success key, so
        // {"status":false} together with a true success key still gives true.
        if (json.has("status") && json.optBoolean("status")) {
            retVal = true;
        } else if (json.has(AppConstants.successKey)) {
            retVal = json.optBoolean(AppConstants.successKey);
        }
        return retVal;
    }
}
