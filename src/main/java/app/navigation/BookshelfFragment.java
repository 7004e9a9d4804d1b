package app.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tordenex.bookshelf.BookshelfActivity;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import app.book.Book;
import app.book.UserEntitlement;
import app.bookshelf.BookshelfAdapter;
import app.core.ServiceLocator;
import app.util2.AppConstants;
import events.DataEvent;

/**
 * One bookshelf tab: the books of a shelf as a grid or a list. Taps on a book and on its
 * download / cancel / more / borrow controls go to BookshelfActivity.update as DataEvents
 * ("showOverview", "addBookForDownload", ...), which hands them to the bookshelf mediator.
 * Pulling the shelf down from its top asks the mediator to fetch it again ("fetchBookshelfData").
 */
public class BookshelfFragment extends Fragment {

    private BookshelfActivity activity;
    private BookshelfAdapter adapter;
    private ArrayList<Book> books = new ArrayList<Book>();
    private String listType = "";
    private String viewMode;
    private GridView gridView;
    private float pullStartY = -1;
    private View footer;
    private View statusLayout;
    private TextView statusText;

    public BookshelfFragment() {
    }

    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        gridView = (GridView) view.findViewById(R.id.bookshelf_grid);
        footer = view.findViewById(R.id.bookshelf_footer);
        statusLayout = view.findViewById(R.id.bookshelf_status_layout);
        statusText = (TextView) view.findViewById(R.id.txt_bookshelf_status);
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pullStartY = atTop() ? event.getY() : -1;
                } else if (event.getAction() == MotionEvent.ACTION_UP && pullStartY >= 0) {
                    float pulled = event.getY() - pullStartY;
                    pullStartY = -1;
                    if (pulled > 120 * getResources().getDisplayMetrics().density && atTop()) {
                        ServiceLocator.getInstance().sendEvent("fetchBookshelfData", Boolean.TRUE);
                    }
                }
                return false;
            }
        });
        if (getActivity() instanceof BookshelfActivity) {
            attachActivity((BookshelfActivity) getActivity());
        }
        return view;
    }

    /** Keeps the host that receives this tab's events. */
    public void setActivity(BookshelfActivity activity) {
        this.activity = activity;
    }

    /** Binds the tab's views to the host: the adapter and the grid/list mode it keeps. */
    public void attachActivity(BookshelfActivity activity) {
        this.activity = activity;
        String mode = activity.getViewMode();
        if (adapter == null || mode == null || !mode.equals(viewMode)) {
            applyViewMode(mode);
        }
    }

    /** Shows these books (null shows an empty shelf). */
    public void setBooks(ArrayList<Book> items) {
        books = items != null ? items : new ArrayList<Book>();
        if (adapter != null) {
            adapter.setItems(books);
            adapter.notifyDataSetChanged();
        }
    }

    /** Shows these books, keeping the scroll position of the shelf. */
    public void updateBooks(ArrayList<Book> items) {
        int first = gridView != null ? gridView.getFirstVisiblePosition() : 0;
        setBooks(items);
        if (gridView != null && first < books.size()) {
            gridView.setSelection(first);
        }
    }

    /** The membership of this tab decides which subscription the rows show (expiry, badges). */
    public void setEntitlement(UserEntitlement membership) {
        String type = membership != null ? membership.getType() : "";
        if (!type.equals(listType)) {
            listType = type;
            applyViewMode(viewMode);
        }
    }

    public void setViewMode(String mode, ArrayList<Book> items) {
        if (items != null) {
            books = items;
        }
        applyViewMode(mode);
    }

    public void setGridVisibility(int visibility) {
        if (gridView != null) {
            gridView.setVisibility(visibility);
        }
    }

    public void setFooterVisibility(int visibility) {
        if (footer != null) {
            footer.setVisibility(visibility);
        }
    }

    public void showMessage(String message) {
        if (statusLayout != null) {
            statusText.setText(message);
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideStatus() {
        if (statusLayout != null) {
            statusLayout.setVisibility(View.GONE);
        }
    }

    /** Redraws the rows from the books they hold. */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Takes the current tab's books from the host again. */
    public void reload() {
        if (activity != null) {
            setBooks(activity.getTabItems(activity.getSelectedTabName()));
        }
    }

    /** Back to the top of the shelf, with the status message gone. */
    public void reset() {
        hideStatus();
        if (gridView != null) {
            gridView.setSelection(0);
        }
        refresh();
    }

    /** Called when the bookshelf comes back to the front: rows may have changed meanwhile. */
    public void resume() {
        refresh();
    }

    private boolean atTop() {
        return gridView.getFirstVisiblePosition() == 0
                && (gridView.getChildCount() == 0 || gridView.getChildAt(0).getTop() >= 0);
    }

    private void applyViewMode(String mode) {
        viewMode = mode != null ? mode : AppConstants.gridViewMode;
        if (gridView == null || getContext() == null) {
            return;
        }
        boolean list = viewMode.equals(AppConstants.listViewMode);
        gridView.setNumColumns(list ? 1 : GridView.AUTO_FIT);
        adapter = new BookshelfAdapter(getContext(),
                list ? R.layout.bookshelf_list_item : R.layout.bookshelf_grid_item, books, listType) {
            @Override
            public void onViewClick(View v) {
                post("showOverview", String.valueOf(v.getTag()));
            }

            @Override
            public void onDownloadStatus(Integer newValue) {
                // Progress (3) redraws its own row; a finished, cancelled or failed download may
                // change the row's controls.
                if (newValue != null && newValue != 3 && gridView != null) {
                    gridView.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }

            @Override
            public void onItemClick(View v) {
                String tag = String.valueOf(v.getTag());
                if (tag.startsWith("downloadBtn_")) {
                    post("addBookForDownload", tag.substring("downloadBtn_".length()));
                } else if (tag.startsWith("cancelBtn_")) {
                    post("cancelAnnotationDownload", tag.substring("cancelBtn_".length()));
                } else if (tag.startsWith("moreBtn_")) {
                    showMoreMenu(v, tag.substring("moreBtn_".length()));
                } else {
                    // The borrow text carries the bare book id.
                    post("borrowBook", tag);
                }
            }
        };
        gridView.setAdapter(adapter);
    }

    /** The "more" menu of a book: delete its download, return a borrowed book, extend or buy, its groups. */
    private void showMoreMenu(View anchor, final String bookId) {
        Book book = null;
        for (Book b : books) {
            if (b.getBookId().equals(bookId)) {
                book = b;
            }
        }
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        if (book != null && book.getDownloadStatus() == 1) {
            menu.getMenu().add(0, 1, 0, R.string.COMMON_DELETE_TITLE);
        }
        if ("library".equals(listType)) {
            menu.getMenu().add(0, 2, 1, R.string.BOOKSHELF_RETURN_BOOK);
            menu.getMenu().add(0, 3, 2, R.string.BOOKSHELF_EXTEND_MEMBERSHIP);
        } else {
            menu.getMenu().add(0, 4, 3, R.string.BOOKSHELF_BUY_BOOK);
        }
        menu.getMenu().add(0, 5, 4, R.string.MYGROUP_ACTIONBAR_TITLE);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: post("deleteContent", bookId); break;
                    case 2: post("returnBook", bookId); break;
                    case 3: post("extendBook", bookId); break;
                    case 5: post("myGroups", bookId); break;
                    default: post("buyBook", bookId); break;
                }
                return true;
            }
        });
        menu.show();
    }

    private void post(String name, String bookId) {
        if (activity != null) {
            activity.update(null, new DataEvent(name, bookId));
        }
    }
}
