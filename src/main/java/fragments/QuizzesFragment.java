/*
 * Groups the book's glossary-term entries (its quizzes) into chapter groups and topic rows, once,
 * when the view is created. Each chapter gets its own row first, then one row per topic. The
 * adapter reads each row as a map by key. Both adapter callbacks, for reports and for widgets,
 * build a JSON message and go through launch. launch checks the argument gate and the download
 * status before handing the message to a SearchCallbacks host.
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

import app.book.Book;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.data.ChapterEntry;
import app.bookshelf.EnrichmentExpandableAdapter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview "quizzes" tab: the current book's quizzes by chapter and topic (EnrichmentExpandableAdapter). A tapped quiz
 * opens in the reader when "canLaunchQuiz" allows it and the book is downloaded; a report entry goes to the reader whole.
 */
public class QuizzesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        // Final so that the anonymous adapter's callbacks can read it.
        final Book book = library != null ? library.getCurrentBook() : null;
        boolean sample = book != null && Boolean.TRUE.equals(book.hasActivePortal());
        ArrayList<HashMap<String, Object>> chapters = new ArrayList<HashMap<String, Object>>();
        // With no book, the loop gets an empty list, so the book calls inside it never run on
        // null.
        for (BookOutline chapter : book != null ? book.getTocItems() : new ArrayList<BookOutline>()) {
            ArrayList<HashMap<String, Object>> topics = new ArrayList<HashMap<String, Object>>();
            ArrayList<String> topicIds = new ArrayList<String>();
            for (BookOutline.OutlineTopic topic : chapter.getTopics()) {
                topicIds.add(topic.getId());
            }
            // The chapter's own row comes first, then topics in contents order. For example,
            // topics t1 and t2, with quizzes in t2 and in an unknown topic x, give row "" (holding
            // x's quiz) and row t2.
            addTopic(topics, "", "", chapter.getId(), topicIds, book.getGlossaryTerms());
            for (BookOutline.OutlineTopic topic : chapter.getTopics()) {
                addTopic(topics, topic.getId(), topic.getTitle(), chapter.getId(), topicIds, book.getGlossaryTerms());
            }
            if (!topics.isEmpty()) {
                HashMap<String, Object> group = new HashMap<String, Object>();
                group.put("chapName", chapter.getTitle());
                // For a full book every chapter gets true; for a sample book, only chapters whose
                // getForSample is true do.
                group.put("isSample", !sample || chapter.getForSample());
                group.put("topicsQuiz", topics);
                chapters.add(group);
            }
        }
        ExpandableListView listView = new ExpandableListView(getActivity());
        listView.setAdapter(new EnrichmentExpandableAdapter(getActivity(), chapters, true) {
            @Override
            public void openReport(String chapterDetails) {
                try {
                    // The report details must parse as a JSON object; on a parse error the error
                    // is printed and nothing is launched.
                    launch(new JSONObject(chapterDetails));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void openWidget(String url, String spineId) {
                try {
                    JSONObject idref = new JSONObject();
                    idref.put("spineId", spineId);
                    JSONObject data = new JSONObject();
                    data.put("key", book.getBookId());
                    data.put("href", url);
                    data.put("idref", idref.toString());
                    // idref is nested as a JSON string holding spineId, and launch origin 1
                    // matches the contents tab.
                    data.put("readerLaunchOrigin", 1);
                    launch(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void launch(JSONObject data) {
                Bundle args = getArguments();
                // A missing argument bundle or flag blocks the launch. A book whose download
                // status is not 1, or a host without SearchCallbacks, also drops the tap silently.
                boolean canLaunchQuiz = args != null && args.getBoolean("canLaunchQuiz", false);
                if (canLaunchQuiz && book.getDownloadStatus() == 1 && getActivity() instanceof SearchCallbacks) {
                    ((SearchCallbacks) getActivity()).onSearchResponse(data);
                }
            }
        });
        // Every group starts expanded.
        for (int i = 0; i < chapters.size(); i++) {
            listView.expandGroup(i);
        }
        return listView;
    }

    /** The quizzes of a topic (topicName, list_quiz); the chapter's own row (topicId "") takes those of no known topic. */
    private static void addTopic(ArrayList<HashMap<String, Object>> topics, String topicId, String topicName, String chapterId,
                                 ArrayList<String> topicIds, ArrayList<ChapterEntry> quizzes) {
        ArrayList<ChapterEntry> list = new ArrayList<ChapterEntry>();
        for (ChapterEntry quiz : quizzes) {
            // For the chapter's own row, a quiz belongs unless its topic id is one of the
            // chapter's topics, so a null or unknown topic lands there. For a topic row, the ids
            // must match exactly.
            boolean ownTopic = topicId.equals("") ? !topicIds.contains(quiz.getTopicId()) : topicId.equals(quiz.getTopicId());
            // The chapter id must match in both cases, so quizzes of chapters missing from the
            // contents appear nowhere.
            if (chapterId.equals(quiz.getChapterId()) && ownTopic) {
                list.add(quiz);
            }
        }
        // Rows without quizzes are skipped, and a chapter whose rows are all skipped gets no
        // group.
        if (!list.isEmpty()) {
            HashMap<String, Object> topic = new HashMap<String, Object>();
            topic.put("topicName", topicName);
            topic.put("list_quiz", list);
            topics.add(topic);
        }
    }
}
