/*
 * Builds a simpler annotation feed for the current book, backed by a FeedModel. onInitialize looks
 * up the AnnotationManager and bookshelf through the ServiceLocator and reads the current book's
 * groups and table of contents. loadAnnotations must then be called to fetch annotations, fill in
 * their chapter, topic and owner names, and refresh. refreshAnnotations either applies the
 * FeedModel's chapter/topic, type and collection selections or only drops files and deleted
 * annotations, then passes visibleAnnotations to the model. Flashcards, highlights and sync state
 * get no special treatment here.
 */
package app.annotation;

import java.util.ArrayList;

import app.annotations2.AnnotationManager;
import app.annotations2.Highlight;
import app.book.Book;
import app.book.Group;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.storage.BookDatabaseHelper;
import app.model.FeedModel;
import app.core.BasePresenter;
import app.core.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleFeedPresenter extends BasePresenter {
  private BookDatabaseHelper settings;
    /**
     * Result of the last refresh; filter mode creates it if missing and refills it in place, plain
     * mode replaces it with a new list.
     */
    ArrayList<Highlight> visibleAnnotations;
    /**
     * Annotations fetched by loadAnnotations; null before that.
     */
    ArrayList<Highlight> annotations;
    ArrayList<Group> collections;
    ArrayList<BookOutline> libraryBooks;
    /**
     * Each chapter id followed by its topic ids, appended by collectIds.
     */
    private ArrayList<String> libraryIds;
    private ArrayList<String> selectedIds, tagIds, filterNames;
    private BookshelfPresenter libraryProxy;
    private FeedModel feedModel;
    private AnnotationManager annotationProxy;
    private ServiceLocator serviceLocator;
    private Book bookStore;

    /**
     * Constructus instance
     */
    public SimpleFeedPresenter(String string, Object args) {
        super(string, args);
    }

    /**
     * Returns user's name by his id
     */
    private String findNameById(String id) {
        // Returns the name of the first owner, across all groups of the current book, whose id
        // matches, or "" when none does; a JSONException in one group is logged and that group is
        // skipped.
        JSONArray list = bookStore.getItemsArray();
        int sz = list.length();
        for (int i = 0; i < sz; i++) {
            try {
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
        return "";
    }

    /**
     * Returns {chapter title, topic title} from the first BookOutline with the given id, with null
     * for whatever is not found, so ("c1","") on a chapter titled "Intro" gives {"Intro",null}.
     * topic must be non-null when a chapter matches.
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
                break;
            }
        }
        return new String[]{book, style};
    }

    /**
     * Every refresh reads this model's flags and selections, so it must exist before
     * loadAnnotations.
     */
    private void initModels() {
        feedModel = new FeedModel();
        selectedIds = new ArrayList<>();
        libraryIds = new ArrayList<>();
        tagIds = new ArrayList<>();
    }

    private void loadLibraryData() {
        collectIds();
    }

    //------------- Initialize proxies --------------//
    private void initProxies() {
        // serviceLocator must be set first; collections and libraryBooks are taken from the book
        // current at this moment.
        annotationProxy = (AnnotationManager) serviceLocator.
                getModelStrict("ANNOTATION_PROXY");
        libraryProxy = (BookshelfPresenter) serviceLocator.getModelStrict("LIBRARY_PROXY");
        bookStore = libraryProxy.getCurrentBook();
        collections = bookStore.getItems();
        libraryBooks = bookStore.getTocItems();
    }

    /**
     * Fetch, name resolution and refresh run in this order so the model receives annotations with
     * titles and owners already set.
     */
    public void loadAnnotations() {
        annotations = annotationProxy.getAnnotations();
        resolveAnnotationNames();
        refreshAnnotations();
    }

    //---------Resolves the title of book and topic------------------//
    private void resolveAnnotationNames() {
        // Each Highlight is updated in place; nothing happens while annotations is null.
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

    //----------Resolves the name of the annotation's owner ----//

    private void resolveAnnotationName(Highlight h) {
        // The owner's display name is stored through setLocation.
        h.setLocation(findNameById(h.getOwner()));
    }

    //------Filters annotations by chapter/topic, type and selected collections -----//
    private void filterAnnotations() {
        if (annotations != null) {
            // Keeps and refills the existing list object, unlike a plain refresh.
            if (visibleAnnotations == null) visibleAnnotations = new ArrayList<>();
            else
                visibleAnnotations.clear();
            ArrayList<String> styles = feedModel.getChapterIds();
            ArrayList<String> filters = feedModel.getTypeFilters();
            ArrayList<String> selected = feedModel.getSelectedCollections();
            int stsz = styles.size();
            int fsz = filters.size();
            int ssz = selected.size();
            for (int i = 0; i < annotations.size(); i++) {
                Highlight annotation = annotations.get(i);
                boolean deleted = annotation.getDeleted();
                // Files and deleted annotations are never shown.
                if (annotations.get(i).getType().equals("file")||annotations.get(i).getType().equals("file")||deleted) {
                    continue;
                }
                // A chapter-level annotation (empty topic id) matches on its chapter id, any other
                // on its topic id: with selected ids ["c1"], c1 with topic "" passes and c1 with
                // topic "t2" does not unless "t2" is also selected.
                if (stsz > 0) {
                    if (styles.contains(annotations.get(i).getChapterId()) && annotations.get(i).getTopicId().equals("")) {
                        visibleAnnotations.add(annotations.get(i));
                    } else if (styles.contains(annotations.get(i).getTopicId()))
                        visibleAnnotations.add(annotations.get(i));
                    else continue;
                } else {
                    visibleAnnotations.add(annotations.get(i));
                }
                // The type test and the collection test drop the just-added annotation by removing
                // it again; the collection test runs only when the type test passes.
                if (fsz > 0 && !filters.contains(annotations.get(i).getType()))
                    visibleAnnotations.remove(annotations.get(i));
                else if (ssz > 0) {
                    Highlight h = annotations.get(i);
                    // While collections are selected, fewer than two group entries always drops
                    // the annotation; otherwise one selected id equal to any group entry keeps it,
                    // e.g. selected ["g2"] with groups ["g1","g2"].
                    if (h.getGroups().length() < 2) {
                        visibleAnnotations.remove(annotations.get(i));
                        continue;
                    }
                    int sz = h.getGroups().length();
                    boolean exists = false;
                    for (int k = 0; k < ssz; k++) {
                        // An unreadable group entry is logged and the search moves to the next
                        // entry.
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
            }
        }
    }

    //-------Collects all chapter and topic ids------//
    private void collectIds() {
        // Appends without clearing, so a second call repeats every id.
        for (int i = 0; i < libraryBooks.size(); i++) {
            libraryIds.add(libraryBooks.get(i).getId());
            ArrayList<BookOutline.OutlineTopic> topics = libraryBooks.get(i).getTopics();
            int tsz = topics.size();
            for (int j = 0; j < tsz; j++) {
                libraryIds.add(topics.get(j).getId());
            }
        }
    }

    //------Collects all annotations that are neither deleted nor files -----//
    private void filterVisibleAnnotations() {
        // Chapter, type and collection selections are ignored here; a null annotations yields an
        // empty list.
        ArrayList<Highlight> annotsList = new ArrayList<>();

        if (annotations != null) {
            int size = annotations.size();
            for (int i = 0; i < size; i++) {
                Highlight annotation = annotations.get(i);
                boolean deleted = annotation.getDeleted();
                if (annotations.get(i).getType().equals("file")||annotations.get(i).getType().equals("file")||deleted) {
                    continue;
                }

                annotsList.add(annotations.get(i));
            }
        }
        // A new list each time, so a list given to the model earlier is left unchanged.
        visibleAnnotations = new ArrayList<>(annotsList);
    }

    @Override
    protected void onInitialize(String action, Object args) {
        // serviceLocator is set before initProxies reads it; annotations are not fetched here, so
        // loadAnnotations must be called afterwards to fill the feed.
        super.onInitialize(action, args);
        settings = BookDatabaseHelper.getInstance();
        serviceLocator = ServiceLocator.getInstance();
        initModels();
        initProxies();
        resolveAnnotationNames();
        loadLibraryData();
    }

    public FeedModel getFeedModel() {
        return feedModel;
    }

//---------------Updates the annotations feed in two modes:  --------------//

    // 1) Update the feed with the filtered annotations
    public void refreshAnnotations() {
        // The FeedModel's filter-mode flag picks the branch; either way the result is handed to
        // the model once, after filtering.
        if (feedModel.isFilterMode()) {
            filterAnnotations();
        } else {
            // 2) Update visible annotations
            filterVisibleAnnotations();
        }
        feedModel.setAnnotations(visibleAnnotations);
    }


    @Override
    public void setFacadeName(String title) {
        // Stores the name in the title field inherited from BasePresenter.
        this.title = title;
    }

    public void updateFilterNames(ArrayList<String> current) {
        filterNames = feedModel.getTypeFilters();
    }

    //---Keeps only the selected collections that still exist and refreshes the feed
    public void applyCollectionFilter() {
        // Re-reads the book's collections. Only when the collection filter and filter mode are
        // both on and something is selected does it keep the selected ids that still match a
        // collection id, in their original order (["a","b"] against ids ["b","c"] gives ["b"]),
        // and then refresh; an empty selection changes nothing.
        collections = bookStore.getItems();
        if (feedModel.isCollectionFilterEnabled()) {
            if (feedModel.isFilterMode()) {
                ArrayList<String> current = feedModel.getSelectedCollections();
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
                    feedModel.setSelectedCollections(selectedCollection);
                    refreshAnnotations();
                }
            }
        }
    }


}
