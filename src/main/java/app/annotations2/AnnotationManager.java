/*
 * Holds the open book's annotations in memory and keeps them in step with the local database, the
 * upload and download tables and the feed list. Local edits come in through addAnnotation,
 * updateAnnotation and removeAnnotation. Cloud pushes come in through syncAnnotations and
 * deleteAnnotations, which set bulkMode for their whole run so that every write path tags rows as
 * clean cloud data instead of dirty local data. Loading is asynchronous: loadLocalAnnotations
 * registers this object with the database, and update() turns each database event into the
 * in-memory lists, the pending-deletion ids and the download statuses. Other presenters learn of
 * changes through sendNotification.
 */
package app.annotations2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.download.proxy.DownloadManagerProxy;

import events.DataEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.annotation.AnnotationFeedPresenter;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.data.UserProxy;
import app.model.AnnotationModel;
import app.core.BasePresenter;
import app.core.ServiceLocator;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.upload.AnnotationUploader;
import app.util2.StorageLocations;
import app.webservice.WebServiceClient;
import app.book.Book;
import app.book.Group;

import config.ServerConfig;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the running list of annotations of the open book and keeps it in step with the database.
 */
@Instrumented
public class AnnotationManager extends BasePresenter implements Observer {
    /**
     * Every annotation model of the book. This includes entries from earlier sessions that were
     * deleted locally: they stay here, flagged deleted, while their ids wait in deletedIds.
     */
    private ArrayList<Highlight> annotations = new ArrayList<>();
    /**
     * Subset shown in the feeds. Within this class it changes only through updateFeedMembership
     * and removeAnnotation, and it is cleared when loadAnnotations starts.
     */
    private ArrayList<Highlight> feedAnnotations = new ArrayList<>();
    private AnnotationFeedPresenter feedsProxy;
    private BookDatabaseHelper database;
    private ServiceLocator proxyRegistry;
    /**
     * Scratch slot that createAnnotation fills with the model it is building; each creation
     * overwrites it.
     */
    private Highlight currentAnnotation;
    private StorageLocations preferences;
    private BookshelfPresenter libraryProxy;
    /**
     * Ids of live annotations. Ids are added in createAnnotation and dropped on every deletion
     * path, even when the model itself stays flagged deleted, so getAnnotationIdsJson reports only
     * live ones.
     */
    ArrayList<String> annotationIds = new ArrayList<>();
    /**
     * True only while syncAnnotations or deleteAnnotations runs. While it is set, writes are
     * tagged clean (status 3, downloadStatus 0, not dirty) and removals are final instead of
     * queued.
     */
    private Boolean bulkMode = false;
    private UserProxy userProxy;
    /**
     * User id of the signed-in user, taken in initialize; addAnnotation gives it to entries that
     * arrive without an owner.
     */
    private String owner;
    /**
     * Ids deleted locally but not yet removed from the database. The database's list replaces it
     * on load, and it is emptied after deleteAnnotations flushes it.
     */
    private ArrayList<String> deletedIds = new ArrayList<>();
    private DownloadManagerProxy downloadProxy;
    private Activity activity;
    /**
     * Chapters of the current book, set in initialize. findTocTitles reads it, so it must be set
     * before any annotation is created or updated.
     */
    ArrayList<BookOutline> tableOfContents;
    private AnnotationModel feedsData;
    Book book;

    public AnnotationManager(String bookId) {
        super(bookId);
    }

    /**
     * Sets the book id.
     *
     * @param bId
     */
    @Override
    public void setFacadeName(String bId) {
        bookId = bId;
    }

    /**
     * Applies fetched download statuses to the matching annotations and their files.
     *
     * @param files
     */
    private void updateDownloadStatuses(ArrayList<JSONObject> files) {
        JSONObject currentFile;
        for (int i = 0; i < files.size(); i++) {
            currentFile = files.get(i);
            try {
                String annotationId = (String) currentFile.get("annotationId");
                String fileId = (String) currentFile.get("fileId");
                int status = currentFile.getInt("status");
                // Rows for annotations that are not in memory are skipped, which is why the
                // statuses are requested only after loadAnnotations has filled the list.
                Highlight a = findAnnotationById(annotationId);
                if (a == null) continue;
                String type = a.getType();
                fileId = (String) currentFile.get("fileId");
                status = currentFile.getInt("status");
                // A file annotation keeps one status per attached file, matched by fileId; an
                // unknown fileId is ignored. Any other type is handled as an audio annotation with
                // a single status.
                if (type.equals("file")) {
                    FileAnnotation file = (FileAnnotation) a;
                    AttachedFile af = file.findFileById(fileId);
                    if (af != null) af.setDownloadStatus(status);
                } else {
                    AudioDownload audio = (AudioDownload) a;
                    audio.setDownloadStatus(status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a JSONArray of annotations (as JSONObjects) to our local copy of annotations
     *
     * @param data
     */
    private void loadAnnotations(JSONArray data) {
        // Only the feed list is reset here; each created annotation re-enters it through
        // updateFeedMembership.
        if(!feedAnnotations.isEmpty()) feedAnnotations.clear();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = null;
                try {
                    entry = (JSONObject) data.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // notifyFeeds is false because a bulk load is announced once, through
                // ANNOTATIONS_FETCHED in update().
                createAnnotation(entry, false);
            }
        }
    }

    /**
     * Syncs the files of a file annotation with the upload and download tables
     *
     * @param json
     */
    private void syncFiles(String json) {
        try {
            JSONObject file = new JSONObject(json);
            String annotationId = file.getString("id");
            // The book id comes from Settings2.currentBookId, whereas addFileDownloads takes it from
            // the JSON.
            String bookId = Settings2.currentBookId;
            // The model is looked up once, before the loop, so each incoming file can be checked
            // against the files the model already holds.
            FileAnnotation entry = ((FileAnnotation) findAnnotationById(annotationId));
            JSONArray fileArray = file.getJSONArray("files");
            int len = fileArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject currentFile = fileArray.getJSONObject(i);
                // Each file object is reshaped into a table row: its own id moves to fileId and id
                // becomes the annotation's id. For example {id:"f7"} under annotation "a1" becomes
                // {fileId:"f7", id:"a1", bookId:…}.
                String fileId = currentFile.getString("id");
                currentFile.put("fileId", fileId);
                currentFile.put("id", annotationId);
                currentFile.put("bookId", bookId);
                AttachedFile f = entry.findFileById(fileId);
                // A file the model does not have yet gets new upload and download rows, flagged
                // the same way addFileDownloads flags them. A known file only has its download row
                // saved, with the status the model already holds, so its download state carries
                // over.
                if (f == null) {
                    if (bulkMode) {
                        currentFile.put("status", 3);
                        currentFile.put("isDirty", false);
                        currentFile.put("downloadStatus", 0);
                    } else {
                        String fileExt = getFileExtension(currentFile.getString("name"));
                        // The stored name is the file id plus the extension. For example, id "f7"
                        // with name "notes.pdf" gives "f7.pdf".
                        currentFile.put("downloadUrl", fileId + fileExt);
                        currentFile.put("status", 0);
                        currentFile.put("isDirty", true);
                        currentFile.put("downloadStatus", 3);

                    }
                    database.insertAnnotationUpload(currentFile);
                    database.insertAnnotationDownload(currentFile);
                } else {
                    if (bulkMode) {
                        file.put("downloadStatus", 0);
                    } else {
                        file.put("downloadStatus", 3);
                    }
                    currentFile.put("downloadStatus", f.getDownloadStatus());
                    database.saveAnnotationDownload(currentFile);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void uploadAnnotations() {
        // Hands the current book id and the book's version to the upload presenter from the
        // service locator. syncAnnotations calls this after its transaction is closed.
        AnnotationUploader uploader = (AnnotationUploader) proxyRegistry.getModelStrict("UPLOAD_PROXY");
        uploader.startUpload(Settings2.currentBookId, book.getVersion());
    }

    /**
     * Prefixes voice download urls that have no http scheme with "https:"
     *
     * @param cloudData
     */
    private void fixDownloadUrl(JSONObject cloudData) {
        if (cloudData != null) {
            try {
                // A missing downloadUrl reads as "", which for a voice entry becomes "https:".
                String modelUrl = cloudData.optString("downloadUrl");
                String type = cloudData.getString("type");
                if (type.equals("voice")) {
                    String cloudUrl = !modelUrl.contains("http") ? "https:" + modelUrl : modelUrl;
                    cloudData.put("downloadUrl", cloudUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces an existing model with a newer version
     *
     * @param entry
     * @param isDirty    True if data was generated by local user; False if sync'd from cloud
     * @param isNewEntry in-session flag to store; not stored when null
     */
    private void copyUpdatedDataToModel(JSONObject entry, Boolean isDirty, Boolean isNewEntry) {
        String id = "";
        try {
            id = entry.getString("id");
            // The flags are written into the entry before fromJson, so the model takes the same
            // isDirty and inSession values that the database row received.
            entry.put("isDirty", isDirty);
            if (isNewEntry != null) entry.put("inSession", isNewEntry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Highlight a = findAnnotationById(id);
        Log.d("reader", "copyUpdatedDataToModel:" + JSONObjectInstrumentation.toString(entry));
        a.fromJson(entry);
        // Titles and the owner's name are derived from fields that fromJson just replaced, so they
        // are computed again.
        applyBookInfo(a);
        sendNotification("UPDATE_FEEDS_ANNOTATION_LIST", a);
        sendNotification("groupsUpdated", a);
        // A changed range can move the annotation into or out of the feed list.
        updateFeedMembership(a);
    }

    /**
     * Deletes the pending deletions from the database.
     */
    private void flushDeletedIds() {
        // Runs inside deleteAnnotations' open transaction, with bulkMode still true.
        for (int i = 0; i < deletedIds.size(); i++) {
            database.deleteAnnotation(deletedIds.get(i), bulkMode);
        }
    }

    private AnnotationModel lookupFeeds() {
        // Caches both the feeds presenter and its model in fields. It returns the model, or null
        // when the locator yields no feeds presenter.
        feedsProxy = (AnnotationFeedPresenter) proxyRegistry.getModelStrict("FEEDS_PROXY");
        return feedsProxy != null ? feedsData = feedsProxy.getAnnotationModel() : null;
    }

    /**
     * Gets the file extension/suffix, for storage purposes
     *
     * @param fileName
     * @return
     */
    private String getFileExtension(String fileName) {
        // Takes the text after the last dot, with a dot in front. For example "report.final.pdf"
        // gives ".pdf". A name with no dot yields the whole name with a dot in front.
        String[] parts = fileName.split("\\.");
        String ext = parts[parts.length - 1];
        return ext != null ? "." + ext : "";
    }

    /***
     * Locates the titles for a chapter and topic in the table of contents
     * @param chapterId
     * @param topicId
     * @return
     */
    private String[] findTocTitles(String chapterId, String topicId) {
        // Returns {chapterTitle, topicTitle} from the first chapter whose id matches, and the
        // search stops there. Either entry is null when not found, e.g. a matching chapter with an
        // unknown topic gives {title, null}. topicId must be non-null once a chapter matches.
        String ch = null;
        String tp = null;
        for (int i = 0; i < tableOfContents.size(); i++) {
            if (tableOfContents.get(i).getId().equals(chapterId)) {
                ch = tableOfContents.get(i).getTitle();
                ArrayList<BookOutline.OutlineTopic> topics = tableOfContents.get(i).getTopics();
                for (int ii = 0; ii < topics.size(); ii++) {
                    if (topicId.equals(topics.get(ii).getId())) {
                        tp = topics.get(ii).getTitle();
                        break;
                    }
                }
                break;
            }
        }
        return new String[]{ch, tp};
    }

    /**
     * Finds ids in array and returns true when first one is located
     *
     * @param array
     * @param src
     * @return
     */
    private Boolean containsString(JSONArray array, String src) {
        // Linear scan of the array's string values that stops at the first exact match.
        Boolean found = false;
        String item = "";
        for (int i = 0; i < array.length(); i++) {
            try {
                item = array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (item.equals(src)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Stops the transfer of an annotation's media and removes its upload and download records
     *
     * @param fileName annotation id
     */
    private void deleteDownloadedFile(String fileName) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", fileName);
            data.put("bookId", Settings2.currentBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The download presenter is told about the annotation id first, and then both of its
        // transfer rows are deleted.
        downloadProxy.updateRecordingState(fileName);
        database.deleteAnnotationUpload(fileName);
        database.deleteAnnotationDownload(fileName);
    }

    /**
     * Compares and marks dirty if needed
     *
     * @param update
     */
    private void updateVoiceAudio(JSONObject update) {
        try {
            String id = update.getString("id");
            AudioDownload a = (AudioDownload) findAnnotationById(id);
            // Nothing is written unless the incoming audioId differs from the model's, so an edit
            // that keeps the same audio leaves the upload and download rows alone.
            if (!update.getString("audioId").equals(a.getAudioId())) {
                if (bulkMode) {
                    update.put("downloadStatus", 0);
                } else {
                    // A local change resets the annotation's upload row and marks the download
                    // with status 3. A cloud change (bulkMode) marks it 0.
                    database.resetAnnotationUpload(id);
                    update.put("downloadStatus", 3);
                }
                database.saveAnnotationDownload(update);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds chapter and topic titles and the owner's name to the annotation
     *
     * @param a
     */
    private void applyBookInfo(Highlight a) {
        // The topic title is stored through setStyle, and the owner's name from getChapterName is
        // stored through setLocation. All three rely on book and tableOfContents from initialize.
        String chapterId = a.getChapterId();
        String topicId = a.getTopicId();
        String userId = a.getOwner();
        String[] titles = findTocTitles(chapterId, topicId);
        String chapterTitle = titles[0];
        String style = titles[1];
        a.setChapterTitle(chapterTitle);
        a.setStyle(style);
        a.setLocation(getChapterName(userId));
    }

    /**
     * For creating a single annotation type from <JSONObject> data
     */
    private void createAnnotation(JSONObject data, Boolean notifyFeeds) {
        String type = "";
        try {
            // type stays "" when missing, which falls through to a plain Highlight.
            type = data.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type.equals("note")) {
            currentAnnotation = new Note();
        } else if (type.equals("weblink")) {
            currentAnnotation = new WebLink();
        } else if (type.equals("highlight")) {
            currentAnnotation = new Highlight2();
        } else if (type.equals("hyperlink")) {
            currentAnnotation = new BookLink();
            try {
                // A hyperlink without a stored title gets the linked book's title from the
                // library, or "" when the book isn't found. The title goes into data, so fromJson
                // below picks it up.
                if (!data.has("linkedBookTitle")) {
                    Book b = libraryProxy.findBookById(data.getString("linkedBookId"));
                    data.put("linkedBookTitle", b != null ? b.getTitle() : "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("voice")) {
            currentAnnotation = new AudioDownload();
        } else if (type.equals("file")) {
            currentAnnotation = new FileAnnotation();
        } else {
            currentAnnotation = new Highlight();
        }
        // Order matters: fromJson fills the ids, ranges and owner that applyBookInfo and
        // updateFeedMembership read.
        currentAnnotation.fromJson(data);
        applyBookInfo(currentAnnotation);
        annotationIds.add(currentAnnotation.getId());
        annotations.add(currentAnnotation);
        updateFeedMembership(currentAnnotation);
        if (notifyFeeds) {//true when called from addAnnotation(<JSONObject>)
            sendNotification("annotationCreated", JSONObjectInstrumentation.toString(currentAnnotation.toJson()));
            sendNotification("UPDATE_FEEDS_ANNOTATION_LIST", currentAnnotation);
        }
    }

    /**
     * Adds the files of a file annotation to the upload and download tables
     */
    private void addFileDownloads(String json) {
        try {
            // Parsing the string yields a separate object, so the per-file edits below never reach
            // the caller's JSON; addAnnotation sets the annotation's own flags itself.
            JSONObject file = new JSONObject(json);
            String annotationId = file.getString("id");
            // addAnnotation puts this key just before calling, so it matches
            // Settings2.currentBookId.
            String bookId = file.getString("bookId");
            JSONArray fileArray = file.getJSONArray("files");
            int len = fileArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject currentFile = fileArray.getJSONObject(i);
                String fileId = currentFile.getString("id");
                currentFile.put("fileId", fileId);
                currentFile.put("id", annotationId);
                currentFile.put("bookId", bookId);
                try {
                    // Cloud files are recorded with status 3, clean, downloadStatus 0. Local files
                    // get status 0, dirty, downloadStatus 3, and a downloadUrl built from the file
                    // id and the extension.
                    if (bulkMode) {
                        currentFile.put("status", 3);
                        currentFile.put("isDirty", false);
                        currentFile.put("downloadStatus", 0);
                    } else {
                        String fileExt = getFileExtension(currentFile.getString("name"));
                        currentFile.put("downloadUrl", fileId + fileExt);
                        currentFile.put("status", 0);
                        currentFile.put("isDirty", true);
                        currentFile.put("downloadStatus", 3);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both rows are written even if setting the flags above failed.
                database.insertAnnotationUpload(currentFile);
                database.insertAnnotationDownload(currentFile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds info to JSONObject to prep for insert into download table
     *
     * @param data
     */

    private void prepareVoiceDownload(JSONObject data) {
        try {
            // data is changed in place, so these flags are also what createAnnotation later reads
            // into the model. A local recording gets an empty downloadUrl.
            if (bulkMode) {
                data.put("status", 3);
                data.put("isDirty", false);
                data.put("downloadStatus", 0);
            } else {
                data.put("downloadUrl", "");
                data.put("status", 0);
                data.put("isDirty", true);
                data.put("downloadStatus", 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        database.insertAnnotationUpload(data);
        database.insertAnnotationDownload(data);
    }

    /************ Interface methods *************/

    /**
     * Loads deletions from push array
     */
    public void deleteAnnotations(JSONArray data) {
        // bulkMode must be reset to false afterwards, since every write path reads it. The writes
        // are bracketed by openDatabase() and finishTransaction()/closeDatabase().
        bulkMode = true;
        database.openDatabase();
        String id = "";
        for (Integer i = 0; i < data.length(); i++) {
            try {
                id = data.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                database.closeDatabase();
            }
            // removeAnnotation sees bulkMode, so each id is removed outright and not queued in
            // deletedIds.
            removeAnnotation(id);
        }
        // Ids queued by earlier local deletions are also deleted in this transaction. Afterwards
        // the queue is replaced by an empty list.
        flushDeletedIds();
        database.finishTransaction();
        database.closeDatabase();
        bulkMode = false;
        deletedIds = new ArrayList<>();
        sendNotification("DELETE_FEEDS_ANNOTATION");
    }

    /**
     * Sets annotation dirty, applies update
     *
     * @param adata
     */
    public void updateAnnotation(String adata) {

        // Local edits are dirty and leave inSession unstored (null). Cloud data in bulkMode is
        // clean and is stored with inSession false.
        Boolean isDirty = false;
        try {
            JSONObject update = new JSONObject(adata);
            Boolean inSession;
            if (!bulkMode) {
                isDirty = true;
                inSession = null;
            } else {
                inSession = false;
            }
            String type = "";
            if (update.has("type")) {
                type = update.getString("type");
            }
            // The media types first reconcile their transfer rows with the model, which still
            // holds the previous version at this point.
            if (type.equals("voice")) {
                updateVoiceAudio(update);
            }
            if (type.equals("file")) {
                // syncFiles works on a string copy. The downloadStatus put just after is what the
                // annotation row and the model receive.
                syncFiles(JSONObjectInstrumentation.toString(update));
                if (bulkMode) {
                    update.put("downloadStatus", 0);
                } else {
                    update.put("downloadStatus", 3);
                }
            }

            // The model is replaced last, after updateVoiceAudio and syncFiles have compared the
            // update with its old state.
            database.updateAnnotation(update, isDirty, inSession);
            copyUpdatedDataToModel(update, isDirty, inSession);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sync/batch mode
     *
     * @param pushArray
     */
    public void syncAnnotations(JSONArray pushArray) {
        // bulkMode and the open transaction span the whole batch, so updateAnnotation and
        // addAnnotation below treat each item as clean cloud data.
        bulkMode = true;
        database.openDatabase();
        for (Integer i = 0; i < pushArray.length(); i++) {
            try {
                JSONObject cloudData = pushArray.getJSONObject(i);//array item from push data; cloud version
                String id = cloudData.getString("id");
                Highlight model = findAnnotationById(id);//client version
                cloudData.put("isDirty", false);
                cloudData.put("inSession", false);
                fixDownloadUrl(cloudData);
                if (model != null) {
                    String type = model.getType();
                    if (type.equals("voice")) {
                        AudioDownload aModel = (AudioDownload) model;
                        // A voice note already known locally keeps its current downloadStatus
                        // instead of the cloud's value.
                        cloudData.put("downloadStatus", aModel.getDownloadStatus());
                    }
                    // Passed as a string, so updateAnnotation parses its own copy of the item.
                    updateAnnotation(JSONObjectInstrumentation.toString(cloudData));
                } else {
                    cloudData.put("downloadStatus", 0);//reset for new downloads
                    addAnnotation(cloudData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        database.finishTransaction();
        database.closeDatabase();
        bulkMode = false;
        // Uploading starts only after bulkMode is cleared and the database is closed.
        uploadAnnotations();
    }

    /**
     * Executes on creation of controller
     *
     * @param bId
     */
    @Override
    protected void initialize(String bId) {
        super.initialize(bId);
        // The database and the service locator come first, because every presenter below is
        // fetched from the locator.
        database = BookDatabaseHelper.getInstance();
        proxyRegistry = ServiceLocator.getInstance();
        userProxy = (UserProxy) proxyRegistry.getModelStrict("USER_PROXY");
        // Without a user presenter, owner stays null, and addAnnotation then fills in null for
        // entries that lack an owner.
        if (userProxy != null) {
            owner = userProxy.getUserData().getUserId();
        }
        libraryProxy = (BookshelfPresenter) proxyRegistry.getModelStrict("LIBRARY_PROXY");
        // book and tableOfContents stay null without a library presenter, and applyBookInfo reads
        // both.
        if (libraryProxy != null) {
            book = libraryProxy.getCurrentBook();
            tableOfContents = book.getTocItems();
        }
        preferences = StorageLocations.getInstance();
        downloadProxy = (DownloadManagerProxy) proxyRegistry.getModelStrict("DOWNLOAD_PROXY");
        feedsData = lookupFeeds();
    }

    /**
     * Returns model of an annotation by id
     *
     * @param id
     * @return
     */
    public Highlight findAnnotationById(String id) {
        // Linear search that returns the first model with this id, including models flagged
        // deleted. id must be non-null.
        for (Integer i = 0; i < annotations.size(); i++) {
            Highlight a = annotations.get(i);
            if (id.equals(a.getId())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns true if the ids contain the book's private item id or the id of one of its teacher groups
     *
     * @param jsonIds
     * @return
     */
    public Boolean containsAnyLibraryId(JSONArray jsonIds) {
        // The private item id is checked first. Teacher groups are scanned only if it is absent,
        // stopping at the first match.
        Boolean contains = containsString(jsonIds, book.getPrivateItem().getId());
        if (contains) {
            return contains;
        } else {
            ArrayList<Group> groups = book.getTeacherItems();
            for (int i = 0; i < groups.size(); i++) {
                contains = containsString(jsonIds, groups.get(i).getId());
                if (contains) {
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Deletes Annotation by id
     *
     * @param id
     */

    public void removeAnnotation(String id) {
        // isClean stays true unless this is a local deletion of an entry from an earlier session.
        // Clean removals drop the model entirely; the other kind keeps the model flagged deleted
        // and queues its id.
        Boolean isClean = true;
        for (Integer i = 0; i < annotations.size(); i++) {
            Highlight a = annotations.get(i);
            String entryId = a.getId();
            if (id.equals(entryId)) {
                if (bulkMode) {
                    annotationIds.remove(entryId);
                } else {
                    if (!a.getInSession()) {//entries from outside this session are kept and marked deleted
                        isClean = false;
                        deletedIds.add(entryId);
                        a.setDeleted(true);
                        annotationIds.remove(entryId);
                        String type = a.getType();
                        if (type.equals("voice") || type.equals("file")) {
                            // Its media transfer state is updated, but its upload and download
                            // rows are kept.
                            downloadProxy.updateRecordingState(entryId);
                        }
                    }
                }
                // Reached in bulkMode and for in-session entries. For example, a note created and
                // deleted in the same session leaves no trace in annotations or deletedIds.
                if (isClean) {
                    String type = a.getType();
                    if (type.equals("voice") || type.equals("file")) {
                        deleteDownloadedFile(id);
                    }
                    annotations.remove(a);
                    annotationIds.remove(entryId);
                }
                if (feedAnnotations.contains(a)) {
                    feedAnnotations.remove(a);
                }
                break;
            }
        }
        // This also runs when the id was not found in memory, so any queued copy of that id is
        // dropped.
        if (isClean) {
            deletedIds.remove(id);
        }
        // The database row is deleted whether or not the id was in memory, and bulkMode is passed
        // along.
        database.deleteAnnotation(id, bulkMode);
    }

    /**
     * Stops receiving the database's events
     */
    public void unregisterObserver() {
        database.removeObserver(this);
    }

    public void loadLocalAnnotations(String bookId) {
        // The observer is registered before the load is requested, so the first event is not
        // missed. Results arrive through update().
        database.addObserver(this);
        database.loadAnnotations(bookId);
    }

    /**
     * Returns the annotation array
     *
     * @return
     */
    public ArrayList<Highlight> getAnnotations() {
        // Returns the live list, not a copy.
        return annotations;
    }

    public JSONArray getDeletedIds() {
        // Builds a new JSONArray from the queued ids, so changing it does not touch the queue.
        return new JSONArray(deletedIds);
    }

    /**
     * Returns the dirty annotations as JSON
     *
     * @return
     */
    public JSONArray getHighlightsJson() {
        // Needs setActivity to have been called first, because both feature flags are read from
        // the activity's resources.
        Boolean showHighlightColor = activity.getResources().getBoolean(R.bool.showHighlightColor);
        Boolean highlightsInFeeds = activity.getResources().getBoolean(R.bool.highlights_in_feeds);
        JSONArray data = new JSONArray();
        for (Integer i = 0; i < annotations.size(); i++) {
            Highlight a = annotations.get(i);
            // Only annotations marked dirty are included.
            if (a.getDirty()) {
                String type = a.getType();
                if (type.equals("highlight")) {
                    JSONObject adata = a.toJson();
                    // Only highlights are filtered: cssClass is dropped when showHighlightColor is
                    // false, and selectedText when highlights_in_feeds is false. Other types are
                    // sent whole.
                    if (!showHighlightColor && adata.has("cssClass")) {
                        adata.remove("cssClass");
                    }
                    if (!highlightsInFeeds && adata.has("selectedText")) {
                        adata.remove("selectedText");
                    }
                    data.put(adata);
                } else {
                    data.put(a.toJson());
                }
            }
        }
        return data;
    }

    /**
     * Returns an array of local annotation ids. Client can use this to compare with IDs received from a remote server to determine what to sync, delete.
     *
     * @return
     */
    public JSONArray getAnnotationIdsJson() {
        // Built from annotationIds, so models kept only to be flagged deleted are not listed.
        return new JSONArray(annotationIds);
    }

    /**
     * Looks up a user's name among the owners of the book's groups
     *
     * @param userId
     * @return
     */
    public String getChapterName(String userId) {
        // Searches the owners of every group in book.getItemsArray() for userId and returns that
        // owner's name. Returns "" when the array is null or no owner matches.
        JSONArray chapters = book.getItemsArray();
        if (chapters == null) return "";
        int num = chapters.length();
        for (int i = 0; i < num; i++) {
            try {
                // Each item is cast to Group. A JSON error inside one group skips that group's
                // remaining owners and moves on to the next group.
                Group c = (Group) chapters.get(i);
                JSONArray chapterOwners = c.getOwners();
                int membersNum = chapterOwners.length();
                for (int ii = 0; ii < membersNum; ii++) {
                    JSONObject user = chapterOwners.getJSONObject(ii);
                    String uId = user.getString("id");
                    if (uId.equals(userId)) {
                        return user.getString("name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Get the subset of annotations for the feeds
     *
     * @return An array of annotations suitable for the feeds view
     */
    public ArrayList<Highlight> getFeedAnnotations() {
        // Returns the live feed list, not a copy.
        return feedAnnotations;
    }

    /**
     * Fetches the preview image of a web page in the background
     */
    public void fetchPagePreview(String url) {
        // The result arrives later as a "pagePeekerDataFetched" or "pagePeekerError" notification.
        AsyncTaskInstrumentation.execute(new PagePreviewTask(this, url), new Void[0]);
    }

    /**
     * Handles events from the database helper
     *
     * @param o
     */
    @Override
    public void update(Observable ob, Object o) {
        // Each data event asks the database for the next piece: after the annotations come the
        // deleted ids and, only when data was found, the download statuses.
        DataEvent m = (DataEvent) o;
        if (m.name.equals("ANNOTATION_NO_DATA")) {
            // Download statuses are not requested here, so this object stays registered until
            // unregisterObserver is called.
            database.fetchDeletedAnnotations();
            sendNotification("ANNOTATIONS_FETCHED", "");
        } else if (m.name.equals("ANNOTATION_DATA_FETCHED")) {
            JSONArray data = (JSONArray) m.data;
            // The list is filled before ANNOTATIONS_FETCHED goes out. Download statuses are
            // requested last because updateDownloadStatuses needs the models in memory.
            loadAnnotations(data);
            database.fetchDeletedAnnotations();
            sendNotification("ANNOTATIONS_FETCHED", JSONArrayInstrumentation.toString(data));
            database.fetchDownloadStatus(Settings2.currentBookId);
        } else if (m.name.equals("deletedAnnotationsFetched")) {
            // Replaces the pending-deletion queue wholesale with the database's list.
            deletedIds = (ArrayList<String>) m.data;
        } else if (m.name.equals("DOWNLOAD_STATUS_FETCHED")) {
            // Unregisters before applying the statuses, which ends the load sequence.
            database.removeObserver(this);
            updateDownloadStatuses((ArrayList<JSONObject>) m.data);
        }
    }

    /**
     * Determines if annotation should update a feed and does update if applicable
     *
     * @param a Annotation to evaluate for membership
     * @return True if the annotation was added to the feed
     */
    protected boolean updateFeedMembership(Highlight a) {
        boolean changesMade = false;
        // Only annotations whose start or end range is -1 are feed candidates, and they are
        // flagged loaded. For example, start 12 and end 40 take the else branch: the annotation is
        // flagged not loaded and leaves the feed.
        if (a.getStartRange() == -1 || a.getEndRange() == -1) {
            a.setLoaded(true);
            // A candidate joins when the current user owns it or when it is shared with the book's
            // private item or one of its teacher groups. One already listed is not added twice,
            // and changesMade stays false.
            if (a.getOwner().equals(Settings2.currentUserId) || containsAnyLibraryId(a.getGroups())) {
                if (!feedAnnotations.contains(a)) {
                    feedAnnotations.add(a);
                    changesMade = true;
                }
            }
        } else {
            a.setLoaded(false);
            if (feedAnnotations.contains(a)) {
                feedAnnotations.remove(a);
            }
        }
        return changesMade;
    }

    /**
     * Adds a new annotation to the database and to the local list
     *
     * @param data
     */
    public void addAnnotation(JSONObject data) {
        try {
            // Entries that carry an owner keep it. Others get the signed-in user's id.
            if (!data.has("owner")) {
                data.put("owner", owner);
            }
            data.put("bookId", Settings2.currentBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The annotation row is inserted with data as it stands; the media rows and the flags set
        // below follow.
        database.insertAnnotation(data);
        try {
            String type = data.getString("type");
            if (type.equals("voice")) {
                // prepareVoiceDownload edits data itself, so the model picks up its flags.
                prepareVoiceDownload(data);
            } else if (type.equals("file")) {
                addFileDownloads(JSONObjectInstrumentation.toString(data));
                // addFileDownloads works on a copy, so the annotation's own isDirty and
                // downloadStatus are set here for the model.
                if (bulkMode) {
                    data.put("isDirty", false);
                    data.put("downloadStatus", 0);
                } else {
                    data.put("isDirty", true);
                    data.put("downloadStatus", 3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // notifyFeeds is true, so the new annotation is announced, unlike the entries from
        // loadAnnotations.
        createAnnotation(data, true);
    }

    public void setActivity(Activity a) {
        // Must be called before getHighlightsJson.
        activity = a;
    }

    /**
     * Fetches the preview image of a web page for the web-link screen. It sends
     * "pagePeekerDataFetched" with the Bitmap, or "pagePeekerError" with the url when no image
     * could be had.
     */
    private static class PagePreviewTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep the manager alive. If the manager has been
         * collected, the result is dropped.
         */
        private final WeakReference<AnnotationManager> ref;
        private final String url;

        PagePreviewTask(AnnotationManager manager, String url) {
            this.ref = new WeakReference<>(manager);
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs off the main thread. The screenshot service url is built from the page url.
            byte[] image = new WebServiceClient().fetchScreenshot(ServerConfig.getScreenshotUrl(url));
            if (image == null || image.length == 0) {
                return null;
            }
            // decodeByteArray returns null for bytes it can't decode, which also ends in
            // pagePeekerError.
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            AnnotationManager manager = ref.get();
            if (manager == null) {
                return;
            }
            if (bitmap != null) {
                manager.sendNotification("pagePeekerDataFetched", bitmap);
            } else {
                manager.sendNotification("pagePeekerError", url);
            }
        }
    }
}
