/*
 * Connects the reader screen, its JavaScript bridge and the shared annotation, sync and library
 * models, so that annotations, bookmarks and cross-book links can be shown, edited, shared,
 * deleted and synced. Named events come in through handleMessage and are sent on to private
 * handlers. Page taps go from showAnnotationMenu through showAnnotationList and showAnnotations to
 * an AnnotationPopup, whose choices come back through performMenuAction and usually end in
 * handleRequest, which forwards to the bridge. Closing the reader runs setLoading, an optional
 * sync dialog and showError; the fetched annotations and bookmarks are then returned to a stored
 * JavaScript callback. onAttach, onRegister and reload must run first, because almost every method
 * uses the reader, the models and the bridge that they set.
 */
package app.annotation4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import app.annotation2.Annotation;
import app.annotation5.AnnotationActionListener;
import app.annotation5.AnnotationPopup;
import app.annotations2.AttachedFile;
import app.annotations2.AudioDownload;
import app.annotations2.BookLink;
import app.annotations2.FileAnnotation;
import app.annotations2.Highlight;
import app.annotations2.Highlight2;
import app.annotations2.Note;
import app.annotations2.WebLink;
import app.annotations2.AnnotationManager;
import app.book.Book;
import app.book.Group;
import app.book.Subscription;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.reader.AppUtils;
import app.book.reader.NetworkUtils;
import app.download.DownloadQueueManager;
import app.events.Facade;
import app.norvelia.GroupsDialog;
import app.media.MediaProxy;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.web.ReaderBridge;

import app.core.ViewMediator;

import ebook.content.SyncManager;

import jsbridge.AnnotationController;
import jsbridge.ReaderJsBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ServiceLocator;

import data.DataManager;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BridgeMessage;

/**
 * Uses one instance as the annotation controller, bridge, upload manager and popup listener at
 * once. Many interface methods act differently from what their names suggest, so read each body
 * before calling it from new code.
 */
@Instrumented
public class AnnotationsMediator extends ViewMediator implements ReaderBridge, AnnotationController, AnnotationUploadManager, AnnotationActionListener {
    /**
     * Set by setLoading. When true, the reader is finished once a sync ends in finishIfRequested
     * or fails offline in showError.
     */
    boolean finishOnExit = false;
    /**
     * Recomputed on every showAnnotations call. It is true only when the popup is anchored in the
     * feeds activity, and it is passed on to the menu.
     */
    private boolean feedsOwnsPopup = false;
    private ReaderActivity reader;
    private ReaderJsBridge jsBridge;
    /**
     * Replaced each time a popup is built. hideError dismisses it, and so does the positive delete
     * button in confirmDelete, which also clears it.
     */
    private AnnotationPopup annotationPopup;
    /**
     * Null until onBookmarkSelected finds a bookmark. The rename popup, the bookmark menu, the
     * "save" action and updateHighlight all read it without a null check.
     */
    private Annotation bookmarkModel;
    private AnnotationManager annotationProxy;
    private SyncManager readerSyncProxy;
    private BookshelfPresenter libraryProxy;
    private DownloadManagerProxy downloadProxy;
    private GroupsDialog sharePopup;
    /**
     * Set from the FEEDS_ACTIVITY_REF event. While it is non-null, dialogs and popups are created
     * on the feeds screen instead of the reader.
     */
    private FeedsActivity feedsActivity;
    private ReTagAnnotationActivity retagActivity;
    /**
     * Maps a spine id to a list of page numbers. It is read once in onRegister from the current
     * book, and getPageNumber uses only the first entry of each list.
     */
    private HashMap<String, ArrayList<String>> spineIdsByBook;
    /**
     * Updated as a side effect of getAnnotationsForBook, from whether the book has an active
     * portal, and returned by isSyncing.
     */
    private boolean crossBookEnabled;
    private ServiceLocator proxyManager;
    private Book bookModel;
    /**
     * Holds the builder of the alert currently shown. Both buttons and the dismiss listener set it
     * back to null.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set by attachActivity. While it is non-null, showAnnotationMenu does nothing, and
     * created-annotation previews and page-peeker results go to it.
     */
    private AnnotationActivity annotationActivity;
    /**
     * Stored by selectAnnotation and answered once in onBookmarksFetched, which then resets it to
     * an empty string.
     */
    private String pendingCallbackId = "";
    /**
     * Set in openAnnotation for page launches, and read and cleared by the first showAlertDialog
     * call that follows.
     */
    private boolean suppressDialogFocus = false; // next alert uses the reader as its context

    /**
     * Only registers the mediator name. The reader, the models and the bridge stay null until
     * onAttach, onRegister and reload run.
     */
    public AnnotationsMediator(Activity activity) {
        super("AnnotationsMediator", activity);
    }

    /**
     * Walks the current book's table of contents and returns true at the first item whose spine
     * list holds the id. An empty table of contents gives false.
     */
    private boolean containsSpine(String spine) {
        ArrayList<BookOutline> toc = bookModel.getTocItems();
        boolean exists = false;
        for (int i = 0; i < toc.size(); i++) {
            exists = containsSpineId(spine, toc.get(i).getSpineList());
            if (exists) {
                return true;
            }
        }
        return exists;
    }

    /**
     * Opens the selected annotation based on type
     */
    private void openAnnotation(JSONObject annotation, Boolean launchedFromPage) {
        try {
            String type, ownerName, annotationId = "";
            if (!launchedFromPage) {
                JSONArray annotations = annotation.getJSONArray("annotations");
                annotationId = (String) annotations.get(0);
            } else {
                annotationId = annotation.getString("id");
            }

            Highlight annotationObj = annotationProxy
                    .findAnnotationById(annotationId);
            String owner = annotationObj.getOwner();
            // "Uploaded" means owned by someone other than Settings2.currentUserId and not in
            // any library group. The same test appears in removeUnownedHighlights, launchHyperlink
            // and isEditable.
            Boolean uploaded = (!owner.equals(Settings2.currentUserId))
                    && !annotationProxy.containsAnyLibraryId(annotationObj
                    .getGroups());

            type = annotationObj.getType();
            ownerName = annotationProxy.getChapterName(owner);

            // Makes a delete alert raised by checkLinkedBook below open on the reader even when a
            // feeds activity is attached.
            if (launchedFromPage) {
                suppressDialogFocus = true;
            }
            JSONObject obj = annotationObj.toJson();

            // openInEdit is copied only when the caller supplied it, so the reader can tell an
            // edit request apart from a plain view.
            if (annotation.has("openInEdit"))
                obj.put("openInEdit", annotation.getBoolean("openInEdit"));

            if (type.equals("hyperlink")) {
                // A hyperlink whose target book is not available stops here, after checkLinkedBook
                // has shown either a toast or a delete alert.
                if (!checkLinkedBook(obj, uploaded)) {
                    return;
                }
            } else if (type.equals("voice")) {
                // Voice annotations are AudioDownload objects, and their download status goes to
                // the reader as downloadStatus.
                int status = ((AudioDownload) annotationObj).getDownloadStatus();
                obj.put("downloadStatus", status);
            }
            // Highlights need an "offset" in the incoming payload. If it is missing, a
            // JSONException is thrown, caught below, and the annotation is not opened.
            if (type.equals("highlight")) {
                obj.put("offset", annotation.getJSONObject("offset"));
            }
            obj.put("launchedFromPage", launchedFromPage);
            obj.put("ownerName", ownerName);
            reader.openAnnotation(obj, uploaded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the web browser.
     */
    private void launchBrowser(String url, Boolean hasData, Boolean emulator) {
        Uri action = Uri.parse(url);

        Intent myIntent = new Intent(Intent.ACTION_VIEW, action);
        if (!hasData)
            myIntent.setData(Uri.parse(url));
        if (emulator)
            myIntent.setClassName("com.android.browser",
                    "com.android.browser.BrowserActivity");

        reader.startActivity(myIntent);
    }

    /**
     * For page launches, builds a minimal {id, offset} object from the first array entry, so that
     * openAnnotation takes its "id" path. Other launches pass the payload through, and
     * openAnnotation reads the array itself.
     */
    private void openFirstAnnotation(boolean launchedFromPage,
                                     JSONObject annotation, JSONArray annotations) throws JSONException {
        if (launchedFromPage) {
            JSONObject obj = new JSONObject();
            obj.put("id", annotations.getString(0));
            obj.put("offset", annotation.getJSONObject("offset"));
            openAnnotation(obj, launchedFromPage);
        } else {
            openAnnotation(annotation, launchedFromPage);
        }
    }

    /**
     * Only the first attached file is considered. A download status of 3 opens the local copy; any
     * other status hands the annotation to the reader with the uploaded flag set to true.
     */
    private void openFileAnnotation(final FileAnnotation fileAnnotation) {
        if (fileAnnotation == null) {
            return;
        }
        AttachedFile fileObj = fileAnnotation.getFiles().get(0);
        if (fileObj == null) {
            return;
        }
        if (fileObj.getDownloadStatus() == 3) {
            // Status 3: open the local copy of the file.
            String folder = StorageLocations.getInstance().getFolderPath(
                    Settings2.currentBookId)
                    + "/files/";
            final String ex = getFileExtension(fileObj.getName());
            // The local path is the book's files folder, then the file id, then the extension
            // taken from the file's display name.
            final String current = folder + "/" + fileObj.getId() + ex;
            openFile(current);
        } else {
            reader.openAnnotation(fileAnnotation.toJson(), true);
        }
    }

    private void openWebLink(String url) {
        if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0
                && !url.startsWith("mailto")) {
            url = "http://" + url;
        }
        if (!url.equals("")) {
            try {
                launchBrowser(url, false, false);
            } catch (Exception e) {
                launchBrowser(url, true, true);
            }
        }
    }

    /**
     * Handles the actions when a link type annotation is selected
     */
    private void handleLinkAnnotation(Highlight annotation) {
        String type = annotation.getType();
        if (type.equals("hyperlink")) {
            if (((BookLink) annotation).getLinkedBookId().equals(Settings2.currentBookId)) {
                if (handleRequest(type, annotation.toJson(), "preview")) {
                    finishFeeds();
                }
            } else {
                openCrossBookLink(annotation.toJson(), true);
            }
        } else if (type.equals("file")) {
            openFileAnnotation((FileAnnotation) annotation);
        } else if (type.equals("weblink")) {
            reader.openWebLink(annotation.toJson());
        } else {
            reader.openAnnotation(annotation.toJson(), true);
        }
    }

    /**
     * Shows the menu for the selected annotation
     */
    private void showAnnotationList(JSONObject annotation, boolean launchedFromPage) {
        JSONObject offset = null;
        ArrayList<JSONObject> annotationList = new ArrayList<JSONObject>();

        try {
            JSONArray annotations = annotation
                    .getJSONArray("annotations");
            offset = annotation.getJSONObject("offset");

            for (int i = 0; i < annotations.length(); i++) {

                JSONObject a = new JSONObject();
                String anId = (String) annotations.get(i);
                JSONObject jsonAn = null;
                try {
                    jsonAn = new JSONObject(anId);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                if (jsonAn != null) {
                    // This is a compact annotation json probably glossary or
                    // link (crossbook link)
                    a = buildCompactAnnotation(jsonAn);
                } else {
                    a.put("id", anId);
                    Highlight annotationObj = annotationProxy
                            .findAnnotationById(anId);
                    a = buildAnnotationJson(annotationObj);
                }
                annotationList.add(a);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        showAnnotations(annotationList, offset, launchedFromPage);
    }

    /**
     * Does nothing when the native-components resource is set. Otherwise it overlays a bookmark
     * marker; a malformed payload leaves a null offset and an empty id.
     */
    private void addBookmark(JSONObject annot) {
        if (reader.getResources()
                .getBoolean(R.bool.useNativeComponents))
            return;
        JSONObject offset = null;
        String annotationId = "";
        try {
            offset = annot.getJSONObject("offset");
            annotationId = annot.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reader.showHighlightOverlay(offset, annotationId, "bookmark");
    }

    /**
     * Needs bookmarkModel to be set. The popup is built on the UI thread, anchored to the web view
     * and filled with the current title, and the listener makes the rename result come back
     * through onBookmarkAction.
     */
    private void showAnnotationPopup() {
        reader.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View tab = reader.findViewById(R.id.webView);
                annotationPopup = new AnnotationPopup(reader, tab);
                annotationPopup.showRenameBookmark(bookmarkModel.getTitle());
                annotationPopup.setListener(AnnotationsMediator.this);
            }
        });
    }

    /**
     * Selects the bookmark first, so that bookmarkModel is set before the posted runnable reads
     * its title.
     */
    private void showNamedBookmark(final JSONObject bookmark) {
        JSONObject annot = bookmark;
        try {
            onBookmarkSelected(annot.getString("id"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        reader.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View tab = reader.findViewById(R.id.webView);
                annotationPopup = new AnnotationPopup(reader, tab);
                annotationPopup.showBookmarkMenu(bookmark, reader.getDensity(),
                        bookmarkModel.getTitle());
                annotationPopup.setListener(AnnotationsMediator.this);
            }
        });
    }

    /**
     * Shares the highlight to selected groups check the saveGroups() for
     * post-call processing
     */
    private void shareAnnotation(final Highlight highlight, View anchor) {
        final JSONArray groups = highlight.getGroups();
        sharePopup = new GroupsDialog(reader, reader.findViewById(R.id.webView),
                toStringList(groups), getUploadQueue()) {
            @Override
            public void saveGroups(JSONArray selectedGroups) {
                AnnotationsMediator.this.saveGroups(selectedGroups,
                        highlight);
                AnnotationsMediator.this.hideError();
            }
        };
        sharePopup.show(null);
    }

    /**
     * Builds one menu row for a stored annotation, with a label and an icon chosen by type. Types
     * not listed keep an empty label and icon 0. The isEditable key stores the negation of
     * isEditable(), and the isLink key is always false here, unlike compact link rows.
     */
    private JSONObject buildAnnotationJson(Highlight annotation) {
        JSONObject obj = new JSONObject();
        String label = "";
        int icon = 0;
        String type = annotation.getType();
        annotation.getOwner();
        Boolean hideEdit = false;
        Boolean uploaded = false;
        Boolean editable = isEditable(annotation);

        try {

            if (type.equals("note")) {
                label = ((Note) annotation).getNoteText();
                icon = R.drawable.menu_annotation_note;
                hideEdit = false;
                uploaded = false;
            } else if (type.equals("highlight")) {
                label = reader
                        .getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
                icon = R.drawable.menu_annotation_highlight;
                hideEdit = true;
                Highlight2 highlight2 = (Highlight2) annotation;
                Log.d("", "highlight color :: " + highlight2.getCssClass());

                obj.put("cssClass", highlight2.getCssClass());

                // The highlighted text is added only when the highlights-in-feeds resource is
                // true.
                if (reader.getResources().getBoolean(
                        R.bool.highlights_in_feeds)) {
                    obj.put("selectedText", highlight2.getSelectedText());
                }
            } else if (type.equals("hyperlink")) {
                label = ((BookLink) annotation).getLabel();
                obj.put("linkedBookTitle",
                        ((BookLink) annotation).getLinkedBookTitle());
                obj.put("linkedChapterTitle",
                        ((BookLink) annotation).getLinkedChapterTitle());
                icon = R.drawable.menu_annotation_hyperlink;
                hideEdit = false;

            } else if (type.equals("weblink")) {
                label = ((WebLink) annotation).getLabel();
                obj.put("link", ((WebLink) annotation).getUrl());
                icon = R.drawable.menu_annotation_weblink;
                hideEdit = false;
            } else if (type.equals("voice")) {
                label = ((AudioDownload) annotation).getLabel();
                icon = R.drawable.menu_annotation_voice;
                hideEdit = false;
            } else if (type.equals("file")) {
                label = ((FileAnnotation) annotation).getLabel();
                icon = R.drawable.menu_annotation_file;
                hideEdit = false;
            } else if (type.equals("flashcard")) {
                label = annotation.getSideA();
                icon = R.drawable.flash_card_blue;
                hideEdit = false;
            }

            obj.put("id", annotation.getId());
            obj.put("label", label);
            obj.put("type", annotation.getType());
            obj.put("annotationIcon", icon);
            obj.put("isEditable", !editable);
            obj.put("hideEdit", hideEdit);
            obj.put(AppConstants.isLinkKey, uploaded);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Turns a compact page item into a menu row. A glossary row carries the glossary id and the x
     * and y coordinates. A link row has an empty id, the target link, and both link flags set to
     * true. A missing key throws and leaves a partly filled row, which is still returned.
     */
    private JSONObject buildCompactAnnotation(JSONObject compactAnnotation) {
        JSONObject annotationObj = new JSONObject();
        try {
            String type = compactAnnotation.getString("type");
            if (type.equals("glossary")) {
                annotationObj.put("id", compactAnnotation.getString("glossaryId"));
                annotationObj.put("label", compactAnnotation.getString("glossaryLabel"));
                annotationObj.put("annotationIcon",
                        R.drawable.menu_annotation_glossary);
                annotationObj.put(AppConstants.isLinkKey, false);
                annotationObj.put("x", compactAnnotation.getString("x"));
                annotationObj.put("y", compactAnnotation.getString("y"));
            } else if (type.equals("link")) {
                annotationObj.put("id", "");
                annotationObj.put("label", compactAnnotation.getString("linkLabel"));
                annotationObj.put("annotationIcon",
                        R.drawable.menu_annotation_link);
                annotationObj.put("link",
                        compactAnnotation.getString("link"));
                annotationObj.put(AppConstants.isLinkKey, true);
                annotationObj.put(AppConstants.isPageLinkKey, true);
            }
            annotationObj.put("type", type);
            annotationObj.put("isEditable", false);
            annotationObj.put("hideEdit", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return annotationObj;
    }

    /**
     * Keeps a bookmark unless it has isDeleted set to true. For example,
     * [{id:a},{id:b,isDeleted:true}] gives [{id:a}]. Invalid JSON gives an empty array, and a
     * failure in the middle of the array keeps only what was collected before it.
     */
    private JSONArray filterDeletedBookmarks(String existingBookmarks) {
        JSONArray syncBookmarks = new JSONArray();
        JSONArray bookmarks;
        try {
            bookmarks = new JSONArray(existingBookmarks);
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                if (bookmark.has("isDeleted")) {
                    boolean isDeleted = Boolean.valueOf(bookmark
                            .getBoolean("isDeleted"));
                    if (!isDeleted)
                        syncBookmarks.put(bookmark);
                } else {
                    syncBookmarks.put(bookmark);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncBookmarks;
    }

    /**
     * Removes entries through the iterator so that the list can be changed while it is being
     * walked. Only "highlight" rows whose stored annotation exists and passes the uploaded test
     * are removed; ids that cannot be found are kept.
     */
    private void removeUnownedHighlights(ArrayList<JSONObject> annotations) {
        JSONObject annotation;
        ListIterator<JSONObject> iter = annotations.listIterator();

        while (iter.hasNext()) {
            boolean uploaded = false;
            boolean isHighlight = false;
            annotation = iter.next();
            String type = annotation.optString("type");
            if (type.equals("highlight")) {
                isHighlight = true;
            }
            if (isHighlight) {
                String annotationId = annotation.optString("id");
                Highlight annotationObj = annotationProxy
                        .findAnnotationById(annotationId);
                if (annotationObj != null) {
                    String owner = annotationObj.getOwner();
                    JSONArray groups = annotationObj.getGroups();
                    uploaded = (!owner.equals(Settings2.currentUserId))
                            && !annotationProxy.containsAnyLibraryId(groups);

                    if (uploaded) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * "Yes" starts a sync through showError, and "No" closes the reader straight away.
     */
    private void syncOrExit(boolean sync) {
        if (sync) {
            showError();
        } else {
            reader.finish();
        }
    }

    private void setFeedsActivity(FeedsActivity activity) {
        feedsActivity = activity;
    }

    private void setRetagActivity(ReTagAnnotationActivity activity) {
        retagActivity = activity;
    }

    private void showSyncDialog(String message) {
        new AlertDialog.Builder(reader)
                .setMessage(message)
                .setTitle(
                        reader.getResources().getString(
                                R.string.READER_SYNC_TITLE))
                .setPositiveButton(R.string.COMMON_BTN_YES,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                syncOrExit(true);
                            }
                        })
                .setNegativeButton(R.string.COMMON_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                syncOrExit(false);
                            }
                        }).show();
    }

    /**
     * The context is the feeds activity when one is attached, otherwise the reader, unless
     * suppressDialogFocus forces the reader once. "Yes" does not delete directly: it calls
     * performMenuAction("delete"), which leads to the confirmation in confirmDelete.
     */
    @SuppressLint("NewApi")
    private void showAlertDialog(String title, String message, final String annotationId) {
        Context ctx = feedsActivity != null ? feedsActivity : reader;
        if (suppressDialogFocus) {
            ctx = reader;
            suppressDialogFocus = false;
        }

        dialogBuilder = new AlertDialog.Builder(ctx);

        dialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.COMMON_BTN_YES,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Proceed and delete
                                dialog.dismiss();
                                dialogBuilder = null;
                                performMenuAction(
                                        "delete",
                                        annotationId, null);
                            }
                        })
                .setNegativeButton(R.string.COMMON_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialogBuilder = null;

                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dialogBuilder = null;

            }
        });
        // show it
        alertDialog.show();
    }

    /**
     * The message is chosen by type, ignoring case, with a generic text when the annotation is
     * null. On "Yes" the steps run in a fixed order: first the DELETE_FEEDS_ANNOTATION
     * notification, then local removal through setCategory, then the JavaScript "delete" through
     * handleRequest.
     */
    private void confirmDelete(final Highlight annotation) {
        String text = "";
        Context ctx = feedsActivity != null ? feedsActivity : reader;
        if (annotation != null
                && annotation.getType().equalsIgnoreCase("highlight")) {
            text = ctx.getResources().getString(
                    R.string.ANNOTATION_HIGHLIGHT_DELETE_MESSAGE);
        } else if (annotation != null
                && annotation.getType().equalsIgnoreCase("flashcard")) {
            text = ctx.getResources().getString(
                    R.string.FLASHCARD_DELETE_MESSAGE);
        } else
            text = ctx.getResources().getString(
                    R.string.ANNOTATION_DELETE_MESSAGE);

        new AlertDialog.Builder(ctx)
                .setMessage(text)
                .setTitle(ctx.getResources().getString(R.string.COMMON_DELETE_TITLE))
                .setPositiveButton(R.string.COMMON_BTN_YES,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                JSONObject obj = new JSONObject();
                                try {
                                    // For a null annotation this throws, the exception is caught,
                                    // and the null check below skips the queueing, so only the
                                    // popup is dismissed.
                                    obj.put("id", annotation.getId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (annotation != null) {
                                    queueAnnotation(obj);
                                    setCategory(annotation.getId());
                                    handleRequest(annotation.getType(), obj, "delete");
                                }
                                if (annotationPopup != null) {
                                    annotationPopup.dismissPopup();
                                    annotationPopup = null;
                                }
                            }
                        })
                .setNegativeButton(R.string.COMMON_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).show();
    }

    /**
     * Handles the notification for create action
     */
    private void onAnnotationCreated(final String annotation) {
        if (annotationActivity != null
                && annotationActivity.getResources().getBoolean(
                R.bool.annotationCreatePreview)) {
            try {
                JSONObject annotationObj = new JSONObject(annotation);
                String owner = annotationObj.getString("owner");
                String ownerName = annotationProxy.getChapterName(owner);
                annotationObj.put("launchedFromPage", true);
                annotationObj.put("ownerName", ownerName);
                annotationActivity.onAnnotationLoaded(annotationObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishIfRequested() {
        if (finishOnExit) {
            reader.finish();
        }
    }

    /**
     * Parses the JSON list that getPageUrl returns and checks it for the book id. When cross-book
     * links are off, that list holds only the current book.
     */
    private Boolean isBookInCrossBooks(String bookId) {
        String pageUrl = getPageUrl();
        JSONArray books = null;
        Boolean exists = false;

        try {
            books = new JSONArray(pageUrl);

            for (int i = 0; i < books.length(); i++) {
                JSONObject obj = (JSONObject) books.get(i);
                if (obj.getString("bookId").equals(bookId)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Entries can be JSON objects with a spineId or raw ids; if an entry cannot be parsed, the raw
     * string is compared. For example, the entries "s1" and {"spineId":"s2"} match both "s1" and
     * "s2". A null list gives false.
     */
    private Boolean containsSpineId(String spineId, ArrayList<String> spines) {
        if (spines != null) {
            for (int i = 0; i < spines.size(); i++) {
                String value = "";
                try {
                    JSONObject obj = new JSONObject(spines.get(i));
                    value = obj.getString("spineId");
                } catch (JSONException e) {
                    value = spines.get(i);
                }
                if (value.equals(spineId)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Only entries of type "bookmark" are forwarded to JavaScript. A malformed payload leaves the
     * type empty, so nothing is sent.
     */
    private void deleteBookmark(String bookmark) {
        JSONObject bookmarkObj;
        String type = "";
        String id = "";
        try {
            bookmarkObj = new JSONObject(bookmark);
            type = bookmarkObj.getString("type");
            id = bookmarkObj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (type.equals("bookmark")) {
            jsBridge.notifyJSObservers("deleteBookmark", id);
        }
    }

    private void finishFeeds() {
        if (feedsActivity != null) {
            feedsActivity.finish();
        }
        if (retagActivity != null) {
            retagActivity.finish();
        }
    }

    private void fetchSyncedData() {
        readerSyncProxy.requestFullSync();
    }

    /**
     * Returns the first problem found, in this order: status 3 gives "revokedBook", any expired
     * subscription gives "expired", and update type 1 or 2 gives "outdated". An empty string means
     * none of these apply, and getPageUrl requires that.
     */
    private String getBookStatus(Book book) {

        if (book.getBookStatus() == 3) {
            return "revokedBook";
        }

        ArrayList<Subscription> subscriptions = book.getSubscriptions();
        for (int i = 0; i < subscriptions.size(); i++) {
            if (subscriptions.get(i).getStatus().equals("expired")) {
                return "expired";
            }
        }

        int updateType = book.getUpdateRequiredType();
        if (updateType == 1 || updateType == 2) {
            return "outdated";
        }
        return "";
    }

    /**
     * Sets Settings2.currentBookId and the media root as side effects. The base URL is read only
     * after setMediaRoot.
     */
    private String buildBookDetails() {
        Book book = libraryProxy.getCurrentBook();
        Settings2.currentBookId = book.getBookId();
        MediaProxy mediaProxy = MediaProxy.getInstance();
        mediaProxy.setMediaRoot(book.getOpcrUrl());
        String mediaBaseUrl = mediaProxy.getBaseUrl();
        boolean enableProxy = reader.getResources().getBoolean(
                R.bool.ENABLE_MEDIA_PROXY);
        // The book JSON includes the media base URL and whether the media proxy resource is
        // enabled.
        return book.toJsonString(mediaBaseUrl, enableProxy);
    }

    /**
     * Takes the text after the last dot, so "notes.final.pdf" gives ".pdf". A name with no dot
     * gives the whole name with a dot in front.
     */
    private String getFileExtension(String fileName) {
        String[] splittedFile = fileName.split("\\.");
        String extension = splittedFile[splittedFile.length - 1];
        if (extension != null) {
            return "." + extension;
        }
        return "";
    }

    /**
     * Loads the linked book's table of contents, which also updates crossBookEnabled. Within each
     * item, a spine match records the item's URL, but a topic match in that same item then returns
     * the topic's URL instead. A topic match returns even when the spine did not match, and if
     * nothing matches the result is an empty string.
     */
    private String findPageHref(String bId, String ipsRef, String topicId) {
        ArrayList<BookOutline> tocItems = getAnnotationsForBook(bId);
        String href = "";
        for (int i = 0; i < tocItems.size(); i++) {
            BookOutline outlineItem = tocItems.get(i);
            String[] spines = outlineItem.getSpines();
            Boolean exists = false;
            for (int j = 0; j < spines.length; j++) {
                String spineId;
                try {
                    JSONObject temp = new JSONObject(spines[j]);
                    spineId = temp.getString("spineId");
                } catch (JSONException e) {
                    spineId = spines[j];
                }
                if (spineId.equals(ipsRef)) {
                    href = outlineItem.getUrl();
                    exists = true;
                    break;
                }
            }
            ArrayList<BookOutline.OutlineTopic> topics = outlineItem.getTopics();
            for (int j = 0; j < topics.size(); j++) {
                BookOutline.OutlineTopic topic = topics.get(j);
                if (topic.getId().equals(topicId)) {
                    href = topic.getUrl();
                    return href;
                }
            }
            if (exists) {
                return href;
            }
        }
        return href;
    }

    /**
     * A null result means there is no MIME type for the URL's extension, and openFile then shows
     * the not-supported toast.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Returns the first page number mapped to the spine, or an empty string when the map or the
     * entry is missing.
     */
    private String getPageNumber(String spineId) {
        if (spineIdsByBook != null) {
            ArrayList<String> pageNumbers = spineIdsByBook.get(spineId);
            if (pageNumbers != null) {
                return pageNumbers.get(0);
            }
        }
        return "";
    }

    /**
     * Entries that getString cannot read are logged and left out.
     */
    private ArrayList<String> toStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /*****************************************************************
     * Notification handler methods
     *****************************************************************/
    private void onAnnotationsFetched(String annotations) {
        JSONArray annotationList = new JSONArray();
        if (!annotations.equals("")) {
            try {
                annotationList = new JSONArray(annotations);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        readerSyncProxy.putSyncData("annotations", annotationList);
        libraryProxy.fetchBookmarks(Settings2.currentBookId);
    }

    /**
     * Online data is used as it is. Offline data first has its deleted bookmarks filtered out. The
     * value returned by putSyncData goes to the callback stored by selectAnnotation, and the id is
     * then cleared so it is answered only once.
     */
    private void onBookmarksFetched(String bookmarks) {
        JSONArray bookmarksArray = null;
        if (Settings2.onlineMode) {
            try {
                bookmarksArray = new JSONArray(bookmarks);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            bookmarksArray = filterDeletedBookmarks(bookmarks);
        }

        Object obj = readerSyncProxy.putSyncData("bookmarks", bookmarksArray);
        if (obj instanceof JSONObject)
            jsBridge.notifyGetDataCallback(pendingCallbackId, JSONObjectInstrumentation.toString((JSONObject) obj));
        else
            jsBridge.notifyGetDataCallback(pendingCallbackId, obj.toString());
        pendingCallbackId = "";
    }

    /**
     * An empty path means the file was never downloaded. Otherwise the file is opened by MIME type
     * in another app, and a toast is shown when no type is known or no app can handle it.
     */
    private void openFile(String filePath) {
        if (!filePath.equals("")) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                File file = new File(filePath);

                String type = getMimeType(filePath);
                if (type != null) {
                    intent.setDataAndType(Uri.fromFile(file), type);
                    reader.startActivity(intent);
                } else {
                    reader.showToast(reader.getResources().getString(
                            R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
                }

            } catch (ActivityNotFoundException e) {
                reader.showToast(reader.getResources().getString(R.string.ANNOTATION_FILE_APPLICATION_NOT_FOUND));
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            reader.showToast(reader.getResources().getString(R.string.ANNOTATION_FILE_NOT_DOWNLOADED));
        }
    }

    /**
     * When a feeds activity is attached, the popup is anchored in the feeds screen; otherwise it
     * is anchored to the reader's web view. Rows are filtered on the UI thread, and if nothing is
     * left, a "not owned" toast is shown on the reader instead of a menu.
     */
    private void showAnnotations(final ArrayList<JSONObject> items, final JSONObject offset,
                                 final boolean launchedFromPage) {
        feedsOwnsPopup = false;
        final Activity context;
        final View tab;
        if (feedsActivity != null) {
            tab = feedsActivity.getHighlightAnchor();
            feedsOwnsPopup = true;
            context = feedsActivity;
        } else {
            context = reader;
            tab = reader.findViewById(R.id.webView);
        }
        annotationPopup = new AnnotationPopup(context, tab);
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeUnownedHighlights(items);
                if (items.size() > 0) {
                    annotationPopup.showAnnotationMenu(items,
                            offset,
                            AppUtils.getInstance().getScreenDensity(
                                    context),
                            feedsOwnsPopup, launchedFromPage,
                            getCurrentBookAnnotations().size(),
                            bookModel
                                    .isGroupSuppression()
                    );
                } else {
                    AppUtils.getInstance();
                    AppUtils.showToast(
                            reader,
                            reader.getResources()
                                    .getString(
                                            R.string.highlight_not_owned),
                            0);
                }

            }
        });
        annotationPopup.setListener(AnnotationsMediator.this);
    }

    /**
     * Checks whether a book which contains the linked topic is available
     */
    private Boolean checkLinkedBook(JSONObject annotation, Boolean uploaded) {
        String linkedBookId = "", linkedBookTitle = "", id = "";
        try {
            linkedBookId = annotation.getString("linkedBookId");
            linkedBookTitle = annotation.getString("linkedBookTitle");
            id = annotation.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!isBookInCrossBooks(linkedBookId)) {
            String message;
            if (uploaded) {
                message = reader
                        .getString(R.string.ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED);
            } else {
                message = reader
                        .getString(R.string.ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED_DELETE);
            }
            if (!linkedBookTitle.equals("")) {
                message = message.replace("[]", "'" + linkedBookTitle
                        + "'");
            } else {
                message = message.replace("[]", "");
            }

            if (!uploaded) {
                showAlertDialog("Alert", message, id);
            } else {
                reader.showToast(message);
            }
            return false;

        }
        return true;
    }

    /***************************************************************
     * Public Interface Methods
     ***************************************************************/

    /**
     * A menu is clicked from AnnotationPopup
     *
     * @param action           type of action performed
     * @param annotationId     Id of the selected annotation
     * @param sharePopupAnchor the view used for anchoring the popup
     */
    @Override
    public void performMenuAction(String action, String annotationId,
                                  View sharePopupAnchor) {

        // A match on the scheme pattern treats the id as a web address; anything else is navigated
        // to as a page inside the book. There is no return here, so the later checks also run for
        // this action.
        if (action.equals("viewPageLink")) {
            Pattern pattern = Pattern.compile("^(mailto)|(http)|(https)?:i");
            Matcher matcher = pattern.matcher(annotationId);
            boolean matchFound = matcher.find();
            if (matchFound) {
                openWebLink(annotationId);
            } else {
                //Pageurl
                jsBridge.navigateToTopic(annotationId, false, true);
            }
        }
        // Glossary ids are not stored annotations, so the method returns before looking one up.
        if (action.equals("launchGlossaryPopup")) {
            jsBridge.notifyJSObservers("launchGlossaryPopup", annotationId);
            return;
        }
        Highlight annotation = annotationProxy.findAnnotationById(annotationId);
        JSONObject obj = new JSONObject();

        try {
            obj.put("id", annotationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "delete" shows a confirmation first, while "edit" and jump-to-annotation reopen the
        // annotation through its "id" path as a page launch.
        if (action.equals("delete")) {
            confirmDelete(annotation);

        } else if (action.equals("edit") || action.equals(AppConstants.jumpToAnnotationKey)) {

            try {
                obj.put("launchedFromPage", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            openAnnotation(obj, true);
        } else if (action.equals("share")) {
            shareAnnotation(annotation, sharePopupAnchor);
        }
    }

    /**
     * Returns the portal flag last set by getAnnotationsForBook; it is false until that method
     * runs.
     */
    @Override
    public boolean isSyncing() {
        return crossBookEnabled;
    }

    /**
     * Called when the annotation title is clicked from feeds
     */
    @Override
    public void setTitle3(String id) {
        Highlight annotation = annotationProxy
                .findAnnotationById(id);
        openAnnotation(annotation.toJson(), true);
        // Navigate to the marker position
        jsBridge.moveToAnnotation(id);
    }

    @Override
    public void addAnnotation(final JSONObject bookmark) {
        if (reader.getResources().getBoolean(R.bool.isNamedBookmark))
            // Named bookmark
            showNamedBookmark(bookmark);
        else
            // Un-named bookmark
            addBookmark(bookmark);
    }

    /**
     * Continues only when the linked book is available. It then stores a reading plan with href,
     * key and idref, and closes both the feeds screens and the reader. linkedSpineId may be a JSON
     * object, in which case its spineId is used, and the topic id comes from the stored BookLink,
     * or is empty when none is stored.
     */
    public void openCrossBookLink(JSONObject annotation, Boolean uploaded) {
        try {
            // Putting the value back only checks that linkedBookTitle is present; when it is
            // missing, the exception is logged.
            annotation.put("linkedBookTitle",
                    annotation.getString("linkedBookTitle"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Boolean exists = checkLinkedBook(annotation, uploaded);

        JSONObject ipsPlan = new JSONObject();

        if (exists) {
            try {
                String linkedBookId = annotation.getString("linkedBookId");
                String linkedIpsRef = annotation.getString("linkedSpineId");
                try {
                    JSONObject temp = new JSONObject(linkedIpsRef);
                    linkedIpsRef = temp.getString("spineId");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BookLink linkAnnotation = (BookLink) getBookById(annotation
                        .getString("id"));
                String topicId = (linkAnnotation != null) ? linkAnnotation
                        .getLinkedTopicId() : "";
                ipsPlan.put(
                        "href",
                        findPageHref(
                                linkedBookId,
                                linkedIpsRef,
                                topicId));
                ipsPlan.put("key", linkedBookId);
                ipsPlan.put("idref", linkedIpsRef);
            } catch (Exception e) {
                e.printStackTrace();
            }
            libraryProxy.setPlan(ipsPlan);
            finishFeeds();
            reader.finish();
        }
    }

    /**
     * Replaces the annotation's groups with the selection and sends an "update" through
     * handleRequest.
     */
    @Override
    public void mergeAnnotations(JSONObject selectedAnnotation,
                                 JSONArray selectedGroups) {
        String type = "";
        try {
            type = selectedAnnotation.getString("type");
            selectedAnnotation.put("groups", selectedGroups);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleRequest(type, selectedAnnotation, "update");

    }

    /**
     * Opens the stored hyperlink annotation, or the given link when none is stored.
     *
     * @param anotObj JSON holding the annotation id
     */
    @Override
    public void markAnnotation(JSONObject anotObj) {
        Log.d("JSLog", "launchHyperlink------");
        String id = "";
        try {
            id = anotObj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BookLink annotation = (BookLink) annotationProxy.findAnnotationById(id);
        Boolean uploaded = false;
        if (annotation != null) {
            uploaded = (!annotation.getOwner().equals(Settings2.currentUserId))
                    && !annotationProxy.containsAnyLibraryId(annotation
                    .getGroups());
            openCrossBookLink(annotation.toJson(), uploaded);

        } else {
            Log.d("JSLog", "launchCrossBookHyperlink------");
            openCrossBookLink(anotObj, uploaded);
        }
    }

    /**
     * @param action       action performed on the bookmark
     * @param bookmarkName bookmark id for delete, new title for save
     */
    @Override
    public void onBookmarkAction(String action, String bookmarkName) {
        switch (action) {
            case "edit":
                showAnnotationPopup();
                break;
            case "delete":
                JSONObject delBookmarkObj = new JSONObject();
                try {
                    delBookmarkObj.put("id", bookmarkName);
                    delBookmarkObj.put("type", "bookmark");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                deleteBookmark(delBookmarkObj.toString());
                break;
            case "save":
                JSONObject obj = bookmarkModel.toJson(false);
                try {
                    obj.put("title", bookmarkName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsBridge.notifyJSObservers("updateBookmark",
                        obj instanceof JSONObject ? JSONObjectInstrumentation.toString(obj) : obj.toString());
                break;

        }
    }

    /*
     * Returns the groups of the currently selected book
     */
    public ArrayList<Group> getCurrentBookAnnotations() {
        return libraryProxy.getCurrentBook().getItems();
    }

    /**
     * Sends the DELETE_FEEDS_ANNOTATION event for the annotation.
     */
    @Override
    public void queueAnnotation(JSONObject annotation) {
        sendNotification("DELETE_FEEDS_ANNOTATION", annotation);
    }

    /**
     * Returns true when the annotation belongs to any library group.
     */
    @Override
    public boolean hasPendingUpload(String annotationId) {
        Highlight annotation = annotationProxy
                .findAnnotationById(annotationId);
        return annotationProxy.containsAnyLibraryId(annotation
                .getGroups());

    }

    /**
     * Stops the annotation model from notifying this mediator after removal.
     */
    @Override
    public void onRemove() {
        super.onRemove();
        Facade facade = getFacade();
        if (annotationProxy != null) {
            annotationProxy.unregisterObserver();

        }
        facade.getModel("ANNOTATION_PROXY");
        facade.getModel("READER_SYNC_PROXY");
    }

    /**
     * Does nothing while an annotation activity is attached. A page tap shows the list when more
     * than one annotation is present or the open-single-directly resource is false. For example,
     * with the resource true, two ids give the list, while one note opens directly through
     * openFirstAnnotation. A highlight goes to the colour list when showHighlightColor is true.
     */
    @Override
    public void showAnnotationMenu(JSONObject jobj) {
        try {
            Log.d("reader", "launch annotations");
            if (annotationActivity != null) {
                return;
            }

            Boolean launchedFromPage = jobj.getBoolean("launchedFromPage");
            JSONArray annotations = jobj
                    .getJSONArray("annotations");
            boolean skipMenu = reader
                    .getResources()
                    .getBoolean(R.bool.openSingleAnnotationDirectly);
            int size = annotations.length();

            if ((launchedFromPage && !skipMenu)
                    || (launchedFromPage && (size > 1))) {
                // The list is built with launchedFromPage set to false, even though this branch is
                // reached only for page launches.
                showAnnotationList(jobj, false);
                return;
            }

            String annotationId = (String) annotations.get(0);
            Highlight annotationObj = annotationProxy
                    .findAnnotationById(annotationId);
            if (reader.getResources().getBoolean(R.bool.showHighlightColor)
                    && annotationObj.getType().equals("highlight")) {
                showAnnotationList(jobj, true);
            } else {
                openFirstAnnotation(launchedFromPage, jobj, annotations);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the bookmark with the id given in the JSON
     */
    @Override
    public void onHighlightDataChanged(String bookmark) {
        String bookmarkId = "";
        try {
            JSONObject json = new JSONObject(bookmark);
            bookmarkId = json.getString("bookmarkId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        libraryProxy.removeBookmark(bookmarkId);
    }

    /**
     * Returns false before onRegister has set bookModel.
     */
    @Override
    public boolean isUploadEnabled() {
        if (bookModel != null) {
            return bookModel.isGroupSuppression();
        }
        return false;
    }

    /**
     * Passes the request on to handleRequest.
     */
    @Override
    public void saveUploadRequest(String groupIds, JSONObject annotation,
                                  String eventName) {
        handleRequest(groupIds, annotation, eventName);
    }

    // Called when select a bookmark
    @Override
    public void onBookmarkSelected(String title) {
        bookmarkModel = libraryProxy.findBookmarkById(title);
    }

    /**
     * Returns the table of contents of a book, loading it when empty
     */
    @Override
    public ArrayList<BookOutline> getAnnotationsForBook(String bookId) {
        Book book = libraryProxy.findBookById(bookId);
        crossBookEnabled = book.hasActivePortal();
        ArrayList<BookOutline> list = book.getTocItems();
        if (list.size() == 0) {
            libraryProxy.loadBookDetail(book, "toc", false);
            list = book.getTocItems();
        }
        return list;
    }

    @Override
    public void toggleAnnotation(JSONObject jobj) {
        String id = "";
        try {
            id = jobj.getString("id");
            jobj.getString("fileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileAnnotation annotation = (FileAnnotation) getBookById(id);

        if (annotation == null) {
            return;
        }
        openFileAnnotation(annotation);
    }

    @Override
    public void onAttach(String readerProxyName, Object annotationActivity) {
        super.onAttach(readerProxyName, annotationActivity);
        try {
            reader = (ReaderActivity) annotationActivity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(String message) {
        reader.showToast(message);
    }

    @Override
    public void clearBook(String bookId) {
        downloadProxy.stopRecording(bookId);
    }

    @Override
    public void onPopupDismissed() {
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
    }

    @Override
    public Highlight getBookById(String bookId) {
        Log.d("AnnotationMediator", "id:" + bookId);
        return annotationProxy.findAnnotationById(bookId);
    }

    @Override
    public ArrayList<Group> getUploadQueue() {
        return libraryProxy.getCurrentBook().getTeacherItems();
    }

    @Override
    public void setCategory(String annotationId) {
        annotationProxy.removeAnnotation(annotationId);
    }

    /**
     * Finishes the reader, or asks to sync first when there are unsynced changes
     */
    @Override
    public void setLoading(boolean loading) {
        finishOnExit = loading;
        JSONArray highlights = annotationProxy.getHighlightsJson();
        JSONArray deletedIds = annotationProxy.getDeletedIds();
        if (!libraryProxy.isBookmarksDirty() && highlights.length() <= 0
                && deletedIds.length() <= 0) {
            // Nothing to sync
            reader.finish();
        } else {
            showSyncDialog(reader.getResources().getString(
                    R.string.READER_SYNC_MESSAGE));
        }
    }

    @Override
    public void updateHighlight(String bm) {

        try {

            JSONObject updatedJson = new JSONObject(bm);
            String id = updatedJson.getString("id");
            if (id.equals(bookmarkModel.getId())) {
                bookmarkModel.fromJson(updatedJson);
            }
            bookmarkModel.setDirty(true);
            libraryProxy.setBookmarksDirty(true);

            bookmarkModel.notifyChange(
                    "editedBookmark",
                    bookmarkModel.getTitle());
            libraryProxy.syncCurrentBookmarks();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void removeUpload(String bookId) {
        if (NetworkUtils.getNetworkState(reader) < 1) {
            showToast(reader
                    .getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        } else {
            downloadProxy.downloadRecording(bookId);
        }
    }

    @Override
    public boolean handleRequest(final String type, JSONObject annotation,
                                 final String eventName) {
        JSONArray groups;
        if (eventName.equals("create")
                || eventName.equals("savePreview")) {
            try {
                if (annotation != null && annotation.has("groups")) {
                    groups = (JSONArray) annotation.get("groups");
                } else {
                    if (annotation == null) {
                        annotation = new JSONObject();
                    }
                    groups = new JSONArray();
                    annotation.put("groups", groups);
                }
                groups.put(bookModel.getPrivateItem().getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendNotification("SET_ANNOTATIONS_VISIBLE");
        }
        if (eventName.equals("preview")) {
            String linkedBookId = null;
            try {
                linkedBookId = annotation.getString("linkedBookId");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (annotation.has("linkedSpineId")) {
                String linkedSpineId = null;
                if (linkedBookId != null && linkedBookId.equals(Settings2.currentBookId)) {
                    try {
                        linkedSpineId = annotation.getString("linkedSpineId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // linkedSpineId may be a JSON object such as {"spineId":"s9"}, which is
                    // unwrapped to "s9". A plain id fails to parse and is kept as it is.
                    try {
                        JSONObject temp = new JSONObject(linkedSpineId);
                        linkedSpineId = temp.getString("spineId");
                    } catch (JSONException e) {
                        // Ignore this exception
                    }

                    if (linkedSpineId != null && !containsSpine(linkedSpineId)) {
                        showToast(reader.getString(R.string.PAGE_NOT_EXIST));
                        return false;
                    }
                }
            }
        }
        jsBridge.processAnnotation(type, annotation, eventName);
        return true;
    }

    @Override
    public String getPageUrl() {
        JSONArray availableBooks = new JSONArray();
        String title;
        String bookId;
        if (reader.getResources().getBoolean(R.bool.crossBookHyperlink)) {
            ArrayList<Book> cBooks = libraryProxy.getBooks();
            for (int i = 0; i < cBooks.size(); i++) {
                Book book = cBooks.get(i);

                if (book.getDownloadStatus() == 1) {
                    if (getBookStatus(book).equals("")) {
                        JSONObject obj = new JSONObject();
                        bookId = book.getBookId();
                        title = book.getTitle();
                        try {
                            obj.put("bookId", bookId);
                            obj.put("title", title);
                            availableBooks.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            bookId = bookModel.getBookId();
            title = bookModel.getTitle();
            JSONObject obj = new JSONObject();
            try {
                obj.put("bookId", bookId);
                obj.put("title", title);
            } catch (Exception e) {
                e.printStackTrace();
            }
            availableBooks.put(obj);
        }
        return JSONArrayInstrumentation.toString(availableBooks);
    }

    @Override
    public void reload() {
        jsBridge = ReaderJsBridge.getInstance();
        jsBridge.addAnnotationsMediator(this);
    }

    @Override
    public boolean isOnline() {
        ArrayList<Highlight> feedAnnotations = annotationProxy
                .getFeedAnnotations();
        return (feedAnnotations.size() > 0);

    }

    /*
     * Clears the current selection in the reader
     */
    @Override
    public void flushPendingUploads() {
        jsBridge.removeSelection();
    }

    @Override
    public void sendMessage(JSONObject annotation) {
        String annotationId = "";
        try {
            annotationId = annotation.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Highlight annot = annotationProxy.findAnnotationById(annotationId);

        confirmDelete(annot);
    }

    @Override
    public void showError() {
        if (NetworkUtils.getNetworkState(reader) < 1) {
            AppUtils.showSnackbar(reader,
                    reader.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),
                    0);
            if (!Boolean.valueOf(reader
                    .getResources()
                    .getBoolean(R.bool.useNativeComponents))) {
                jsBridge.syncDataFailed();
            }
            if (finishOnExit) {
                reader.finish();
            }
        } else {
            String message = reader.getString(R.string.READER_SYNC_PROGRESS);
            DataManager.getInstance().showProgress(message, "", false);
            readerSyncProxy.requestAnnotationsById();
        }
    }

    @Override
    public void selectAnnotation(String callback) {
        pendingCallbackId = callback;
        JSONObject syncedData = readerSyncProxy.getSyncData();
        if (syncedData != null) {
            jsBridge.notifyGetDataCallback(callback, JSONObjectInstrumentation.toString(syncedData));
        } else {
            annotationProxy.loadLocalAnnotations(Settings2.currentBookId);
        }
    }

    @Override
    public void saveNote(String bm) {
        JSONObject bookmark = null;
        try {
            bookmark = new JSONObject(bm);
            bookmark.put("bookId", Settings2.currentBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        annotationProxy.addAnnotation(bookmark);
    }

    /**
     * Uses the same test as the uploaded flag: true for another user's annotation that is in no
     * library group.
     */
    public boolean isEditable(Highlight highlight) {
        return !highlight.getOwner().equals(Settings2.currentUserId)
                && !annotationProxy.containsAnyLibraryId(highlight
                .getGroups());
    }

    /*
     * Dismisses the annotation popup if it is shown
     */
    @Override
    public void hideError() {
        if (annotationPopup != null) {
            annotationPopup.dismissPopup();
        }
    }

    @Override
    public Annotation getAnnotationManager() {
        return bookmarkModel;
    }

    @Override
    public void handleMessage(BridgeMessage event) {

        String name = event.getName();
        String data = "";
        if (event.getBody() != null) {
            data = event.getBody().toString();
        }

        if (name.equals("ANNOTATIONS_FETCHED")) {
            onAnnotationsFetched(data);

        } else if (name.equals("BOOKMARKS_FETCHED")) {
            onBookmarksFetched(data);

        } else if (name.equals("SEND_SYNCED_DATA_TO_JS")) {
            // After the sync data goes to JavaScript, a searchCleared notification carries it on,
            // and the reader finishes if an exit was requested.
            JSONObject o = readerSyncProxy.getSyncData();
            if (o != null && jsBridge != null) {
                jsBridge.syncData(o instanceof JSONObject ? JSONObjectInstrumentation.toString(o) : o.toString());
                sendNotification("searchCleared", o);
            }
            finishIfRequested();

        } else if (name.equals("DATA_SYNCED")) {
            // The book details are built first, which sets the current book id and the media root,
            // and then the reader is loaded.
            if (jsBridge != null) {
                jsBridge.setBookDetails(buildBookDetails());
            }
            reader.loadReader();

        } else if (name.equals("FETCH_SYNCED_DATA")) {
            fetchSyncedData();

        } else if (name.equals("DELETE_ITEM")) {
            deleteBookmark(data);

        } else if (name.equals("updateGroups")) {

            jsBridge.notifyJSObservers("updateGroups", data);
            sendNotification("groupsUpdated");

        } else if (name.equals("pagePeekerDataFetched")) {
            Bitmap bitmap = (Bitmap) event.getBody();
            if (annotationActivity instanceof WeblinkActivity) {
                ((WeblinkActivity) annotationActivity).displayBitmap(bitmap);
                ((WeblinkActivity) annotationActivity).showButtons();
            }

        } else if (name.equals("pagePeekerError")) {

            if (annotationActivity instanceof WeblinkActivity) {
                ((WeblinkActivity) annotationActivity).showLoadError();
                ((WeblinkActivity) annotationActivity).hideButtons();
            }

        } else if (name.equals("annotationCreated")) {
            onAnnotationCreated(data);

        } else if (name.equals("ERROR_IN_SYNC")) {
            finishIfRequested();
        } else if (name.equals("EDIT_ANNOTATION_FROM_FEEDS")) {
            try {
                showAnnotationMenu(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (name.equals("LAUNCH_ANNOTATION_FROM_FEEDS")) {
            setTitle3(data);

        } else if (name.equals("DELETE_ANNOTATION_FROM_FEEDS")) {
            try {
                sendMessage(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (name.equals("FEEDS_ACTIVITY_REF")) {
            FeedsActivity feedsAc = (FeedsActivity) event.getBody();
            setFeedsActivity(feedsAc);

        } else if (name.equals("RETAG_ACTIVITY_REF")) {
            ReTagAnnotationActivity retagAc = (ReTagAnnotationActivity) event
                    .getBody();
            setRetagActivity(retagAc);

        } else if (name.equals("launchLinkAnnotation")) {
            handleLinkAnnotation((Highlight) event.getBody());
        }
    }

    /**
     * Gives the highlight's JSON with the new groups to mergeAnnotations, which sends an "update".
     */
    public void saveGroups(JSONArray selectedGroups, Highlight selectedAnnotation) {
        mergeAnnotations(selectedAnnotation.toJson(), selectedGroups);
    }

    @Override
    public void updateNote(String annotationId) {
        annotationProxy.updateAnnotation(annotationId);
    }

    @Override
    public void attachActivity(AnnotationActivity annotationActivity2) {
        annotationActivity = annotationActivity2;

    }

    @Override
    public void saveHighlight(String annotation) {
        if (!Settings2.onlineMode) {
            try {
                JSONObject annotationJson = new JSONObject(annotation);
                annotationJson.put("isDirty", true);
                annotationJson.put("pageNo", getPageNumber(annotationJson.getString("spineId")));
                annotation = annotationJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        libraryProxy.addBookmark(annotation, false,
                Settings2.currentBookId, false);

    }

    @Override
    public void fetchPagePreview(String url) {
        annotationProxy.fetchPagePreview(url);
    }

    @Override
    public String[] getMessageNames() {
        return new String[]{"ANNOTATIONS_FETCHED", "BOOKMARKS_FETCHED",
                "SEND_SYNCED_DATA_TO_JS", "DATA_SYNCED",
                "FETCH_SYNCED_DATA", "DELETE_ITEM",
                "updateGroups", "pagePeekerDataFetched", "pagePeekerError",
                "annotationCreated", "ERROR_IN_SYNC",
                "LAUNCH_ANNOTATION_FROM_FEEDS",
                "EDIT_ANNOTATION_FROM_FEEDS",
                "DELETE_ANNOTATION_FROM_FEEDS",
                "FEEDS_ACTIVITY_REF", "launchLinkAnnotation",
                "RETAG_ACTIVITY_REF"};
    }

    @Override
    public void onRegister() {

        proxyManager = (ServiceLocator) getFacade();

        if (!proxyManager
                .hasModel("ANNOTATION_PROXY")) {
            annotationProxy = new AnnotationManager(
                    "ANNOTATION_PROXY");
            proxyManager.putModel(annotationProxy);
        } else {
            annotationProxy = (AnnotationManager) proxyManager
                    .getModelStrict("ANNOTATION_PROXY");
        }

        if (!proxyManager.hasModel("READER_SYNC_PROXY")) {
            readerSyncProxy = new SyncManager("READER_SYNC_PROXY");
            proxyManager.putModel(readerSyncProxy);
        } else {
            readerSyncProxy = (SyncManager) proxyManager
                    .getModelStrict("READER_SYNC_PROXY");
        }

        // Set the activity
        annotationProxy.setActivity(reader);

        libraryProxy = (BookshelfPresenter) proxyManager
                .getModelStrict("LIBRARY_PROXY");
        bookModel = libraryProxy.getCurrentBook();
        spineIdsByBook = bookModel.getPageNumbersBySpine();
        downloadProxy = (DownloadManagerProxy) proxyManager
                .getModelStrict("DOWNLOAD_PROXY");

        DownloadQueueManager.getInstance().setLibrary(annotationProxy);
        annotationProxy.setActivity(reader);

    }

    /*
     * Updates the css class of a highlight
     */
    @Override
    public void onMenuItemClick(String text, String style, String selectedText) {
        JSONObject obj = new JSONObject();
        String annotationId = style;
        Highlight annotation = annotationProxy.findAnnotationById(annotationId);
        try {
            obj.put("id", annotationId);
            obj.put("cssClass", text);
            if (reader.getResources().getBoolean(R.bool.highlights_in_feeds)) {
                obj.put("selectedText", selectedText);
            }
            obj.put("type", "highlight");
            if (annotation != null) {
                obj.put("groups", annotation.getGroups());
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        handleRequest("highlight", obj, "update");
    }

    @Override
    public void selectAllAnnotations() {
        if (feedsActivity != null) {
            feedsActivity.finish();
        }
    }


}
