/*
 * Builds the list of annotations shown in an annotation feed for the current book. onInitialize
 * gathers singletons and proxies from the ServiceLocator. loadAnnotations then fetches annotations
 * from the AnnotationManager and fills in chapter, topic and owner names from the book's table of
 * contents and groups. refreshAnnotations filters them into visibleAnnotations and hands that list
 * to the AnnotationModel, whose flags choose between full filtering (chapter/topic, type,
 * collection and sync state) and a plain pass that only drops hidden kinds. applyCollectionFilter
 * prunes stale collection selections before refreshing.
 */
package app.annotation;

import android.util.Log;

import com.tordenex.download.proxy.DownloadManagerProxy;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.annotations2.AnnotationManager;
import app.annotations2.Highlight;
import app.book.Book;
import app.book.Group;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.util2.StorageLocations;
import events.DataEvent;
import app.model.AnnotationModel;
import app.core.BasePresenter;
import app.core.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an Observer of the BookDatabaseHelper singleton by registerListener.
 */
public class AnnotationFeedPresenter extends BasePresenter implements Observer {
    private BookDatabaseHelper settings;
    /**
     * Output of the last refresh, passed to the AnnotationModel each time; a plain refresh
     * replaces it with a new list, while filter mode clears and refills it in place.
     */
    ArrayList<Highlight> visibleAnnotations;
    /**
     * Every annotation from the AnnotationManager as of the last loadAnnotations; null before
     * that.
     */
    ArrayList<Highlight> annotations;
    ArrayList<Group> collections;
    ArrayList<BookOutline> libraryBooks;
    /**
     * Flat list of each chapter id followed by its topic ids, appended to by collectLibraryIds.
     */
    private ArrayList<String> libraryIds;
    private ArrayList<String> selectedIds, tagIds, filterNames;
    private BookshelfPresenter libraryProxy;
    private AnnotationModel  annotationModel;
    private AnnotationManager annotationProxy;
    private ServiceLocator serviceLocator;
    private StorageLocations sessionManager;
    private Book bookStore;
    private DownloadManagerProxy downloadProxy;
    /**
     * Taken from the initialization argument; when false, annotations of type "highlight" are left
     * out in both refresh modes.
     */
    private boolean showHighlights;

    /**
     * Constructus instance
     */
    public AnnotationFeedPresenter(String string, Object args) {
        super(string, args);
    }

    /**
     * Scans the owners of every group in the current book and returns the name of the first owner
     * whose id matches.
     */
    private String findNameById(String id) {
        JSONArray list = bookStore.getItemsArray();
        int sz = list.length();
        for (int i = 0; i < sz; i++) {
            try {
                // Each element of the items array is cast to Group; a JSONException while reading
                // one group's owners is logged and the scan moves on to the next group.
                JSONArray owners = ((Group) list.get(i)).getOwners();
                int osz = owners.length();
                for (int j = 0; j < osz; j++) {
                    JSONObject o = owners.getJSONObject(j);
                    if (o.getString("id").equals(id))
                        return o.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Empty string when no owner in any group has the id, so the location becomes "" rather
        // than null.
        return "";
    }

    /**
     * Returns {chapter title, topic title} from the first BookOutline whose id matches, with null
     * for whatever is not found: a chapter "c1" titled "Intro" with topic "t1" titled "Goals"
     * gives {"Intro","Goals"} for ("c1","t1") and {"Intro",null} for ("c1",""). topic must be
     * non-null once a chapter matches, since equals is called on it.
     */
    private String[] lookupBookInfo(String id, String topic) {
        String book = null, style = null;
        for (int i = 0; i < libraryBooks.size(); i++) {
            if (libraryBooks.get(i).getId().equals(id)) {
                book = libraryBooks.get(i).getTitle();
                ArrayList<BookOutline.OutlineTopic> topics = libraryBooks.get(i).getTopics();
                for (int j = 0; j < topics.size(); j++) {
                    if (topic.equals(topics.get(j).getId())) {
                        style = topics.get(j).getTitle();
                        break;
                    }
                }
                // Stops at the first matching chapter even when none of its topics matched.
                break;
            }
        }
        return new String[]{book, style};
    }

    /**
     * Every refresh reads this model's flags and selections, so it must exist before
     * loadAnnotations runs.
     */
    private void initModels() {
        annotationModel = new AnnotationModel();
        selectedIds = new ArrayList<>();
        libraryIds = new ArrayList<>();
        tagIds = new ArrayList<>();
    }

    /**
     * Needs bookStore and libraryBooks, which initProxies sets.
     */
    private void loadLibraryData() {
        loadCollections();
        collectLibraryIds();
    }

    //------------- Initialize proxies --------------//
    private void initProxies() {
        // Each proxy is fetched by key from the ServiceLocator, so serviceLocator must already be
        // set; collections and libraryBooks are taken from the book that is current at this
        // moment.
        downloadProxy = (DownloadManagerProxy) serviceLocator.
                getModelStrict("DOWNLOAD_PROXY");
        annotationProxy = (AnnotationManager) serviceLocator.
                getModelStrict("ANNOTATION_PROXY");
        libraryProxy = (BookshelfPresenter) serviceLocator.getModelStrict("LIBRARY_PROXY");
        bookStore = libraryProxy.getCurrentBook();
        collections = bookStore.getItems();
        libraryBooks = bookStore.getTocItems();
    }

    /**
     * Filter-mode refresh: an annotation stays only if it survives each active test in turn,
     * namely chapter/topic ids, type filters, selected collections and, in sync-only mode, the
     * loaded flag. An empty selection list switches its test off.
     */
    private void filterAnnotations() {
        if (annotations != null) {
            // Only cleared when present; the adds below need the list to exist already, as it does
            // after an earlier plain-mode refresh.
            if (visibleAnnotations != null) visibleAnnotations.clear();
            boolean syncOnly = annotationModel.isSyncOnly();
            ArrayList<String> styles = annotationModel.getChapterIds();
            ArrayList<String> filters = annotationModel.getTypeFilters();
            ArrayList<String> selected = annotationModel.getSelectedCollections();
            int stsz = styles.size();
            int fsz = filters.size();
            int ssz = selected.size();
            for (int i = 0; i < annotations.size(); i++) {
                //We must not show flashcards in AnnotationFeed
                if (annotations.get(i).getType().equalsIgnoreCase("flashcard")) continue;
                Highlight annotation = annotations.get(i);
                boolean deleted = annotation.getDeleted();
                // Files and deleted annotations are never shown.
                if (annotations.get(i).getType().equals("file")||annotations.get(i).getType().equals("file")||deleted) {
                    continue;
                }
                if(annotation.getType().equals("highlight") && !showHighlights){
                    continue;
                }
                // A chapter-level annotation (empty topic id) matches on its chapter id, any other
                // on its topic id: with styles ["c1"], an annotation in c1 with topic "" is added,
                // one in c1 with topic "t2" is skipped unless "t2" is also selected.
                if (stsz > 0) {
                    if (styles.contains(annotations.get(i).getChapterId()) && annotations.get(i).getTopicId().equals("")) {
                        visibleAnnotations.add(annotations.get(i));
                    } else if (styles.contains(annotations.get(i).getTopicId()))
                        visibleAnnotations.add(annotations.get(i));
                    else continue;
                } else {
                    visibleAnnotations.add(annotations.get(i));
                }
                // The annotation was just appended, so the later tests drop it by removing it
                // again.
                if (fsz > 0 && !filters.contains(annotations.get(i).getType()))
                    visibleAnnotations.remove(annotations.get(i));
                else {
                    if (ssz > 0) {
                        Highlight h = annotations.get(i);
                        // While collections are selected, an annotation with fewer than two group
                        // entries is always dropped; otherwise it stays if any selected id equals
                        // any group entry, e.g. selected ["g2"] with groups ["g1","g2"].
                        if (h.getGroups().length() < 2) {
                            visibleAnnotations.remove(annotations.get(i));
                            continue;
                        }
                        int sz = h.getGroups().length();
                        boolean exists = false;
                        for (int k = 0; k < ssz; k++) {
                            // A JSONException reading one group entry is logged and the search
                            // continues with the next entry.
                            for (int l = 0; l < sz; l++) try {
                                if (selected.get(k).equals(h.getGroups().get(l))) {
                                    exists = true;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (exists) break;
                        }
                        if (!exists) visibleAnnotations.remove(annotations.get(i));
                    }
                    // Sync-only mode also drops annotations that are not loaded.
                    if (syncOnly) {
                        if (!annotations.get(i).isLoaded())
                            visibleAnnotations.remove(annotations.get(i));
                    }
                }
            }
        }
    }

    /**
     * Sets chapter title, topic title and owner name on each fetched Highlight in place; does
     * nothing while annotations is null.
     */
    private void resolveAnnotationNames() {
        if (annotations != null) {
            String bk, st;
            String[] tokens;
            for (int i = 0; i < annotations.size(); i++) {
                Highlight annotation = annotations.get(i);
                tokens = lookupBookInfo(annotations.get(i).getChapterId(), annotations.get(i).getTopicId());
                bk = tokens[0];
                st = tokens[1];
                annotation.setChapterTitle(bk);
                annotation.setStyle(st);
                resolveAnnotationName(annotation);
            }
        }
    }

    private void resolveAnnotationName(Highlight h) {
        // The owner's display name is stored through setLocation.
        h.setLocation(findNameById(h.getOwner()));
    }

    /**
     * Appends without clearing libraryIds, so a second call repeats every id.
     */
    private void collectLibraryIds() {
        //Collects all chapter and topic ids
        for (int i = 0; i < libraryBooks.size(); i++) {
            libraryIds.add(libraryBooks.get(i).getId());
            ArrayList<BookOutline.OutlineTopic> topics = libraryBooks.get(i).getTopics();
            int tsz = topics.size();
            for (int j = 0; j < tsz; j++) {
                libraryIds.add(topics.get(j).getId());
            }
        }
    }

    /**
     * Plain-mode refresh: keeps everything except flashcards, files, deleted annotations,
     * highlights when showHighlights is false and, in sync-only mode, annotations that are not
     * loaded. Chapter, type and collection selections are ignored, and a null annotations yields
     * an empty list.
     */
    private void filterVisibleAnnotations() {
        ArrayList<Highlight> annotsList = new ArrayList<>();
        boolean syncOnly = annotationModel.isSyncOnly();
        if (annotations != null) {
            int size = annotations.size();

            for (int i = 0; i < size; i++) {
                //We must not show flashcards in AnnotationFeed
                if (annotations.get(i).getType().equals("flashcard"))
                    continue;

                Highlight annotation = annotations.get(i);
                boolean deleted = annotation.getDeleted();
                if (annotations.get(i).getType().equals("file")||annotations.get(i).getType().equals("file")||deleted) {
                    continue;
                }
                if(annotation.getType().equals("highlight") && !showHighlights){
                    continue;
                }
                if (syncOnly) {
                    if (annotations.get(i).isLoaded())
                        annotsList.add(annotations.get(i));
                } else
                    annotsList.add(annotations.get(i));
            }
        }
        // A new list replaces the old one, so a list handed to the model earlier is not altered by
        // this refresh.
        visibleAnnotations = new ArrayList<>(annotsList);
    }

    private void loadCollections() {
        ArrayList<Group> books;

        books = bookStore.getItems();
        bookStore.getPrivateItem();
        bookStore.getPublicItem();

        if (Settings2.currentRole.equals("2")) {
            for (int i = 0, size = books.size(); i < size; i++) {
            }
        }
    }

    @Override
    protected void onInitialize(String action, Object args) {
        super.onInitialize(action, args);
        showHighlights = (Boolean)args;
        settings = BookDatabaseHelper.getInstance();
        serviceLocator = ServiceLocator.getInstance();
        sessionManager = StorageLocations.getInstance();
        initModels();
        initProxies();
        resolveAnnotationNames();
        loadLibraryData();
        loadAnnotations();
    }

    /**
     * Looks the annotation up by id in the AnnotationManager and removes it from the model; a null
     * id is ignored, and annotations and visibleAnnotations stay as they are until the next
     * refresh.
     */
    public void deleteAnnotation(String jobId) {
        if(jobId != null) {
            Highlight highlight = annotationProxy.findAnnotationById(jobId);
            annotationModel.removeAnnotation(highlight);
        }
    }

    /**
     * settings is only set in onInitialize, so this must be called afterwards.
     */
    public void registerListener() {
        settings.addObserver(this);
    }

    public AnnotationModel getAnnotationModel() {
        return annotationModel;
    }

//---------------Updates the annotations feed in two modes:  --------------//

    // 1) Update the feed with the filtered annotations
    public void refreshAnnotations() {
        // The model's filter-mode flag picks the branch, and in both branches the resulting
        // visibleAnnotations is passed to the model.
        if (annotationModel.isFilterMode()) {
            filterAnnotations();
            annotationModel.setAnnotations(visibleAnnotations);
        } else {
            // 2) Update visible annotations
            filterVisibleAnnotations();
            annotationModel.setAnnotations(visibleAnnotations);
            Log.d("JSLogs", "feedsAnnotationList in model-"+visibleAnnotations);

        }
    }


    @Override
    public void setFacadeName(String title) {
        // Stores the name in the title field inherited from BasePresenter.
        this.title = title;
    }

    @Override
    public void update(Observable observable, Object data) {
        DataEvent evt = (DataEvent) data;
    }


    public boolean isPremiumUser() {
        // Answers from BookDatabaseHelper.hasPlaceholderAnnotation for the current book's id.
        return settings.hasPlaceholderAnnotation(bookStore.getBookId());
    }

    /**
     * Fetch, name resolution and refresh run in this order so the filtered list already carries
     * titles and owner names.
     */
    public void loadAnnotations() {
        annotations = annotationProxy.getAnnotations();
        resolveAnnotationNames();
        refreshAnnotations();
    }

    public void updateFilterNames(ArrayList<String> current) {
        filterNames = annotationModel.getTypeFilters();
    }

    //---Keeps only the selected collections that still exist and refreshes the feed
    public void applyCollectionFilter() {
        // Collections are re-read from the book so that ids of removed collections are dropped.
        // Selected ["a","b"] against current collection ids ["b","c"] becomes ["b"], keeping
        // selection order, and the feed then refreshes; an empty selection changes nothing and
        // triggers no refresh.
        collections = bookStore.getItems();
        if (annotationModel.isCollectionFilterEnabled()) {
            if (annotationModel.isFilterMode()) {
                ArrayList<String> current = annotationModel.getSelectedCollections();
                int sz = current.size();
                int cz = collections.size();
                ArrayList<String> selectedCollection = new ArrayList<>();
                if (current.size() > 0) {
                    for (int i = 0; i < sz; i++) {
                        String s = current.get(i);
                        boolean found = false;
                        for (int j = 0; j < cz; j++) {
                            if (s.equals(collections.get(j).getId())) {
                                found = true;
                                break;
                            }
                        }
                        if (found == true) {
                            selectedCollection.add(s);
                        }
                    }
                    annotationModel.setSelectedCollections(selectedCollection);
                    refreshAnnotations();
                }
            }
        }
    }

}
