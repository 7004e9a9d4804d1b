/*
 * Holds one book's metadata and the collections parsed from server or stored JSON: groups,
 * subscriptions, enrichments, table of contents, glossary, spine items and page numbers. fromJson
 * fills the scalar fields and hands the "groups" and "subscriptions" values to parseGroups and
 * parseSubscriptions, and toJsonString writes most of that state back out. Groups are held twice,
 * as Group objects in items and as Group objects stored inside the itemsArray JSONArray; addItem,
 * removeItem and removePendingItem update both. Most parse methods clear their target before
 * refilling it, and parseToc, parseEnrichments and setEnrichmentList tell observers through
 * notifyChange. Static Settings2 fields are read (currentUserId, currentRole) and, by
 * parsePageNumbers, written (testMode).
 */
package app.book;

import android.util.ArrayMap;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import app.annotation2.Annotation;
import app.book.data.AssetItem;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.data.ChapterEntry;
import app.book.data.ContentItem;
import app.book.data.PageLocation;
import app.book.data.UserProxy;
import app.book.reader.SerializableJsonArray;
import app.events.Facade;
import app.search.view.SearchResults;
import app.storage.Settings2;
import app.util2.AppConstants;
import events.DataEvent;
import app.core.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book model for one title. Observers receive a DataEvent through notifyChange. The transient
 * fields (settingsObject, pageRefsArray, itemsArray, notesArray, highlightsArray, tocIndex,
 * chaptersAssessmentMapping) are not carried by Java serialization, so they come back null after
 * deserialization until they are parsed or set again.
 */
@Instrumented
public class Book extends Observable implements Serializable {

    private String bookId;
    private String title;
    /**
     * Starts empty because fromJson takes "cover" only while this is still "", so a cover set
     * earlier through setCoverUrl is kept over the JSON value.
     */
    private String coverUrl = "";
    private String isbn = "";
    private String author;
    private String expiry ="";
    private String publisher;
    private String copyright ="";
    private int supportLevel;
    private String description;
    private String srcUrl;
    private String packageDocPath;
    private String packageDocPathFxl;
    private String downloadUrl;
    private String encryptionKey;
    private String layoutJson;
    private String opcrUrl="";
    private int downloadStatus;
    private int searchDbStatus = 0;
    /**
     * Kept as text and copied from and to the "lastSyncTime" key; "0" until a value is read.
     */
    private String lastSyncTime = "0";
    private String groupId;
    private boolean ttsEnabled;
    private String attemptId;
    private boolean glossaryDefined = true;
    private int readStatus = 0;
    private long lastAccessTime;
    private long lastViewTime;
    private long lastSyncedTime;
    private long syncTime = 0;
    private String rawText = "";
    private int sortIndex;
    private int detailPopulated;
    private int saveSyncPopulated;
    /**
     * Set from "pendingInvites" by fromJson, reset to 0 and counted up by parseGroups in pending
     * mode, and lowered by one for each group removePendingItem takes out.
     */
    private int pendingInviteCount;
    private String userState;
    private boolean dirtyFlag;
    private boolean synced;
    private boolean searchDbEncrypted;
    private boolean enrichmentSecured;
    private boolean groupSuppression;
    private boolean appearanceUpdated;
    private Group privateItem;
    private Group publicItem;
    private boolean fixedLayout;
    private int pageDirection;
    private int bookStatus = 0;
    /**
     * Both versions start at "1.0.0"; fromJson replaces version with defaultVersion when the
     * "version" key is present but empty.
     */
    private String version = "1.0.0";
    private String oldVersion = "1.0.0";
    private String revokeMessage ="";
    private boolean published = true;
    /**
     * Stays -1 until fromJson reads "updateRequiredOnType".
     */
    private int updateRequiredType = -1;
    /**
     * Null until parseGroups runs in pending mode; removePendingItem returns false while it is
     * null.
     */
    private ArrayList<Group> pendingItems;
    /**
     * Non-pending groups whose type is neither "private" nor "public"; those two types are held in
     * privateItem and publicItem instead.
     */
    private ArrayList<Group> items;
    /**
     * The subset of items with an owner whose id equals Settings2.currentUserId. It is returned
     * by getTeacherItems.
     */
    private ArrayList<Group> matchingItems;
    /**
     * Null until fromJson finds "subscriptions"; the readers below check for null and return null,
     * false or an empty array.
     */
    private ArrayList<Subscription> subscriptionList;
    private transient JSONObject settingsObject;
    /**
     * Holds the enrichments left after the access-level checks in parseEnrichments, while
     * imageEnrichments and otherEnrichments receive every parsed item split by type.
     */
    private ArrayList<ContentItem> enrichmentItems = new ArrayList<>();
    private ArrayList<AssetItem> bookmarks = new ArrayList<>();
    private ArrayList<ContentItem> imageEnrichments = new ArrayList<>();
    private ArrayList<ContentItem> otherEnrichments = new ArrayList<>();
    private transient JSONArray pageRefsArray;
    /**
     * Holds Group instances rather than JSONObjects, so readers cast each entry back to Group and
     * call toJson when real JSON is needed. Unlike items it also holds the private and public
     * groups.
     */
    private transient JSONArray itemsArray;
    private transient JSONArray notesArray;
    private transient JSONArray highlightsArray;
    private ArrayList<ChapterEntry> glossaryTerms = new ArrayList<>();
    private ArrayList<BookOutline> tocItems = new ArrayList<>();
    private ArrayList<BookOutline> secondaryTocItems = new ArrayList<>();

    /**
     * Filled together with spineItemsById by parseSpineItems and addSpineItem; the map only gets
     * entries whose JSON has a non-empty "spineId".
     */
    public ArrayList<Annotation> spineItems = new ArrayList<>();
    private SearchResults enrichment;
    /**
     * Maps a TOC title to its JSON object, for top-level entries and their "topics" alike; filled
     * by parseTocIndex.
     */
    private transient ArrayMap tocIndex = new ArrayMap();
    /**
     * Maps a spine id to its page-number strings in the order they appear in the page data; filled
     * by parsePageNumbers.
     */
    public HashMap<String,ArrayList<String>> pageNumbersBySpine = new HashMap<>();
    private String defaultVersion = "1.0.0";
    private String type = "";
    /**
     * Null means the key was absent; toJsonString writes "requireCustomSelection" only when this
     * is non-null.
     */
    private Boolean requireCustomSelection = null;
    private transient JSONArray chaptersAssessmentMapping = new JSONArray();
    public HashMap<String, Annotation> spineItemsById = new HashMap();
    ArrayList<String> pendingIds = new ArrayList();
    /**
     * Copied from "bookType"; the value "dual-layout" makes isDualLayout true, and toJsonString
     * writes it only when non-empty.
     */
    private String bookType;

    /**
     * Created on first use so parseEnrichments can always hand it the ordered list of enrichment
     * types.
     */
    public SearchResults getEnrichment() {
        if(this.enrichment == null){
            this.enrichment = new SearchResults();
        }
        return this.enrichment;
    }

    /**
     * Adds the group to matchingItems at most once, on the first owner whose "id" equals
     * Settings2.currentUserId. An owner entry that is not an object or has no "id" is logged and
     * the scan goes on. matchingItems must already exist; parseGroups creates it before calling
     * this.
     */
    private void addMatchingItem(Group group) {
        JSONArray owners = group.getOwners();
        for(int i=0;i<owners.length();i++){
            try {
                JSONObject owner = (JSONObject) owners.get(i);
                String id = owner.getString("id");
                if(id.equals(Settings2.currentUserId)){
                    this.matchingItems.add(group);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole list; an entry that is not a JSON object is logged and skipped, and the
     * same tpSubscriptionId is passed to every Subscription built.
     */
    private void parseSubscriptions(JSONArray subscriptionsUsed, String tpSubscriptionId) {
        this.subscriptionList = new ArrayList<>();
        JSONObject object = null;

        for(int i=0; i < subscriptionsUsed.length();i++){
            try{
                object = subscriptionsUsed.getJSONObject(i);

            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            Subscription item = new Subscription();
            item.fromJson(object, tpSubscriptionId);
            this.subscriptionList.add(item);
        }

    }

    public void setDirtyFlag(boolean dirtyFlag) {
        this.dirtyFlag = dirtyFlag;
    }

    public ArrayMap getTocIndex() {
        return tocIndex;
    }

    /**
     * Removes the first pending group with this id, lowers the invite count and returns true. With
     * flag set the group is first marked not pending and appended to items and itemsArray through
     * addItem. Example: count 2, removePendingItem("g1", true) leaves g1 in items and the count at
     * 1. A null or blank id, or no match, returns false with no change.
     */
    public boolean removePendingItem(String groupId, boolean flag) {
        if (this.pendingItems == null) {
            return false;
        } else if (groupId != null && groupId.trim().length() > 0) {
            int i = 0;

            while (i < this.pendingItems.size()) {
                Group item =  this.pendingItems.get(i);
                if (item.getId().equals(groupId)) {
                    if (flag) {
                        item.setStatusPending(false);
                        this.addItem(item);
                    }

                    this.pendingItems.remove(item);
                    --this.pendingInviteCount;
                    return true;
                }

                ++i;
            }
        }
        return false;
    }

    public String getOpcrUrl() {
        return opcrUrl;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public ArrayList<ContentItem> getImageEnrichments() {
        return imageEnrichments;
    }

    /**
     * Returns null, not false, when subscriptions were never parsed, and true on the first
     * subscription of type "portal" whose sample flag is set and whose status is "active". An
     * exception from one subscription, such as a null type, is logged and the scan moves on.
     */
    public Boolean hasActivePortal() {
        if(subscriptionList == null){
            return null;
        }

        Subscription item;
        for(int i=0;i<subscriptionList.size();i++){
            try {
                item = subscriptionList.get(i);
                if(item.getType().equals("portal") && item.getSample() && item.getStatus().equals("active") ){
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setUpdateRequiredType(int updateRequiredType) {
        this.updateRequiredType = updateRequiredType;
    }

    /**
     * Collects getId of each Group in itemsArray in array order, so the private and public groups
     * are included.
     */
    public JSONArray getItemsIdArray() {
        JSONArray itemsIdArray = new JSONArray();
        Group item = null;

        for(int i=0;i<itemsArray.length();i++){
            try {
                item = (Group) itemsArray.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String id = item.getId();
            itemsIdArray.put(id);
        }
        return itemsIdArray;
    }

    public String getType() {
        return type;
    }

    /**
     * Only searches items, so it returns false for a private or public group even though
     * itemsArray holds those. On a match the group leaves items, and every itemsArray entry with
     * the same id is dropped.
     */
    public boolean removeItem(String groupId) {
        if (groupId != null && groupId.trim().length() > 0) {
            int i = 0;

            while (i < this.items.size()) {
                Group group = this.items.get(i);
                if (group.getId().equals(groupId)) {
                    this.items.remove(group);
                    this.removeItemFromArray(group);
                    return true;
                }

                ++i;
            }
        }
        return false;
    }

    /**
     * Builds a new array instead of removing in place, keeping every entry whose id differs from
     * the given group's id.
     */
    private void removeItemFromArray(Group removeItem) {
        JSONArray items = new JSONArray();

        for(int i=0;i< itemsArray.length();i++){
            Group item = (Group) itemsArray.opt(i);
            if(!item.getId().equals(removeItem.getId())){
                items.put(item);
            }
        }
        itemsArray = items;
    }

    public ArrayList<Group> getItems() {
        return items;
    }

    public JSONArray getPageRefs() {
        return pageRefsArray;
    }

    public void setSearchDbStatus(int i) {
        searchDbStatus = i;
    }

    /**
     * Turns each Group in itemsArray into its JSON object, in array order.
     */
    public ArrayList<JSONObject> getItemsJsonList(){
        JSONArray groupsArray = itemsArray;
        ArrayList<JSONObject> jsonList = new ArrayList<>();
        Group group = null;

        for(int i=0;i<groupsArray.length();i++){
            try {
                group = (Group) groupsArray.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonList.add(group.toJson());
        }
        return jsonList;
    }

    public int getDetailPopulated() {
        return detailPopulated;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * Empties both spine collections first, so text that is not a JSON array leaves them empty. A
     * single bad entry is logged and skipped while the others are still added.
     */
    public void parseSpineItems(String data) {
        spineItems.clear();
        spineItemsById.clear();

        try {
            JSONArray jsonArray = new JSONArray(data);
            for(Integer i = 0; i < jsonArray.length(); i = i + 1){
                try{
                    Annotation spineItem = new Annotation();
                    JSONObject json = jsonArray.getJSONObject(i);
                    spineItem.fromJson(json);
                    spineItems.add(spineItem);
                    String spineId = json.optString("spineId", "");
                    if (!spineId.equals("")) spineItemsById.put(spineId, spineItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public JSONArray getItemsArray() {
        return itemsArray;
    }


    public boolean isDualLayout(){
        return bookType != null && bookType.equals("dual-layout");
    }

    public void setHighlightsArray(JSONArray highlightsArray) {
        this.highlightsArray = highlightsArray;
    }

    public ArrayList<Annotation> getSpineItems() {
        return spineItems;
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    public boolean isEnrichmentSecured() {
        return enrichmentSecured;
    }

    /**
     * All or nothing: returns null as soon as one subscription cannot be shared, otherwise every
     * subscription's JSON. Example: three subscriptions with the middle one not shareable gives
     * null here, while getActiveSubscriptions gives the other two.
     */
    public JSONArray getSubscriptionArray(boolean isDownload,boolean changeFeedUrl) {
        ArrayList<Subscription> subscriptions = this.subscriptionList;
        JSONArray subscriptionArray = new JSONArray();
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if(!subscription.canShareToServer()){
                    return null;
                }
                subscriptionArray.put(subscription.toJson(isDownload, changeFeedUrl));
            }
        }
        return subscriptionArray;
    }

    /**
     * Filters instead: keeps only the subscriptions that can be shared and skips the rest.
     */
    public JSONArray getActiveSubscriptions(boolean isDownload,boolean changeFeedUrl) {
        ArrayList<Subscription> subscriptions = this.subscriptionList;
        JSONArray subscriptionArray = new JSONArray();
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if(subscription.canShareToServer()){
                    subscriptionArray.put(subscription.toJson(isDownload, changeFeedUrl));
                }
            }
        }
        return subscriptionArray;
    }


    /**
     * Builds the book JSON for the reader with contentUrl as the base: "cover" is contentUrl
     * followed by coverUrl, "src_url" is contentUrl while "web_src_url" keeps srcUrl. Any
     * exception stops further keys being added, and the object built so far is still returned as
     * text.
     */
    public String toJsonString(String contentUrl, boolean isDownload) {
        JSONObject bookJson = new JSONObject();
        JSONObject config = new JSONObject();
        try {
            bookJson.put("id", this.bookId);
            bookJson.put("title", this.title);
            bookJson.put("cover", contentUrl + coverUrl);
            bookJson.put("isbn", this.isbn);
            bookJson.put("author", this.author);
            bookJson.put("expiry", this.expiry);
            bookJson.put("publisher", this.publisher);
            bookJson.put("copyright", this.copyright);
            bookJson.put("description", this.description);
            bookJson.put("src_url", contentUrl);
            bookJson.put("web_src_url", srcUrl);
            bookJson.put("package_doc_path", packageDocPath);
            if(packageDocPathFxl != null && packageDocPathFxl.length()>0){
                bookJson.put("package_doc_path_fxl", packageDocPathFxl);
            }
            bookJson.put("download_url", downloadUrl);
            bookJson.put("encryptionKey",encryptionKey);

            // A layoutJson that does not parse is ignored, and the empty config object created
            // above is written instead. A "type" of "reflowlayout", in any case, is written as
            // "reflow".
            try {
                config = new JSONObject(this.layoutJson);
                if(config.has("type")){
                    String layoutType = config.getString("type");
                    if(layoutType.equalsIgnoreCase("reflowlayout")){
                        config.put("type","reflow");
                    }
                }
            } catch (JSONException e) {
            }

            bookJson.put(AppConstants.configKey,config);
            if(this.requireCustomSelection != null) {
                bookJson.put("requireCustomSelection", requireCustomSelection);
            }

            if(isDownload){
                bookJson.put("opcr_url",contentUrl+"/");
            }else{
                bookJson.put("opcr_url",this.opcrUrl);
            }

            bookJson.put("searchDBDownloadStatus",this.searchDbStatus);

            // Writes each Group held in itemsArray, private and public included, as its JSON
            // object under "groups".
            JSONArray jsonItemsArray = new JSONArray();
            if(this.itemsArray.length() > 0){
                for(int i=0;i<this.itemsArray.length();i++){
                    jsonItemsArray.put(((Group) itemsArray.get(i)).toJson());
                }
            }

            SerializableJsonArray ja = new SerializableJsonArray(jsonItemsArray);
            bookJson.put("groups",ja.getJsonArray());
            bookJson.put("downloadStatus",downloadStatus);
            bookJson.put("bookReadStatus",readStatus);
            bookJson.put("bookStatus",bookStatus);
            bookJson.put("version",this.version);
            bookJson.put("oldVersion",this.oldVersion);
            bookJson.put("subscriptions",getSubscriptionsJson());
            bookJson.put("glossaryDefined",this.glossaryDefined);
            bookJson.put("pendingInvites",this.pendingInviteCount);
            bookJson.put("isSearchDBEncrypted",this.searchDbEncrypted);
            bookJson.put("isPublished",this.published);
            bookJson.put("groupSuppression",this.groupSuppression);
            bookJson.put("ttsEnabled",this.ttsEnabled);
            bookJson.put("chaptersAssessmentMapping", this.chaptersAssessmentMapping);
            if(bookType != null && bookType.length()>0){
                bookJson.put("bookType",this.bookType);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns the text form through the instrumentation wrapper instead of calling toString
        // directly.
        return JSONObjectInstrumentation.toString(bookJson);



    }

    public Boolean isPublished() {
        return  this.published;
    }

    public boolean isGroupSuppression() {
        return  this.groupSuppression;
    }

    public String getIsbn() {
        return isbn;
    }

    /**
     * Searches bookmarks, not enrichmentItems, for the first entry whose id equals the given type
     * ignoring case; null when none matches.
     */
    public ContentItem findEnrichmentType(String type) {
        ArrayList<AssetItem> list = bookmarks;
        int jsonLength = list.size();
        for (int i = 0; i < jsonLength; i++) {
            AssetItem item = list.get(i);
            if (item.getId().equalsIgnoreCase(type)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first entry in enrichmentItems whose id equals the argument ignoring case, or
     * null.
     */
    public ContentItem findEnrichment(String id) {
        int size = enrichmentItems.size();
        for (int i = 0; i < size; i++) {
            ContentItem item = enrichmentItems.get(i);
            if (item.getId().equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }

    public Boolean getRequireCustomSelection() {
        return requireCustomSelection;
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    public void setLayoutJson(String layoutJson) {
        this.layoutJson = layoutJson;
    }

    /**
     * Reports the flag set through setDirtyFlag.
     */
    public boolean isPendingSync() {
        return dirtyFlag;
    }

    public boolean isSynced() {
        return synced;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public int getSaveSyncPopulated() {
        return saveSyncPopulated;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSearchDbEncrypted() {
        return searchDbEncrypted;
    }

    public ArrayList<AssetItem> getBookmarks() {
        return bookmarks;
    }

    /**
     * Null until parseGroups has run in non-pending mode.
     */
    public ArrayList<Group> getTeacherItems() {
        return this.matchingItems;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public String getPackageDocPath() {
        return packageDocPath;
    }

    public boolean isAppearanceUpdated() {
        return appearanceUpdated;
    }

    public String getPackageDocPathFxl() {
        return packageDocPathFxl;
    }

    public boolean isGlossaryDefined() {
        return glossaryDefined;
    }

    public HashMap<String,ArrayList<String>> getPageNumbersBySpine() {
        return pageNumbersBySpine;
    }

    /**
     * Creates either collection on first use and appends to both without checking for a group
     * already present.
     */
    public void addItem(Group group) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        if(this.itemsArray == null){
            this.itemsArray = new JSONArray();
        }

        this.items.add(group);
        this.itemsArray.put(group);
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns the role string of the current user's data, found through the service locator, and
     * clears the book role on the library model as a side effect. Any failure, such as a model not
     * being registered, yields null.
     */
    private String fetchSessionToken(){
        String finalSession = null;
        try {
            Facade facade = ServiceLocator.getInstance();
            UserProxy uMod = (UserProxy) facade.getModelStrict("USER_PROXY");
            BookshelfPresenter libMod = (BookshelfPresenter) facade.getModelStrict("LIBRARY_PROXY");
            libMod.setRoleForBook(null);
            finalSession = uMod.getUserData().getRole();
        } catch (Exception e) {

        }
        return finalSession;
    }

    /**
     * Rebuilds the three enrichment lists from the array: every item goes to the image or other
     * list by type, while enrichmentItems gets only the items passing the access checks below. It
     * then orders the collected types, stores them on the search results and notifies
     * "enrichmentDataPopulated". A JSON error stops the loop, but the partial lists are still
     * published.
     */
    public void parseEnrichments(JSONArray enrichmentArray, String bookId,boolean is_app) {
        ArrayList<String> tempArray = new ArrayList();
        String session = this.fetchSessionToken();
        enrichmentItems.clear();
        imageEnrichments.clear();
        otherEnrichments.clear();
        try {
            SerializableJsonArray ja = new SerializableJsonArray(enrichmentArray);
            JSONArray array = ja.getJsonArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                ContentItem enrichment = new ContentItem();
                enrichment.populate(object,is_app);
                enrichment.setBookId(bookId);
                enrichment.setIsbn(this.isbn);

                // getType must be non-null here; "image" is matched exactly and case-sensitively.
                if (enrichment.getType().equals("image")) {
                    imageEnrichments.add(enrichment);
                } else {
                    otherEnrichments.add(enrichment);
                }

                // Teacher-level items are left out for user type "1", and for user type "3" when
                // Settings2.currentRole is "1". Settings2.currentRole is only read for user
                // type "3".
                if (enrichment.getAccessLevel() != null && !enrichment.getAccessLevel().isEmpty() &&
                        enrichment.getAccessLevel().equalsIgnoreCase("teacher") &&
                        session != null &&
                        session.equalsIgnoreCase("1")) {
                    // teacher content stays hidden for this user type
                } else if (enrichment.getAccessLevel() != null && !enrichment.getAccessLevel().isEmpty() &&
                        enrichment.getAccessLevel().equalsIgnoreCase("teacher") &&
                        session != null &&
                        session.equalsIgnoreCase("3") && Settings2.currentRole.equals("1")
                ) {
                    // teacher content stays hidden for this user type in this course mode
                } else if (enrichment.getAccessLevel() != null && !enrichment.getAccessLevel().isEmpty() &&
                        enrichment.getAccessLevel().equalsIgnoreCase("teacher") &&
                        session != null &&
                        session.equalsIgnoreCase("3") && Settings2.currentRole.equals("2")
                ) {
                    // Both this branch and the else add the item, so teacher items are shown for
                    // user type "3" when Settings2.currentRole is "2", and any item that is not
                    // teacher-level is always kept.
                    enrichmentItems.add(enrichment);
                } else {
                    enrichmentItems.add(enrichment);
                }

                // Records each type once, taken from level-0 items only. Example: video(L0),
                // image(L1), image(L0), video(L0) gives [video, image], which moveTypesFirst turns
                // into [image, video].
                String type = enrichment.getType();
                if ((tempArray.contains(type) == false) && enrichment.getLevel() == 0 ) {
                    tempArray.add(type);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.moveTypesFirst(tempArray);
        this.getEnrichment().setGlossaryResults(tempArray);
        this.notifyChange("enrichmentDataPopulated", "");
    }

    /**
     * Replaces tocItems and notifies "tocDataPopulated" even when the text fails to parse, in
     * which case the list is left empty.
     */
    public void parseToc(String object) {
        this.tocItems.clear();
        ArrayList<BookOutline> list = this.parseItems(object);
        this.tocItems.addAll(list);
        this.notifyChange("tocDataPopulated", "");
    }

    /**
     * The clear runs on the old list before the reference is swapped, so anyone holding the
     * earlier getEnrichments result sees it emptied. imageEnrichments and otherEnrichments are not
     * touched.
     */
    public void setEnrichmentList(ArrayList<ContentItem> list) {
        this.enrichmentItems.clear();
        this.enrichmentItems = list;
        this.notifyChange("enrichmentDataPopulated", "");
    }

    /**
     * Observable only delivers while its changed flag is set, so setChanged must come before
     * notifyObservers; every registered observer gets the DataEvent as its argument.
     */
    public void notifyChange(String name, Object data) {
        DataEvent event = new DataEvent(name, data);
        setChanged();
        notifyObservers(event);
        clearChanged();
    }

    public int getReadStatus() {
        return readStatus;
    }

    public ArrayList<Group> getPendingItems() {
        return pendingItems;
    }

    /**
     * Same parsing as parseToc, but no observer is notified.
     */
    public void parseSecondaryToc(String object) {
        this.secondaryTocItems.clear();
        ArrayList<BookOutline> list = this.parseItems(object);
        this.secondaryTocItems.addAll(list);
    }

    public ArrayList<BookOutline> getTocItems() {
        return tocItems;
    }

    public ArrayList<BookOutline> getSecondaryTocItems() {
        return secondaryTocItems;
    }

    public String getRevokeMessage() {
        return revokeMessage;
    }

    public ArrayList<ContentItem> getOtherEnrichments() {
        return otherEnrichments;
    }

    /**
     * Keys each top-level entry and each entry in its "topics" array by "title"; a later entry
     * with the same title replaces an earlier one. A JSON error stops the scan, and the entries
     * already added stay.
     */
    public void parseTocIndex(String object) {
        this.tocIndex.clear();
        try {
            JSONArray parsed = new JSONArray(object);
            for(int i = 0; i< parsed.length(); i++){
                JSONObject tocItem = parsed.getJSONObject(i);
                String id = tocItem.getString("title");
                this.tocIndex.put(id, tocItem);
                if(tocItem.has("topics")){
                    JSONArray topics = tocItem.getJSONArray("topics");
                    for(int j = 0; j < topics.length(); j++){
                        JSONObject topicItem = topics.getJSONObject(j);
                        String topicId = topicItem.getString("title");
                        this.tocIndex.put(topicId, topicItem);
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns every item built before a JSON error, or an empty list if the text is not an array.
     */
    private ArrayList<BookOutline> parseItems(String object) {
        ArrayList<BookOutline> parsedTocItems = new ArrayList<>();

        try{
            JSONArray parsed = new JSONArray(object);
            for(int i=0; i<parsed.length(); i++){
                BookOutline item = new BookOutline();
                item.populate(parsed.getJSONObject(i));
                parsedTocItems.add(item);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return parsedTocItems;
    }

    /**
     * Groups page numbers by spine in array order; e.g. [{s1,"1"},{s1,"2"},{s2,"3"}] gives
     * {s1:["1","2"], s2:["3"]}. pageRefsArray keeps the whole parsed array even if a later entry
     * fails. Settings2.testMode ends true only when every entry was read, and false after any JSON
     * error.
     */
    public void parsePageNumbers(String data) {
        this.pageNumbersBySpine.clear();

        try {
            this.pageRefsArray = new JSONArray(data);
            for(int i = 0; i < this.pageRefsArray.length(); ++i) {
                String currentSpine = this.pageRefsArray.getJSONObject(i).getString("spineId");
                String currentPageRef = this.pageRefsArray.getJSONObject(i).getString("pageNumber");

                PageLocation pageRef = new PageLocation();
                pageRef.populate(this.pageRefsArray.getJSONObject(i));
                if(pageNumbersBySpine != null && pageNumbersBySpine.containsKey(currentSpine)){
                    this.pageNumbersBySpine.get(currentSpine).add(currentPageRef);
                } else {
                    ArrayList<String> pages = new ArrayList<String>();
                    pages.add(currentPageRef);
                    this.pageNumbersBySpine.put(currentSpine,pages);
                }
            }
            Settings2.testMode = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Settings2.testMode = false;
        }
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public int getSearchDbStatus() {
        return searchDbStatus;
    }

    public int getBookStatus() {
        return bookStatus;
    }

    public void setDetailPopulated(int detailPopulated) {
        this.detailPopulated = detailPopulated;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setSaveSyncPopulated(int saveSyncPopulated) {
        this.saveSyncPopulated = saveSyncPopulated;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setPageDirection(int pageDirection) {
        this.pageDirection = pageDirection;
    }

    public int getPageDirection() {
        return pageDirection;
    }

    public void setOldVersion(String oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setPrivateItem(Group privateItem){
        this.privateItem = privateItem;
    }

    public void setPublicItem(Group publicItem){
        this.publicItem = publicItem;
    }

    public int getSupportLevel() {
        return supportLevel;
    }

    public int getUpdateRequiredType() {
        return updateRequiredType;
    }

    public void setPendingInviteCount(int pendingInviteCount) {
        this.pendingInviteCount = pendingInviteCount;
    }

    public void setSettingsObject(JSONObject settingsObject) {
        this.settingsObject = settingsObject;
    }

    public String getTitle() {
        return title;
    }

    public int getPendingInviteCount() {
        return pendingInviteCount;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public long getLastSyncedTime() {
        return lastSyncedTime;
    }

    /**
     * Rebuilds glossaryTerms; a JSON error stops the loop and keeps the terms read so far.
     */
    public void parseGlossary(String data) {
        this.glossaryTerms.clear();
        try {
            JSONArray glossaryArray = new JSONArray(data);
            for(int i=0; i < glossaryArray.length(); i++){
                JSONObject glossTerm = glossaryArray.getJSONObject(i);
                ChapterEntry ct = new ChapterEntry();
                ct.populate(glossTerm);
                this.glossaryTerms.add(ct);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public ArrayList<ChapterEntry> getGlossaryTerms() {
        return glossaryTerms;
    }

    public JSONArray getChaptersAssessmentMapping() {
        return chaptersAssessmentMapping;
    }

    public String getDescription() {
        return description;
    }

    public String getSrcUrl() {
        return srcUrl;
    }

    /**
     * Linear search of the glossary for the first term whose id equals the word ignoring case;
     * null when none does.
     */
    public ChapterEntry findGlossaryTerm(String word) {
        ArrayList<ChapterEntry> glossTerms = this.glossaryTerms;

        for(int i = 0; i<glossTerms.size(); i++){
            ChapterEntry glossTerm = glossTerms.get(i);
            if(glossTerm.getId().equalsIgnoreCase(word)){
                return glossTerm;
            }
        }
        return null;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public Group getPrivateItem() {
        return privateItem;
    }

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptionList;
    }

    public void setLastSyncedTime(long lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
    }

    public void setNotesArray(JSONArray notesArray) {
        this.notesArray = notesArray;
    }

    public String getAttemptId() {
        return attemptId;
    }

    /**
     * Returns the first subscription whose type equals the argument exactly, or null when none
     * matches or subscriptions were never parsed.
     */
    public Subscription findSubscription(String type) {
        ArrayList<Subscription> subscriptions = this.subscriptionList;
        if(subscriptions == null){
            return null;
        }

        for(int i=0;i<subscriptions.size();i++){
            try {
                Subscription item = subscriptions.get(i);
                if(item.getType().equals(type)){
                    return  item;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return  null;
    }

    /**
     * Writes every subscription through toJsonWithTpSubscriptionId; an empty array when none were
     * parsed.
     */
    public JSONArray getSubscriptionsJson() {
        ArrayList<Subscription> subscriptions = this.subscriptionList;
        JSONArray subscriptionsArray = new JSONArray();
        if(subscriptions != null){
            for(int i=0;i<subscriptions.size();i++){
                Subscription subscription = subscriptions.get(i);
                subscriptionsArray.put(subscription.toJsonWithTpSubscriptionId());
            }
        }
        return subscriptionsArray;
    }

    public JSONArray getNotesArray() {
        return notesArray;
    }

    public void setFixedLayout(boolean fixedLayout) {
        this.fixedLayout = fixedLayout;
    }

    public String getPublisher() {

        return this.publisher;
    }

    /**
     * Stops at the first non-blank tpSubscriptionId. If none is non-blank, the last subscription's
     * value is returned as it is. Example: [null, " ", "tp9"] gives "tp9", [null, " "] gives " ",
     * and an empty list gives null.
     */
    public String getFirstSubscriptionId() {
        ArrayList<Subscription> subscriptions = this.subscriptionList;
        if(subscriptions == null){
            return null;
        }

        String tpSubscriptionId = null;
        for(int i=0;i<subscriptionList.size();i++){
            tpSubscriptionId = subscriptionList.get(i).getTpSubscriptionId();
            if(tpSubscriptionId != null && tpSubscriptionId.trim().length()>0){
                break;
            }
        }
        return  tpSubscriptionId;
    }

    public JSONArray getHighlightsArray() {
        return highlightsArray;
    }

    public String getBookId() {
        return bookId;
    }

    public Group getPublicItem() {
        return publicItem;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public JSONObject getSettingsObject() {
        return settingsObject;
    }

    public String getUserState() {
        return userState;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public ArrayList<ContentItem> getEnrichments() {
        return enrichmentItems;
    }

    /** Moves the known enrichment types to the front, in this fixed order. */
    private void moveTypesFirst(ArrayList<String> tempArray) {
        ArrayList<String> groupTypes = new ArrayList<>();
        groupTypes.add("image");
        groupTypes.add("gallery");
        groupTypes.add("video");
        groupTypes.add("audio");
        groupTypes.add("tip");
        groupTypes.add("file");
        groupTypes.add("html");
        groupTypes.add("other");

        int i = 0;
        for (String groupType : groupTypes) {
            if (tempArray.contains(groupType)) {
                tempArray.remove(groupType);
                tempArray.add(i, groupType);
                i++;
            }
        }
    }

    public void setAppearanceUpdated(boolean appearanceUpdated) {
        this.appearanceUpdated = appearanceUpdated;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setChaptersAssessmentMapping(JSONArray chaptersAssessmentMapping) {
        this.chaptersAssessmentMapping = chaptersAssessmentMapping;
    }

    /**
     * Sets fixedLayout from the layout "type": "fxl" or "fixedlayout" in any case gives true and
     * any other type false. A missing type or layoutJson that does not parse leaves the flag as it
     * was.
     */
    private void updateFixedLayout() {
        try {
            JSONObject config = new JSONObject(this.layoutJson);
            String layoutType = config.getString("type");
            if (layoutType.equalsIgnoreCase("fxl") || layoutType.equalsIgnoreCase("fixedlayout")) {
                setFixedLayout(true);
            } else {
                setFixedLayout(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the entries held directly in tocItems; spineItemId must be non-null because
     * equals is called on it.
     */
    public BookOutline findTocItem(String spineItemId) {
        ArrayList<BookOutline> list = this.tocItems;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            BookOutline item = list.get(i);
            if (spineItemId.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same owner test as addMatchingItem, used to set the flagged state on every parsed group.
     */
    private boolean hasMatchingId(Group group) {
        JSONArray owners = group.getOwners();
        for(int i=0;i<owners.length();i++){
            try {
                JSONObject owner = owners.getJSONObject(i);
                String id = owner.getString("id");
                if(id.equals(Settings2.currentUserId)){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs in two modes. Normal mode resets items, itemsArray and matchingItems; pending mode
     * resets only the pending list and invite count. Private and public groups go to privateItem
     * and publicItem in both modes. Returns the group array text, with any "hasStatusPending" keys
     * added, or "" on a JSON error, which keeps the groups added before it.
     */
    public String parseGroups(String data, boolean pendingGroups) {
        JSONArray array = null;
        if(!pendingGroups){
                 this.itemsArray = new JSONArray();
                 this.items = new ArrayList<>();
                 this.matchingItems = new ArrayList<>();

        } else {
            this.pendingInviteCount = 0;
            this.pendingItems = new ArrayList<>();
            }

        try {

            array = new JSONArray(data);
            SerializableJsonArray ja = new SerializableJsonArray(array);
            JSONArray groupsArray = ja.getJsonArray();
            for(int j = 0; j < groupsArray.length(); j++){
                JSONObject groupObject = groupsArray.getJSONObject(j);
                // Marks every group from a pending list before Group.fromJson reads it.
                if(pendingGroups){
                    groupObject.put("hasStatusPending",true);
                }
                Group group = new Group();
                group.fromJson(groupObject);
                boolean flagged =this.hasMatchingId(group);
                group.setFlagged(flagged);
                String groupType = group.getGroupType();
                // itemsArray takes every non-pending group, private and public included, while
                // items below takes only the other types.
                if(!pendingGroups && !group.isStatusPending()) {
                    itemsArray.put(group);
                }

                // getGroupType must be non-null; the type match is exact and case-sensitive.
                if(groupType.equals("private")){
                    this.setPrivateItem(group);
                } else  if(groupType.equals("public")){
                    this.setPublicItem(group);
                } else {
                    if(pendingGroups){
                            this.pendingInviteCount++;
                            this.pendingItems.add(group);
                    } else if(!group.isStatusPending()) {
                       this.items.add(group);
                       this.addMatchingItem(group);
                    }

                }
            }

            return JSONArrayInstrumentation.toString(groupsArray);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Lists itemsArray's groups first, then the pending groups, all as JSON objects.
     */
    public JSONArray getAllItemsJson() {
        JSONArray allItems = new JSONArray();
        for(int i = 0; i < itemsArray.length(); i++){
            allItems.put(((Group) itemsArray.opt(i)).toJson());
        }
        if(pendingItems != null){
            for(int i = 0; i < pendingItems.size(); i++){
                allItems.put(pendingItems.get(i).toJson());
            }
        }
        return allItems;
    }

    /**
     * Only "id" is required: if it is missing, getString throws and no other key is read. Every
     * other key overwrites its field only when present, so repeated calls merge onto earlier
     * state. A key with the wrong type aborts all keys after it, except "bookStatus", which has
     * its own catch.
     */
    public void fromJson(JSONObject json, boolean enrichmentSecured) {
        try {
            this.bookId = json.getString("id");
            if(json.has("title")){
                this.title = json.getString("title");
            }
            if(json.has("cover") && this.coverUrl.equals("")){
                this.coverUrl = json.getString("cover");
            }
            if(json.has("isbn")){
                this.isbn = json.getString("isbn");
            }
            if(json.has("author")){
                this.author = json.getString("author");
            }
            if(json.has("expiry")){
                this.expiry = json.getString("expiry");
            }
            if(json.has("publisher")){
                this.publisher = json.getString("publisher");
            }
            if(json.has("copyright")){
                this.copyright = json.getString("copyright");
            }
            if(json.has(AppConstants.supportLevelKey)){
                this.supportLevel = json.getInt(AppConstants.supportLevelKey);
            }
            if(json.has("description")){
                this.description = json.getString("description");
            }
            if(json.has("src_url")){
                this.srcUrl = json.getString("src_url");
            }
            if(json.has("requireCustomSelection")){
                this.requireCustomSelection = json.getBoolean("requireCustomSelection");
            }
            // document paths are stored with a leading slash
            if(json.has("package_doc_path")){
                String path = json.getString("package_doc_path");
                // Example: "OEBPS/content.opf" is stored as "/OEBPS/content.opf"; a path already
                // starting with "/" is kept.
                this.packageDocPath = path.indexOf("/") != 0 ? "/" + path : path;
            }
            if(json.has("package_doc_path_fxl")){
                String path = json.getString("package_doc_path_fxl");
                this.packageDocPathFxl = path.indexOf("/") != 0 ? "/" + path : path;
            }
            if(json.has("download_url")){
                this.downloadUrl = json.getString("download_url");
            }
            Log.d("JSLog", "value ---  " + json.isNull("encryptionKey"));
            // A JSON null encryptionKey keeps whatever key was stored before.
            if(json.has("encryptionKey") && !json.isNull("encryptionKey")){
                this.encryptionKey = json.getString("encryptionKey");
            }
            if(json.has(AppConstants.configKey)){
                this.layoutJson = json.getString(AppConstants.configKey);
                // Runs right after layoutJson is set so fixedLayout follows the new layout type.
                updateFixedLayout();
            }
            if(json.has(AppConstants.lastReadLocationKey)){
                this.lastReadLocation = json.getString(AppConstants.lastReadLocationKey);
            }
            if(json.has("opcr_url")){
                this.opcrUrl = json.getString("opcr_url");
            }
            if(json.has("groups")){
                // getString also returns an array value as its JSON text; an empty string leaves
                // the current groups untouched instead of clearing them.
                String groups = json.getString("groups");
                if(!groups.equals("")){
                    parseGroups(groups, false);
                }
            }
            if(json.has("downloadStatus")){
                this.downloadStatus = json.getInt("downloadStatus");
            }
            if(json.has("searchDBDownloadStatus")){
                this.searchDbStatus = json.getInt("searchDBDownloadStatus");
            }
            if(json.has("bookReadStatus")){
                this.readStatus = json.getInt("bookReadStatus");
            }
            if(json.has("lastSyncTime")){
                this.lastSyncTime = json.getString("lastSyncTime");
            }
            if(json.has("isBookDetailPopulated")){
                this.detailPopulated = json.getInt("isBookDetailPopulated");
            }
            if(json.has("isSaveSyncPopulated")){
                this.saveSyncPopulated = json.getInt("isSaveSyncPopulated");
            }
            // Present but empty gives defaultVersion ("1.0.0"); an absent key keeps the current
            // version.
            if(json.has("version") && !json.getString("version").equals("")){
                this.version = json.getString("version");
            } else if(json.has("version")){
                this.version = defaultVersion;
            }
            if(json.has("oldVersion")){
                this.oldVersion = json.getString("oldVersion");
            }
            if(json.has("updateRequiredOnType")){
                this.updateRequiredType = json.getInt("updateRequiredOnType");
            }
            if(json.has("subscriptions")){
                parseSubscriptions(json.getJSONArray("subscriptions"),
                        json.has("tpSubscriptionId") ? json.getString("tpSubscriptionId") : null);
            }
            if(json.has("revokeMessage")){
                this.revokeMessage = json.getString("revokeMessage");
            }
            if(json.has("glossaryDefined")){
                this.glossaryDefined = json.getBoolean("glossaryDefined");
            }
            if(json.has("bookStatus")){
                try {
                    this.bookStatus = json.getInt("bookStatus");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(json.has("pendingInvites")){
                this.pendingInviteCount = json.getInt("pendingInvites");
            }
            if(json.has("isSearchDBEncrypted")){
                this.searchDbEncrypted = json.getBoolean("isSearchDBEncrypted");
            }
            // The argument is only the fallback for when the JSON carries no
            // "isEnrichmentSecured".
            if(json.has("isEnrichmentSecured")){
                this.enrichmentSecured = json.getBoolean("isEnrichmentSecured");
            } else {
                this.enrichmentSecured = enrichmentSecured;
            }
            if(json.has("groupSuppression")){
                this.groupSuppression = json.getBoolean("groupSuppression");
            }
            if(json.has("ttsEnabled")){
                this.ttsEnabled = json.getBoolean("ttsEnabled");
            }
            if(json.has("settings")){
                this.settingsObject = json.getJSONObject("settings");
            }
            if(json.has("isPublished")){
                this.published = json.getBoolean("isPublished");
            }
            if(json.has("type")){
                this.type = json.getString("type");
            }
            if(json.has(AppConstants.groupIdKey)){
                this.groupId = json.getString(AppConstants.groupIdKey);
            }
            if(json.has("chaptersAssessmentMapping")){
                this.chaptersAssessmentMapping = json.getJSONArray("chaptersAssessmentMapping");
            }
            // "userState" must hold both "state" and "attemptId"; "updateEnrichmentForAppearance"
            // is read only when "userState" is present.
            if(json.has("userState")){
                this.userState = json.getJSONObject("userState").getString("state");
                this.attemptId = json.getJSONObject("userState").getString("attemptId");
                if(json.has("updateEnrichmentForAppearance")){
                    this.appearanceUpdated = json.getBoolean("updateEnrichmentForAppearance");
                }
            }
            if(json.has("bookType")){
                this.bookType = json.getString("bookType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    /**
     * Matches on getId with a linear scan, not on the spineId key used by spineItemsById.
     */
    private Annotation findSpineItem(String spineItemId) {
        ArrayList<Annotation> spineItems = this.getSpineItems();
        if (spineItems != null) {
            for (int i = 0; i < spineItems.size(); i++) {
                Annotation annotation = spineItems.get(i);
                if (annotation.getId().equals(spineItemId)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * Serialises the spine items in list order, passing toRemote to each one's toJson.
     */
    public JSONArray toSpineJson(Boolean toRemote) {
        JSONArray spineArray = new JSONArray();
        for(int i = 0; i < this.spineItems.size(); i++){
            Annotation spineItem = this.spineItems.get(i);
            spineArray.put(spineItem.toJson(toRemote));
        }
        return spineArray;
    }

    /**
     * Adds the spine item only when no item with the same "id" exists and returns true; a
     * duplicate id or text that is not valid JSON returns false and changes nothing.
     */
    public boolean addSpineItem(String body) {
        try {
            JSONObject json = new JSONObject(body);

            String spineItemId = json.getString("id");
            if (findSpineItem(spineItemId) == null) {
                Annotation spineItem = new Annotation();
                spineItem.fromJson(json);
                this.spineItems.add(spineItem);
                String spineId = json.optString("spineId", "");
                if (!spineId.equals("")) spineItemsById.put(spineId, spineItem);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Spines changed and deleted by the book's pending update (from its update check); the
     * bookshelf keeps them until the update's sync has been applied, then clears them.
     */
    private transient JSONArray changedSpines;
    private transient JSONArray deletedSpines;
    /** The last-read position data (JSON text with "timestamp") saved by the reader. */
    private String lastReadLocation;
    /** When true only the plain TOC (TOCData.json) is read, not the range TOC. */
    private boolean tocRangeDisabled;
    /** Whether the book's annotations take part in sync. */
    private Boolean syncEnabled;

    public JSONArray getChangedSpines() {
        return changedSpines;
    }

    public void setChangedSpines(JSONArray changedSpines) {
        this.changedSpines = changedSpines;
    }

    public JSONArray getDeletedSpines() {
        return deletedSpines;
    }

    public void setDeletedSpines(JSONArray deletedSpines) {
        this.deletedSpines = deletedSpines;
    }

    public void setLastReadLocation(String lastReadLocation) {
        this.lastReadLocation = lastReadLocation;
    }

    /**
     * Returns the stored lastReadLocation text.
     */
    public String getTimestampData() {
        return lastReadLocation;
    }

    public boolean isTocRangeDisabled() {
        return tocRangeDisabled;
    }

    public void setSyncEnabled(Boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }
}
