/** Base of the annotation feed's tab fragments: the feed screen asks the current tab to refresh. */
package feedcontract;

import androidx.fragment.app.Fragment;

public abstract class FeedFragment extends Fragment {

    /** Redraws the tab from the feed model's current list. */
    public abstract void refresh();
}
