package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

import app.annotations2.Highlight;
import events.DataEvent;

/** The annotation feed's state: the filtered feed list, the applied and pending filters (chapter/topic ids, annotation types, group ids) and the screen's flags. */
public class AnnotationModel extends Observable implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The feed list handed over by the presenter; not kept when the model is serialised into a Bundle. */
    private transient ArrayList<Highlight> annotations = new ArrayList<Highlight>();

    private ArrayList<String> chapterIds = new ArrayList<String>();
    private ArrayList<String> typeFilters = new ArrayList<String>();
    private ArrayList<String> selectedCollections = new ArrayList<String>();

    private ArrayList<String> pendingTags;
    private ArrayList<String> pendingTagNames;
    private ArrayList<String> pendingTagTypes;

    private boolean filterApplied;
    private boolean syncOnly;
    private boolean flashCardPending;
    private boolean badgeRefresh;
    private boolean feedsLoaded;
    private boolean groupsUpdated;

    /** The feed list; never null. */
    public ArrayList<Highlight> getAnnotations() {
        if (annotations == null) {
            annotations = new ArrayList<Highlight>();
        }
        return annotations;
    }

    /** Takes the presenter's filtered list and tells the observers (the feed tabs) that it changed. */
    public void setAnnotations(ArrayList<Highlight> list) {
        annotations = list != null ? list : new ArrayList<Highlight>();
        setChanged();
        notifyObservers(new DataEvent("annotationsUpdated", annotations));
    }

    /** Drops one annotation from the feed list (a null or unknown one changes nothing) and tells the observers. */
    public void removeAnnotation(Highlight highlight) {
        if (highlight != null && getAnnotations().remove(highlight)) {
            setChanged();
            notifyObservers(new DataEvent("annotationRemoved", highlight));
        }
    }

    /** Chapter and topic ids the feed is filtered by; empty means every chapter. */
    public ArrayList<String> getChapterIds() {
        return chapterIds;
    }

    public void setTags(ArrayList<String> tags) {
        chapterIds = tags != null ? tags : new ArrayList<String>();
        badgeRefresh = true;
    }

    /** Annotation types the feed is filtered by; empty means every type. */
    public ArrayList<String> getTypeFilters() {
        return typeFilters;
    }

    public void setTagTypes(ArrayList<String> types) {
        typeFilters = types != null ? types : new ArrayList<String>();
        badgeRefresh = true;
    }

    /** Group ids the feed is filtered by; empty means no group filter. */
    public ArrayList<String> getSelectedCollections() {
        return selectedCollections;
    }

    public void setSelectedCollections(ArrayList<String> collections) {
        selectedCollections = collections != null ? collections : new ArrayList<String>();
        badgeRefresh = true;
    }

    /** Choices staged by the filter screen's tabs until Apply; null when nothing is staged. */
    public ArrayList<String> getPendingTags() {
        return pendingTags;
    }

    public void setPendingTags(ArrayList<String> tags) {
        pendingTags = tags;
    }

    public ArrayList<String> getPendingTagNames() {
        return pendingTagNames;
    }

    public void setPendingTagNames(ArrayList<String> names) {
        pendingTagNames = names;
    }

    public ArrayList<String> getPendingTagTypes() {
        return pendingTagTypes;
    }

    public void setPendingTagTypes(ArrayList<String> types) {
        pendingTagTypes = types;
    }

    /** True once a filter has been applied: the presenter then filters instead of showing the plain feed. */
    public boolean isFilterMode() {
        return filterApplied;
    }

    public boolean isFilterApplied() {
        return filterApplied;
    }

    public void setFilterApplied(boolean applied) {
        filterApplied = applied;
    }

    /** True while a group filter is set. */
    public boolean isCollectionFilterEnabled() {
        return !selectedCollections.isEmpty();
    }

    /** True while only synced (tagged) annotations are shown. */
    public boolean isSyncOnly() {
        return syncOnly;
    }

    public void setSyncOnly(boolean value) {
        syncOnly = value;
    }

    public boolean hasFlashCardPending() {
        return flashCardPending;
    }

    public void setFlashCardPending(boolean pending) {
        flashCardPending = pending;
    }

    /** True when the filter badges must be redrawn (a filter changed since the feed screen last drew them). */
    public boolean isBadgeRefreshNeeded() {
        return badgeRefresh;
    }

    public void setBadgeRefresh(boolean refresh) {
        badgeRefresh = refresh;
    }

    public void setFeedsLoaded(boolean loaded) {
        feedsLoaded = loaded;
    }

    public void setGroupsUpdated(boolean updated) {
        groupsUpdated = updated;
    }
}
