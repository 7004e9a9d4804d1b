package fragments;

/** The reader's table-of-contents screen (TOCActivity): the same list as the overview's contents tab. */
public class TocFragment extends ContentsFragment {
}
