/*
 * Builds a plain list of titles of the current book's other enrichments, reading the book from the
 * library model registered under "LIBRARY_PROXY". The list view is created in code with no layout
 * resource and is returned as the fragment's whole view.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.core.ServiceLocator;

/** Overview "teacher support" tab: the current book's other (non-image) enrichments, listed by title. */
public class TeacherSupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        // With no library model or no current book, the title list stays empty, so the tab shows
        // no rows instead of failing.
        Book book = library != null ? library.getCurrentBook() : null;
        ArrayList<String> titles = new ArrayList<String>();
        if (book != null) {
            for (ContentItem item : book.getOtherEnrichments()) {
                titles.add(item.getTitle());
            }
        }
        ListView listView = new ListView(getActivity());
        // Each title becomes one row of the platform's single-text-line item layout, in the order
        // the book returns its enrichments.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        return listView;
    }
}
