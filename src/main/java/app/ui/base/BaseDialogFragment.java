package app.ui.base;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** Base of the app's bottom-sheet dialogs (e.g. the bookshelf sort list). */
public abstract class BaseDialogFragment extends BottomSheetDialogFragment {
}
