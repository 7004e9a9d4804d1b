/*
 * A dialog fragment that lists sort options from a resource array in a single-choice list. Tapping
 * an option passes it to the bookshelf activity, replays a deep link read from AppUtils if there
 * is one, and then dismisses the dialog. configure must run before the view is created, because
 * setupList reads deviceName and selectedSort with equals and fails if either is null. When the
 * op1Support flag is set and the device name is "eReader 1.0", two options are removed from the
 * list. On tablets, onStart caps the dialog's width at 800 pixels.
 */
package app.navigation;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tordenex.bookshelf.BookshelfActivity;

import app.ui.base.BaseDialogFragment;

import app.book.reader.AppUtils;

import org.apache.commons.lang.ArrayUtils;
import org.cambridge.he.spiral.R;

public class SortByDialog extends BaseDialogFragment {

    private ListView listView;
    /**
     * Set in onCreateView and read in onStart, which runs after it.
     */
    private boolean tablet;
    private String selectedSort;
    private BookshelfActivity bookshelfActivity;
    /**
     * This may be a trimmed copy of the resource array, and list position i always shows
     * sortOptions[i].
     */
    private String[] sortOptions;
    private String deviceName;
    private boolean op1Supported;


    public SortByDialog() {

    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                // In single-choice mode the list checks the tapped row before calling this
                // listener, so this position is the tapped row. It is -1 only when nothing is
                // checked.
                int pos = listView.getCheckedItemPosition();

                if (pos >= 0) {
                    bookshelfActivity.setSortOrder(sortOptions[pos]);
                    // The value is handed on as a deep link only when it is non-null and
                    // non-empty.
                    String deepLink = AppUtils.getInstance(). getSortType(getActivity());
                    if(deepLink != null && !deepLink.equals("")){

                        bookshelfActivity.handleDeepLink(deepLink);

                    }
                }

                // The dialog is dismissed in every case, including when nothing was checked.
                dismiss();

            }

        });
    }

    /**
     * A linear scan that returns the index of the first option equal to itemName, or 0 when there
     * is none. For example, with options [A, B, C], "C" gives 2 and "D" gives 0. setupList calls
     * it only after confirming a match, so the 0 fallback is not reached from there.
     */
    private int findSortIndex(String itemName) {

        int index=0;
        int retVal = 0;
        int i=0;
        index =  sortOptions.length;

        if ((sortOptions != null) && (index > 0)) {
            for (i = 0; i < index; i++) {
                if (itemName.equals(sortOptions[i])) {
                    retVal=i;
                    break;
                }
            }
        }else {
            retVal=0;
        }
        return retVal;
    }

    private void bindViews(View view) {

        listView = (ListView) view.findViewById( R.id.listView_language );

    }

    private void setupList() {

        sortOptions = getActivity().getResources().getStringArray(R.array.sortby);
        op1Supported = getActivity().getResources().getBoolean(R.bool.op1Support);

        // ArrayUtils.removeElement removes the first occurrence of each label, and a label that is
        // absent leaves the contents unchanged.
        if(op1Supported && deviceName.equals("eReader 1.0")) {

            sortOptions = (String[]) ArrayUtils.
                    removeElement(sortOptions,getActivity().getString(R.string.BOOKSHELF_LAST_READ));
            sortOptions = (String[]) ArrayUtils.
                    removeElement(sortOptions,getActivity().getString(R.string.BOOKSHELF_RECENTLY_ADDED));
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The adapter is built over the same array the click handler indexes, which keeps list
        // positions and sortOptions indexes aligned.
        ArrayAdapter<String> a = new ArrayAdapter<String>(getContext(),R.layout.sort_by_listview ,sortOptions);

        boolean found = false;

        listView.setDivider(null);
        listView.setDividerHeight(0);

        listView.setAdapter(a);

        for (int i=0; i < sortOptions.length; i++) {
            if (sortOptions[i].equals(selectedSort)) {
                found = true;
                break;
            }

        }
        // An empty or unknown current sort leaves no row checked.
        if(!selectedSort.equals("") && found) {
            listView.setItemChecked(findSortIndex(selectedSort), true);
        }

        // The listener is attached only after the adapter is set and the initial check is made.
        setupItemClick();
    }

    public void configure(BookshelfActivity theActivity, String sort, String deviceName) {

        bookshelfActivity = theActivity;
        selectedSort = sort;
        this.deviceName = deviceName;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sorrtby_bottomsheet,
                container, false);

        tablet = getActivity().getResources().getBoolean(R.bool.isTablet);

        bindViews(view);

        setupList();

        return view;

    }


    @Override
    public void onStart()
    {
        super.onStart();



        if(tablet)
        {
            Display display = ((WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Worked example: a 1200-pixel-wide display gives a width of 800, and a 600-pixel
            // display keeps 600. The height always fills the parent.
            int startWidth = metrics.widthPixels;
            int toSize = 800;
            int width = startWidth >= toSize ? toSize: startWidth;
            // This runs after super.onStart, by which point the dialog's window exists.
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

}
