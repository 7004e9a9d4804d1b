/*
 * Builds a modal dialog for entering a group code, titled for joining or creating according to the
 * join flag, and shows it on construction. In join mode, a code with any character outside ASCII
 * letters, digits and hyphen brings up an invalid-character snackbar; any other code makes the
 * group activity refresh with it. In create mode, the activity opens a group with the entered
 * text. The done button and Enter in the field both submit, and done stays disabled until the
 * trimmed text is non-empty.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordenex.groups.MyGroupsActivity;

import org.cambridge.he.spiral.R;

import app.book.reader.AppUtils;

public class JoinGroupDialog {
	private Dialog dialog;
	private Button doneButton;
	private EditText codeEditText;
	private boolean joinMode;
	private MyGroupsActivity activity;
	private TextView titleView;

	public JoinGroupDialog(Activity activity2, boolean joinMode) {
		// The activity must be a MyGroupsActivity, or this cast throws ClassCastException.
		this.activity = (MyGroupsActivity) activity2;
		this.joinMode = joinMode;
		this.dialog = new Dialog(activity2);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_join_group);
		setupViews();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every click, cancel included, closes the dialog before the code is read.
			dialog.dismiss();
			if (v.getId() == R.id.btn_done) {
				// Trimmed, so surrounding spaces are neither validated nor passed on.
				String code = codeEditText.getText().toString().trim();
				if (code.equals(""))
					return;
				if (joinMode) {
					// E.g. "math-101" passes, while "math 101" fails on the space.
					if(code.matches(".*[^A-Za-z0-9-].*") || code.contains("\n")){
						AppUtils.showSnackbar(activity, activity.getResources().getString(R.string.MYGROUP_INVALID_CHARACTER), -1);
					} else {
						activity.refreshGroup(code);
					}
				} else
					activity.openGroup(code);
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = s.toString().trim();
			if (!TextUtils.isEmpty(text))
				enableView(doneButton);
			else
				disableView(doneButton);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (KeyEvent.KEYCODE_ENTER == keyCode) {
				if (KeyEvent.ACTION_UP == event.getAction()) {
					String code = codeEditText.getText().toString().trim();
					// The submit path runs only on the key-up of Enter, and only when the trimmed
					// text is non-blank.
					if(!code.equals("")) {
						if (code.equals(""))
							return false;
						dialog.dismiss();
						if(joinMode){
							if(code.matches(".*[^A-Za-z0-9-].*") || code.contains("\n")){
								AppUtils.showSnackbar(activity, activity.getResources().getString(R.string.MYGROUP_INVALID_CHARACTER), -1);
							} else {
								activity.refreshGroup(code);
							}
						} else
							activity.openGroup(code);
					}
				}
			}
			// Always false, so Enter still reaches default handling even after a submit.
			return false;
		}
	};

	private void setupViews() {
		titleView = (TextView) dialog.findViewById(R.id.txt_title);
		codeEditText = (EditText) dialog.findViewById(R.id.edt_code);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		// Starts disabled; the watcher toggles it on each text change.
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		codeEditText.addTextChangedListener(textWatcher);
		codeEditText.setOnKeyListener(keyListener);
		// The titles depend on joinMode, which the constructor sets before calling setupViews.
		updateTitles();
		dialog.show();
	}

	private void updateTitles() {
		if (!joinMode) { // create
			titleView.setText(activity.getString(R.string.MYGROUP_CREATE));
			codeEditText
					.setHint(activity.getString(R.string.MYGROUP_CREATE_HINT));
		} else {// join
			titleView.setText(activity
					.getString(R.string.MYGROUP_JOIN_GROUP));
			codeEditText.setHint(activity
					.getString(R.string.BOOKSHELF_JOIN_GROUP_HINT));
		}
	}

	public void disableView(View view) {
		view.setAlpha(0.50f);
		view.setEnabled(false);
	}

	public void enableView(View view) {
		view.setAlpha(1f);
		view.setEnabled(true);
	}

}
