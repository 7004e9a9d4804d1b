package feedcontract;

import androidx.fragment.app.Fragment;

/** Base of the annotation feed's tab fragments: the feed screen asks the current tab to refresh. */
public abstract class FeedFragment extends Fragment {

    /** Redraws the tab from the feed model's current list. */
    public abstract void refresh();
}
