package retag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cambridge.he.spiral.R;

/** "How to re-tag" help, shown as a dialog as soon as it is built (from the feed screen's link). */
public class RetagHelpDialog {

    public RetagHelpDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.FEEDS_HOW_TO_RETAG)
                .setMessage(R.string.FEEDS_RETAG_HELP_MESSAGE)
                .setPositiveButton(R.string.COMMON_BTN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
