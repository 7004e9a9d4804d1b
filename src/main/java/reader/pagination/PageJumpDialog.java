/*
 * Modal page-number prompt: the constructor builds and shows a title-less dialog from the given
 * layout, and the Done button, the Enter key and a text watcher together decide when the typed
 * text reaches the PageJumpListener. Done stays dimmed and disabled until the input holds
 * non-whitespace text. setListener has to be called before the user can confirm, because both
 * confirm paths call the listener directly.
 */
package reader.pagination;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.storage.Settings2;

import org.cambridge.he.spiral.R;

public class PageJumpDialog {
	private Activity activity;
	private Dialog dialog;
	private EditText pageInput;
	private Button doneButton;
	private boolean numericInput;
	private Resources resources;

	private PageJumpListener listener;

	/**
	 * Shared by Done and Cancel: both set the session id and dismiss the dialog, and only Done
	 * passes the text on.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Settings2.sessionId = "jumpToPageInput";
			dialog.dismiss();
			if (v.getId() == R.id.btn_done) {
				String userPageNumberInput = pageInput.getText().toString();
				// Only an exactly empty string is rejected here; whitespace-only text cannot
				// arrive this way because the watcher keeps Done disabled for it.
				if (!userPageNumberInput.equals("")) {
					listener.jumpToPage(userPageNumberInput, false);
				}
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s.toString().trim())) {
				enableView(doneButton);
			} else {
				disableView(doneButton);
			}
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
			// Acts on key release only, so one Enter press submits once; the event is consumed
			// only when text was submitted.
			if ((KeyEvent.KEYCODE_ENTER == keyCode)
					&& (KeyEvent.ACTION_UP == event.getAction())) {
				String input = pageInput.getText().toString();
				if (!TextUtils.isEmpty(input.trim())) {
					dialog.dismiss();
					listener.jumpToPage(input, false);
					return true;
				}
			}
			return false;
		}

	};

	public PageJumpDialog(Activity activity, int resourceLayoutID,
			Resources resources, boolean numericInput) {
		this.activity = activity;
		this.dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(resourceLayoutID);

		this.resources = resources;
		this.numericInput = numericInput;
		initViews();

	}

	private void initViews() {
		pageInput = (EditText) dialog.findViewById(R.id.edt_page_number);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		pageInput.setOnKeyListener(keyListener);
		pageInput.addTextChangedListener(textWatcher);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// Also dims the button to half opacity; the earlier setEnabled call only disabled it.
		disableView(doneButton);

		// Applied after the dialog is shown; when numericInput is false the layout's own input
		// type stays.
		if (this.numericInput)
			pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void setListener(PageJumpListener listener) {
		this.listener = listener;
	}

	/**
	 * Half alpha plus disabled is the disabled look; enableView restores full alpha.
	 */
	public void disableView(View view) {
		view.setAlpha((float) 0.5);
		view.setEnabled(false);
	}

	public void enableView(View view) {
		view.setAlpha((float) 1);
		view.setEnabled(true);
	}

}
