/*
 * Shows the current book's contents and turns a tap into a reader launch message for the host.
 * onCreateView registers this fragment as the book's observer and onDestroyView removes it, so
 * update runs only while the view exists. When the contents have been read, update refills the
 * adapter on the UI thread. Both click listeners go through open, which checks readability and the
 * sample rule before sending the JSON to a SearchCallbacks host.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.book.Book;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.bookshelf.TocAdapter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;
import events.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview "contents" tab: the current book's chapters with their topics (TocAdapter; a chapter's arrow shows its
 * topics). A tapped chapter or topic opens the reader there, when the book is downloaded and not blocked.
 */
public class ContentsFragment extends Fragment implements Observer {

    private TocAdapter adapter;
    /**
     * Kept so that update, the click listeners and onDestroyView all use the same book the
     * observer was added to.
     */
    private Book book;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            book.addObserver(this);
        }
        ExpandableListView listView = new ExpandableListView(getActivity());
        adapter = new TocAdapter(getActivity(), book != null ? book.getTocItems() : new ArrayList<BookOutline>(),
                book != null && Boolean.TRUE.equals(book.hasActivePortal()), isReadable(), false, true);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // book is not null here, since with no book the list has no groups. Returning true
                // consumes the tap, so a tap on the chapter row opens the chapter instead of
                // toggling its topics.
                BookOutline chapter = book.getTocItems().get(groupPosition);
                ArrayList<String> spines = chapter.getSpineList();
                // The target is the chapter's first spine item, or the chapter id when it has no
                // spine list; for example, spines [s3, s4] give spineId s3.
                open(spines != null && !spines.isEmpty() ? spines.get(0) : chapter.getId(), chapter.getUrl(), chapter);
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                BookOutline chapter = book.getTocItems().get(groupPosition);
                BookOutline.OutlineTopic topic = chapter.getTopics().get(childPosition);
                String[] spines = topic.getSpines();
                // A topic uses its own first spine, else its chapter's id, with its own url. The
                // chapter is still passed so that the sample rule is checked per chapter.
                open(spines != null && spines.length > 0 ? spines[0] : chapter.getId(), topic.getUrl(), chapter);
                return true;
            }
        });
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (book != null) {
            book.deleteObserver(this);
        }
    }

    /** The book's contents are read once it is downloaded. */
    @Override
    public void update(Observable observable, Object data) {
        // The cast expects every notification to carry a DataEvent. Other event names are ignored,
        // and nothing is redrawn once the fragment is detached and getActivity is null.
        if (((DataEvent) data).name.equals("tocDataPopulated") && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateData(book.getTocItems(), Boolean.TRUE.equals(book.hasActivePortal()), isReadable(), false, true);
                }
            });
        }
    }

    /** Downloaded and not revoked, expired or outdated ("bookStatus" of the overview's tabs). */
    private boolean isReadable() {
        Bundle args = getArguments();
        String bookStatus = args != null ? args.getString("bookStatus", "") : "";
        // Download status 1 means downloaded. Any non-empty bookStatus argument makes the book
        // unreadable.
        return book != null && book.getDownloadStatus() == 1 && bookStatus.equals("");
    }

    /** A sample (active portal) opens only its sample chapters. */
    private void open(String spineId, String href, BookOutline chapter) {
        // Returns without sending anything in three cases: the book is unreadable, an active
        // portal limits it to sample chapters and this chapter is not one, or the host cannot take
        // the message.
        if (!isReadable() || (Boolean.TRUE.equals(book.hasActivePortal()) && !chapter.getForSample())
                || !(getActivity() instanceof SearchCallbacks)) {
            return;
        }
        try {
            JSONObject idref = new JSONObject();
            idref.put("spineId", spineId);
            JSONObject data = new JSONObject();
            data.put("key", book.getBookId());
            data.put("href", href);
            data.put("frmTocClick", true);
            data.put("idref", idref.toString());
            // idref is nested as a JSON string holding spineId, not as an object.
            data.put("readerLaunchOrigin", 1);
            ((SearchCallbacks) getActivity()).onSearchResponse(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
