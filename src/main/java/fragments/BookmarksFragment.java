/*
 * Builds a two-level list from the current book's annotations, once, when the view is created.
 * Each annotation not marked deleted is placed under a chapter group and a topic row. chapterOf
 * and topicOf look up or append these maps in first-seen order. The adapter's open and delete
 * callbacks both wrap the id with message and pass it to the host, but only when the host
 * implements SearchCallbacks. Every group is expanded once the list is built.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import app.annotation2.Annotation;
import app.book.Book;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.bookshelf.BookmarkChapterAdapter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview "bookmarks" tab and BookmarksActivity: the current book's bookmarks by chapter and topic (BookmarkChapterAdapter).
 * An opened bookmark is handed back to the reader ({"type":"bookmark","id"}); a deleted one goes to the reader the same
 * way as an annotations message, which deletes it there.
 */
public class BookmarksFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no library model or no current book, the list stays empty and the view is still
        // returned.
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        ArrayList<HashMap<String, Object>> chapters = new ArrayList<HashMap<String, Object>>();
        if (book != null) {
            for (Annotation bookmark : book.getSpineItems()) {
                // getDeleted may be null; null counts as not deleted, so only annotations flagged
                // TRUE are skipped.
                if (bookmark.getDeleted() == null || !bookmark.getDeleted()) {
                    // chapterOf returns the chapter's topic list, and topicOf finds or appends the
                    // row in it. For example, two bookmarks in chapter c1 topic t1 plus one in c1
                    // with no topic give one c1 group with rows t1 and "".
                    topicOf(chapterOf(chapters, book, bookmark.getChapterId()), book, bookmark).add(bookmark);
                }
            }
        }
        ExpandableListView listView = new ExpandableListView(getActivity());
        listView.setAdapter(new BookmarkChapterAdapter(getActivity(), chapters) {
            @Override
            public void onBookmarkOpen(String bookmarkId) {
                if (getActivity() instanceof SearchCallbacks) {
                    ((SearchCallbacks) getActivity()).onSearchResponse(message(bookmarkId));
                }
            }

            @Override
            public void onBookmarkDeleted(String bookmarkId, int totalCount) {
                if (getActivity() instanceof SearchCallbacks) {
                    ((SearchCallbacks) getActivity()).onAnnotationsLoaded(message(bookmarkId));
                }
            }
        });
        // Expanding after the adapter is set shows every topic row without a tap; there is one
        // group per entry of chapters.
        for (int i = 0; i < chapters.size(); i++) {
            listView.expandGroup(i);
        }
        return listView;
    }

    /** The chapter's group (chapterId, chapName, topicsBookMark), added in the order bookmarks name chapters. */
    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, Object>> chapterOf(ArrayList<HashMap<String, Object>> chapters, Book book, String chapterId) {
        for (HashMap<String, Object> chapter : chapters) {
            // The first bookmark that names a chapter creates its group, so groups follow bookmark
            // order, not contents order.
            if (chapter.get("chapterId").equals(chapterId)) {
                return (ArrayList<HashMap<String, Object>>) chapter.get("topicsBookMark");
            }
        }
        BookOutline outline = book.findTocItem(chapterId);
        HashMap<String, Object> chapter = new HashMap<String, Object>();
        chapter.put("chapterId", chapterId);
        // When the contents have no such chapter, the raw chapter id is used as the title.
        chapter.put("chapName", outline != null ? outline.getTitle() : chapterId);
        chapter.put("pageNumber", "");
        chapter.put("topicsBookMark", new ArrayList<HashMap<String, Object>>());
        chapters.add(chapter);
        return (ArrayList<HashMap<String, Object>>) chapter.get("topicsBookMark");
    }

    /** The bookmark list of its topic row (topicId, topicName, level, list_bookmark); "" names the chapter itself. */
    @SuppressWarnings("unchecked")
    private static ArrayList<Annotation> topicOf(ArrayList<HashMap<String, Object>> topics, Book book, Annotation bookmark) {
        // A bookmark with no topic id goes into the chapter's own row, which is keyed by the empty
        // string.
        String topicId = bookmark.getTopicId() != null ? bookmark.getTopicId() : "";
        for (HashMap<String, Object> topic : topics) {
            if (topic.get("topicId").equals(topicId)) {
                return (ArrayList<Annotation>) topic.get("list_bookmark");
            }
        }
        String topicName = "";
        int level = 0;
        BookOutline outline = book.findTocItem(bookmark.getChapterId());
        // Takes the title and level from the chapter's contents entry. If nothing matches, the row
        // keeps an empty name and level 0; if several match, the last one wins.
        for (BookOutline.OutlineTopic item : outline != null ? outline.getTopics() : new ArrayList<BookOutline.OutlineTopic>()) {
            if (item.getId().equals(topicId)) {
                topicName = item.getTitle();
                level = item.getLevel();
            }
        }
        HashMap<String, Object> topic = new HashMap<String, Object>();
        topic.put("topicId", topicId);
        topic.put("topicName", topicName);
        // The page number shown for the row is that of the bookmark that created it.
        topic.put("pageNumber", bookmark.getPageNo());
        topic.put("level", level);
        topic.put("list_bookmark", new ArrayList<Annotation>());
        topics.add(topic);
        return (ArrayList<Annotation>) topic.get("list_bookmark");
    }

    /**
     * Opening and deleting both send this same object. If a put fails, the error is printed and
     * the object is returned as built so far.
     */
    private static JSONObject message(String bookmarkId) {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "bookmark");
            data.put("id", bookmarkId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
