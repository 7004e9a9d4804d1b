/*
 * Collects email addresses to invite into a group and sends them through the shared
 * MyGroupsMediator, registering itself with the mediator for as long as it exists. Entered
 * addresses are validated and de-duplicated into invitees, which backs the list adapter directly,
 * so adding or removing an address only needs a data change notification. Done is enabled only
 * while invitees has at least one entry, and cancelling with entries asks before discarding them.
 */
package com.tordenex.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.tordenex.main.BaseActivity;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import app.groups2.AddMemberAdapter;
import app.mygroups.MyGroupsMediator;
import app.book.reader.AppUtils;
import app.core.ServiceLocator;

public class MyGroupInviteMemberActivity extends BaseActivity implements View.OnClickListener {
	private EditText emailInput;
	private Button addMembersButton;
	private Button cancelButton;
	private AddMemberAdapter inviteAdapter;
	private ActionBar actionBar;
	private MyGroupsMediator mediator;
	/**
	 * Shared with AddMemberAdapter as its data, so changes here show after notifyDataSetChanged.
	 */
	private ArrayList<String> invitees = new ArrayList<String>();
	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps a touch outside the window from finishing the activity and losing entered
		// addresses.
		this.setFinishOnTouchOutside(false);
		setContentView(R.layout.my_groups_invite_member_activity);

		mediator = (MyGroupsMediator) ServiceLocator.getInstance().getEventStrict("MyGroupsMediator");
		mediator.setInviteActivity(this);

		setupViews();
	}

	@Override
	protected void onDestroy() {
		Log.d("OnDestroy", "inside of MyGroupInviteMemberActivity.................................................................");
		// Unregisters from the mediator so it does not call back into a destroyed activity.
		mediator.setInviteActivity(null);
		super.onDestroy();
	}

	private void setupViews() {
		actionBar = getSupportActionBar();
		if (actionBar != null)
			setupActionBar();

		addMembersButton = (Button) findViewById(R.id.btn_add_members);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		doneButton = (Button) findViewById(R.id.btn_done);
		emailInput = (EditText) findViewById(R.id.edt_invite_id);

		addMembersButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		inviteAdapter = new AddMemberAdapter(this, invitees) {

			@Override
			public void removeMember(String email) {
				super.removeMember(email);
				// remove returns false for an address not in the list, in which case nothing is
				// refreshed; emptying the list disables Done again.
				if(invitees.remove(email)){
					inviteAdapter.notifyDataSetChanged();
					if(invitees.size()<=0){
						setButtonEnabled(doneButton, false);
					}
				}
			}


		};

		ListView listView = (ListView) findViewById(R.id.listView_invite_members);
		listView.setAdapter(inviteAdapter);
		// Done starts disabled because invitees is empty.
		setButtonEnabled(doneButton, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_members:
			addEmail();
			break;

		case R.id.btn_done:
			hideKeyboard();
			submitInvites();
			break;

		case R.id.btn_cancel:
			hideKeyboard();
			// Confirmation is only needed when there are addresses to lose.
			if(invitees.size()>0)
				confirmDiscard();
			else 
				finish();

			break;
		}
	}

	private void submitInvites() {
		// Passes the live invitees list with false, unlike the edit screen, which passes a copy of
		// its removal list with true.
		mediator.sendInvites(invitees,false);
	}	 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	private void setupActionBar() {
		actionBar.setTitle(getString(R.string.MYGROUP_EDIT));
		actionBar.setLogo((android.graphics.drawable.Drawable) null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
	}

	private void addEmail() {
		String email = emailInput.getText().toString().trim();
		// The trimmed text must match the platform EMAIL_ADDRESS pattern, so empty input is
		// rejected here.
		Boolean isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		if(isValid){
			// Duplicate addresses are refused, and the input is kept so it can be corrected.
			if(invitees.contains(email)){
				AppUtils.showSnackbar(this, getString(R.string.MYGROUP_EMAIL_ADDED), -1);
			}else{
				invitees.add(email);
				// The field is cleared only after a successful add, ready for the next address.
				emailInput.setText("");
				inviteAdapter.notifyDataSetChanged();
				setButtonEnabled(doneButton, true);
			}
		}
		else {
			AppUtils.showSnackbar(this, getResources().getString(R.string.COMMON_INVALID_EMAIL), -1);
		}

	}

	/**
	 * Negative just closes the dialog and keeps the addresses; positive closes it and finishes the
	 * activity.
	 */
	private void confirmDiscard(){
		String message = getResources().getString(R.string.ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
		String title = getResources().getString(R.string.ANNOTATION_HYPERLINK_DISCARD_CHANGES);
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setTitle(title)
		.setNegativeButton(R.string.COMMON_CANCEL, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		})
		.setPositiveButton(R.string.ANNOTATION_COMMON_DISCARD, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				MyGroupInviteMemberActivity.this.finish();
			}
		}).show();
	}

	/**
	 * Disabled views are dimmed to half opacity as well as disabled.
	 */
	public void setButtonEnabled(View view, boolean enabled) {
		view.setAlpha(enabled ? 1.0f : 0.5f);
		view.setEnabled(enabled);
	}

	public void showNoInternet() {
		AppUtils.showAlertDialog(this, getString(R.string.MYGROUP_NO_INTERNET), getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));		
	}
}
