/*
 * Builds a modal, untitled dialog for entering an access code and shows it as soon as it is
 * constructed. The code goes to the bookshelf mediator together with the forced flag and the
 * optional callback parameter. The done button stays dimmed and disabled until the field holds
 * non-blank text, and pressing Enter in the field also submits. A link opens a web page for
 * generating a code, built from the current user id and the app state. Call setForced before the
 * user submits, or the new flag is not sent.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordenex.webview.WebviewActivity;

import org.cambridge.he.spiral.R;

import app.bookshelf3.BookshelfMediator;
import app.core.Mediator;
import app.storage.Settings2;
import app.util2.AppState;

public class AccessCodeDialog {
	private Dialog dialog;
	private Button doneButton;
	private EditText codeEditText;
	private BookshelfMediator callback;
	private TextView generateLink;
	/**
	 * Passed unchanged to submitAccessCode; it is false unless setForced has been called.
	 */
	private boolean forced;
	private String callbackParam;

	/**
	 * setupViews shows the dialog, so it appears as soon as this constructor returns.
	 */
	public AccessCodeDialog(Activity activity, int layoutId, BookshelfMediator callback) {
		this.callback = callback;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		setupViews();
	}
	public AccessCodeDialog(Activity activity, int layoutId, Mediator  mediator, String callbackParam) {
		// Throws ClassCastException when the mediator is not a BookshelfMediator.
		this(activity, layoutId, (BookshelfMediator)mediator);
		this.callbackParam = callbackParam;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Dismissing first means any clicked view closes the dialog; the cancel button has no
			// branch below, so it only closes.
			dialog.dismiss();

			int id = v.getId();
			if (id == R.id.btn_done) {
				String code = codeEditText.getText().toString();
				// Only an exactly empty string is ignored here.
				if (code.equals(""))
					return;
				callback.submitAccessCode(code, forced, callbackParam);
			} else if (id == R.id.txtGenerateAccessCode) {
				openAccessCodePage();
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
			// Acts only on the key-up of Enter, so the key-down does not submit a second time.
			if (KeyEvent.KEYCODE_ENTER == keyCode) {
				if (KeyEvent.ACTION_UP == event.getAction()) {
					String code = codeEditText.getText().toString();
					if(!code.trim().equals("")){
						dialog.dismiss();
						// Consumes Enter when a code is sent; a blank field returns false so
						// Enter passes on.
						callback.submitAccessCode(code, forced, callbackParam);return true;
					}

				}
			}
			return false;
		}
	};

	private void setupViews() {
		generateLink = (TextView) dialog
				.findViewById(R.id.txtGenerateAccessCode);
		codeEditText = (EditText) dialog.findViewById(R.id.edt_code);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		// Starts disabled; the text watcher enables it once the trimmed text is non-empty.
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		codeEditText.setOnKeyListener(keyListener);
		codeEditText.addTextChangedListener(textWatcher);
		generateLink.setOnClickListener(clickListener);
		dialog.show();
	}

	public void disableView(View view) {
		view.setAlpha(0.50f);
		view.setEnabled(false);
	}

	public void enableView(View view) {
		view.setAlpha(1f);
		view.setEnabled(true);
	}

	public void openAccessCodePage() {
		AppState appState = AppState.getInstance();
		// Nothing opens while the app state is disabled.
		if(!appState.isEnabled())
			return;
		Intent intent = new Intent(dialog.getContext(), WebviewActivity.class);
		// The URL is the fixed base followed by the current user id and the app state's message,
		// separated by slashes.
		String url = "https://access.example/acg/home" + "/"
				+ Settings2.currentUserId + "/" + appState.getMessage();
		intent.putExtra("url", url);
		intent.putExtra("isEnrichmentSecured", false);
		String title = dialog.getContext().getString(R.string.GENERATE_ACCESS_CODE);
		intent.putExtra("title", title);
		dialog.getContext().startActivity(intent);
	}

	public void setForced(boolean s){
		forced = s;
	}

}
