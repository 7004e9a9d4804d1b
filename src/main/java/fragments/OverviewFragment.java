/*
 * Builds its view in code: a status text above a list whose rows are plain label strings.
 * refreshEnrichments counts the current book's enrichments per type in KINDS order, then adds a
 * quiz count. It also shows or hides the status line by download status. It runs when the view is
 * created and may be called again by the host; before the adapter exists it does nothing.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.bookshelf.OverviewAdapter;
import app.core.ServiceLocator;

import org.cambridge.he.spiral.R;

/**
 * Overview "overview" tab: a status line (shown until the book is downloaded) over what the book holds, one row per
 * kind of enrichment with its count and icon (OverviewAdapter: "2 images", "1 audio", ..., then its quizzes).
 */
public class OverviewFragment extends Fragment {

    /** Enrichment types with their singular and plural labels; the order is the book's type order (Book.moveTypesFirst). */
    private static final Object[][] KINDS = {
        {"image", R.string.OVERVIEW_IMAGE, R.string.OVERVIEW_IMAGES},
        {"gallery", R.string.OVERVIEW_GALLERY, R.string.OVERVIEW_GALLERIES},
        {"video", R.string.OVERVIEW_VIDEO, R.string.OVERVIEW_VIDEOS},
        {"audio", R.string.OVERVIEW_AUDIO, R.string.OVERVIEW_AUDIOS},
        {"tip", R.string.OVERVIEW_TIP, R.string.OVERVIEW_TIPS},
        {"file", R.string.OVERVIEW_FILE, R.string.OVERVIEW_FILES},
        {"html", R.string.OVERVIEW_HTML_PACKAGES, R.string.OVERVIEW_HTML_PACKAGES},
    };

    /**
     * Shared with the adapter; refreshEnrichments clears and refills it in place.
     */
    private final ArrayList<String> labels = new ArrayList<String>();
    private OverviewAdapter adapter;
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(getActivity());
        // 12 dp converted to pixels; for example, 36 px on a screen of density 3.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        statusView.setPadding(padding, padding, padding, padding);
        statusView.setText(R.string.OVERVIEW_DOWNLOAD_TO_VIEW_ENRICHMENTS);
        layout.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(getActivity());
        adapter = new OverviewAdapter(getActivity(), R.layout.adapter_overview_item, labels);
        listView.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take all the height left below the status line.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        refreshEnrichments();
        return layout;
    }

    /** Re-reads the book: what it holds, and the status line shown while it is not downloaded. */
    public void refreshEnrichments() {
        // Before onCreateView there is no adapter and no status view, so a call from the host is
        // ignored.
        if (adapter == null) {
            return;
        }
        labels.clear();
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            // One pass over all enrichments for each kind; types not listed in KINDS are never
            // counted.
            for (Object[] kind : KINDS) {
                int count = 0;
                for (ContentItem item : book.getEnrichments()) {
                    if (kind[0].equals(item.getType())) {
                        count++;
                    }
                }
                if (count > 0) {
                    // A count of 1 takes the singular label and any other count the plural; for
                    // example, 3 videos give "3 " followed by the OVERVIEW_VIDEOS text. Kinds with
                    // no items get no row.
                    labels.add(count + " " + getString(count == 1 ? (Integer) kind[1] : (Integer) kind[2]));
                }
            }
            // Quizzes are counted from the book's glossary-term entries and get their own row
            // after every enrichment kind.
            int quizzes = book.getGlossaryTerms().size();
            if (quizzes > 0) {
                labels.add(quizzes + " " + getString(quizzes == 1 ? R.string.OVERVIEW_QUIZ : R.string.OVERVIEW_QUIZZES));
            }
            // With no book, the labels stay empty and the status line keeps its last visibility.
            setStatusVisibility(book.getDownloadStatus() == 1 ? View.GONE : View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Calls made before the view exists are ignored, since statusView is set only in onCreateView.
     */
    public void setStatusVisibility(int visibility) {
        if (statusView != null) {
            statusView.setVisibility(visibility);
        }
    }
}
