/*
 * Screen for editing one group: renaming it, marking members for one of two row actions, and
 * filtering the member list by status. It gets the group, book and members from the shared
 * MyGroupsMediator and registers itself there so the mediator can call back into refreshData,
 * onResendComplete, resetChanges and showStatusMessage. Row taps fill three selection lists, each
 * keyed by email or id, and updateSaveButton enables Save only while the name differs or a list is
 * non-empty. On save, a non-empty removeSelected is sent first through sendInvites, and the
 * remaining name and member changes are applied from onResendComplete.
 */
package com.tordenex.groups;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.tordenex.main.BaseActivity;

import app.storage.ItemCallback;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.mygroups.MyGroupsMediator;
import app.groups2.InviteAdapter;
import app.groups2.FilterPopup;
import app.groups2.MemberInfo;
import app.book.Group;
import data.DataManager;
import app.core.Mediator;
import app.core.ServiceLocator;
import app.util2.StorageLocations;

public class MyGroupEditActivity extends BaseActivity implements ItemCallback, View.OnClickListener {
	private TextView inviteMembers;
	private TextView selectedFilterText;
	private RelativeLayout noInternetLayout;
	private TextView requestStatusInfo;
	private TextView groupCode;
	private LinearLayout filterLayout;
	private ListView listView;
	private EditText groupNameInput;
	private ImageView bookCover;
	private TextView bookTitle;
	private TextView bookAuthor;
	private Button saveButton;

	private MyGroupsMediator mediator;
	private Group group;
	/**
	 * Status keys ("joined", "rejected", "pending") currently shown; saved across recreation and
	 * handed to the mediator by refreshData.
	 */
	private ArrayList<String> filterList = new ArrayList<String>();
	/**
	 * Ids of members whose status is neither pending nor rejected, marked with the row's
	 * user_remove control.
	 */
	private ArrayList<String> joinedSelected = new ArrayList<String>();
	/**
	 * Emails of pending or rejected members marked with the row's user_remove control.
	 */
	private ArrayList<String> pendingSelected = new ArrayList<String>();
	/**
	 * Emails marked with the row's user_resend control; sent through mediator.sendInvites with
	 * true on save.
	 */
	private ArrayList<String> removeSelected = new ArrayList<String>();
	private Button cancelButton;
	private InviteAdapter inviteAdapter;

	TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Re-evaluated on every keystroke so Save reflects whether the trimmed name still
			// matches the group title.
			updateSaveButton();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		DataManager.init(this);

		// GROUP_DETAIL_FETCHED is true only in state written by onSaveInstanceState, so a
		// recreated screen restores its filter and skips the group loading step.
		if (savedInstanceState != null && savedInstanceState.getBoolean("GROUP_DETAIL_FETCHED")) {
			filterList = savedInstanceState.getStringArrayList("SELECTED_FILTER_LIST");
			initialize();
		} else {
			initialize();
			// initialize must run first because it assigns mediator.
			mediator.showGroupLoading();
		}

		// If a progress dialog was visible when state was saved, it is shown again after
		// recreation.
		if (savedInstanceState != null && savedInstanceState.getBoolean("START_LOADER"))
			DataManager.getInstance().showProgress(getString(R.string.READER_LOADING_CONTENT), "", false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
	}

	/**
	 * Order matters: views are found before bindData uses them, and setupAdapter runs before
	 * setFilterList, whose refreshData calls inviteAdapter.
	 */
	private void initialize() {
		setContentView(R.layout.my_groups_edit_activity);

		mediator = (MyGroupsMediator) ServiceLocator.getInstance().getEventStrict("MyGroupsMediator");
		mediator.setGroupEditActivity(this);
		group = mediator.getSelectedGroup();

		findViews();
		bindData();

		loadBookCover();
		setupActionBar();
		setupAdapter();

		setFilterList(filterList);
	}

	/**
	 * Falls back to the default large cover drawable and scales to the overview image dimensions.
	 */
	private void loadBookCover() {
		int width = getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
		int height = getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);
		if (bookCover != null) {
			String coverName = mediator.getLibrary().getBookId();
			String coverImagePath = StorageLocations.getInstance().getCoverImagePath(coverName);

			Bitmap bitmap = AppUtils.getInstance().loadScaledBitmap(coverImagePath, MyGroupEditActivity.this,
					R.drawable.book_cover_default_large, width, height);

			bookCover.setImageBitmap(bitmap);
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.blank_logo);
		actionBar.setTitle(getResources().getString(R.string.MYGROUP_EDIT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written unconditionally, so any restore takes the fetched path in onCreate.
		outState.putBoolean("GROUP_DETAIL_FETCHED", true);
		outState.putStringArrayList("SELECTED_FILTER_LIST", filterList);
		if (DataManager.getInstance() != null)
			outState.putBoolean("START_LOADER", DataManager.getInstance().isShowing());
		super.onSaveInstanceState(outState);
	}

	/**
	 * In portrait the book details live in the list header; in landscape they are looked up in the
	 * activity layout, while the name, code and filter views always come from the header.
	 */
	private void findViews() {
		View headerView = null;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			headerView = getLayoutInflater().inflate(R.layout.my_groups_edit_header_portrait,null);
			bookCover = (ImageView) headerView.findViewById(R.id.img_book_cover);
			bookTitle = (TextView) headerView.findViewById(R.id.txt_book_title_overview);
			bookAuthor = (TextView) headerView.findViewById(R.id.txt_book_author_overview);
		} else {
			headerView = getLayoutInflater().inflate(R.layout.my_groups_edit_header_landscape, null);
			bookCover = (ImageView) findViewById(R.id.img_book_cover);
			bookTitle = (TextView) findViewById(R.id.txt_book_title_overview);
			bookAuthor = (TextView) findViewById(R.id.txt_book_author_overview);
		}

		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
		requestStatusInfo = (TextView) findViewById(R.id.txt_request_status_info);
		listView = (ListView) findViewById(R.id.list_invites);
		// The header is added here, before setupAdapter sets the adapter, which is the order older
		// ListView versions require.
		listView.addHeaderView(headerView);		

		LinearLayout listHeaderLayout = (LinearLayout) headerView.findViewById(R.id.layout_list_header);
		groupNameInput = (EditText) headerView.findViewById(R.id.group_name);
		groupCode = (TextView) headerView.findViewById(R.id.group_code);
		inviteMembers = (TextView) headerView.findViewById(R.id.txt_invite_members);
		inviteMembers.setVisibility(View.GONE);
		
		selectedFilterText = (TextView) headerView.findViewById(R.id.txt_selected_filterby);
		saveButton = (Button) findViewById(R.id.btn_done);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		if(!getResources().getBoolean(R.bool.isTablet)){
			// On phones the column header row in the list header is hidden.
			listHeaderLayout.setVisibility(View.GONE);
		}
		
		filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
		// The filter control is hidden, so the filter stays whatever was restored or set through
		// setFilterList.
		filterLayout.setVisibility(View.GONE);
	}

	private void setupAdapter() {
		inviteAdapter = new InviteAdapter(this, mediator.getGroupMembers()) {

			@Override
			public void onRowClick(View view) {
				super.onRowClick(view);
				Object tag = view.getTag();
				if (tag != null && tag instanceof MemberInfo) {
					MemberInfo memberInfo = (MemberInfo) tag;
					onMemberActionClicked(view, memberInfo);
				}
			}


		};
		listView.setAdapter(inviteAdapter);
	}

	private void bindData() {
		groupNameInput.addTextChangedListener(nameWatcher);

		filterLayout.setOnClickListener(this);
		inviteMembers.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		bookTitle.setText(mediator.getLibrary().getTitle());
		String author = mediator.getLibrary().getAuthor();

		// The assignment trims author inside the test, so for "  Smith " the label becomes the
		// COMMON_BY string, a space and "Smith"; an empty or blank author is shown as is.
		if (author != null && (author = author.trim()).length() > 0)
			author = getResources().getString(R.string.COMMON_BY) + " " + author;
		bookAuthor.setText(author);
		groupNameInput.setText(group.getTitle());
		groupCode.setText(getString(R.string.MYGROUP_CODE, group.getGroupCode()));

		// A long press copies the raw group code, not the formatted label text, to the clipboard.
		groupCode.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text", group.getGroupCode());
				clipboard.setPrimaryClip(clip);
				AppUtils.showSnackbar(MyGroupEditActivity.this, getString(R.string.MYGROUP_CODE_COPIED), Toast.LENGTH_LONG);
				return true;
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported handled; only home closes the screen.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}

	private void showFilterMenu(View v) {
		// The popup gets a copy, so edits it makes to its own list do not change filterList.
		ArrayList<String> newList = new ArrayList<String>();
		newList.addAll(filterList);
		FilterPopup popup = new FilterPopup(this, newList);
		popup.show(v);
	}

	private void onInviteClicked() {
		boolean isConnected = ConnectivityReceiver.isNetworkAvailable(getApplicationContext());
		if (isConnected)
			startActivity(new Intent(this, MyGroupInviteMemberActivity.class));
		else
			showNoInternet();
	}

	private void onMemberActionClicked(View view, MemberInfo memberInfo) {
		hideStatusInfo();
		// Clicks on other row controls only clear the status area.
		switch (view.getId()) {
		case R.id.user_remove:
			toggleJoinedMember(memberInfo, view);
			break;

		case R.id.user_resend:
			toggleRemoveMember(memberInfo, view);
			break;
		}
	}

	/**
	 * Pending and rejected members are tracked by email in pendingSelected, all others by id in
	 * joinedSelected; for example a joined member with id "42" adds "42" to joinedSelected.
	 */
	private void toggleJoinedMember(MemberInfo memberInfo, View view) {
		if (memberInfo.getStatus().equals("pending") || memberInfo.getStatus().equals("rejected")) {
			toggleSelection(memberInfo, pendingSelected,memberInfo.getEmail(), (TextView) view);	
		}
		else {
			toggleSelection(memberInfo, joinedSelected, memberInfo.getId(), (TextView) view);
		}
	}

	/**
	 * Toggles a member in removeSelected by email; selecting it disables the same row's
	 * user_remove control and deselecting re-enables it, so a row never has both marks at once.
	 */
	private void toggleRemoveMember(MemberInfo memberInfo, View view) {

		Drawable drawable = null;
		if (removeSelected.remove(memberInfo.getEmail())) {
			drawable = getResources().getDrawable(R.drawable.deselectedresend); // deselect resend
			// Deselecting may leave no changes, so Save is re-evaluated rather than simply
			// disabled.
			updateSaveButton();
			
			View parent = (View) view.getParent();
			if (parent != null) {
				TextView textView = (TextView) parent.findViewById(R.id.user_remove);
				setButtonEnabled(textView, true);				
			}
			memberInfo.setRemoved(false);
		} else {
			removeSelected.add(memberInfo.getEmail());
			drawable = getResources().getDrawable(R.drawable.selectedresend); // select resend
			setButtonEnabled(saveButton, true);
			
			View parent = (View) view.getParent();
			if (parent != null) {
				TextView textView = (TextView) parent.findViewById(R.id.user_remove);
				setButtonEnabled(textView, false);				
			}
			memberInfo.setRemoved(true);
		}

		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

	}

	/**
	 * The email parameter is whatever key the caller passes: an email for pending or rejected
	 * members, an id otherwise. Selecting disables the row's user_resend control, and remove
	 * returning true is what tells a deselect from a select.
	 */
	private void toggleSelection(MemberInfo memberInfo, ArrayList<String> selectedList, String email, TextView textView) {
		Drawable drawable = null;
		if (selectedList.remove(email)) {
			drawable = getResources().getDrawable(R.drawable.deselectedremove); // deselect remove
			updateSaveButton();
			
			View parent = (View) textView.getParent();
			if (parent != null) {
				TextView rtextView = (TextView) parent.findViewById(R.id.user_resend);
				setButtonEnabled(rtextView, true);			
			}
			memberInfo.setResent(false);
		} else {
			selectedList.add(email);
			drawable = getResources().getDrawable(R.drawable.selectedremove); // select remove
			// Any new selection is a change, so Save is enabled directly.
			setButtonEnabled(saveButton, true);			
			
			View parent = (View) textView.getParent();
			if (parent != null) {
				TextView rtextView = (TextView) parent.findViewById(R.id.user_resend);
				setButtonEnabled(rtextView, false);
			}
			memberInfo.setResent(true);
			
		}

		textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	private void updateSaveButton() {
		// Example: title "Book club", input "Book club " and all three lists empty gives a trimmed
		// match, so Save is disabled; any selection enables it.
		if (groupNameInput.getText().toString().trim().equals(group.getTitle()) && pendingSelected.size() <= 0 && joinedSelected.size() <= 0 && removeSelected.size() <= 0) {
			setButtonEnabled(saveButton, false);
		} else {
			setButtonEnabled(saveButton, true);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(groupNameInput.getWindowToken(), 0);
	}

	private void saveGroup() {
		String name = groupNameInput.getText().toString().trim();
		// A blank or whitespace-only name stops the save before any state is touched.
		if (name.length() <= 0) {
			AppUtils.showSnackbar(this, getString(R.string.MYGROUP_BLANK_GROUP_TILE_MESSAGE), Toast.LENGTH_SHORT);
			return;
		}

		hideKeyboard();
		groupNameInput.clearFocus();
		// Save stays disabled while requests are out; later selections or name edits enable it
		// again.
		setButtonEnabled(saveButton, false);
		hideStatusInfo();

		// Removals are sent on their own first; onResendComplete then applies any pending name or
		// member changes, so only one request set starts here.
		if (removeSelected.size() > 0) {
			removeMembers();
		} else if (!name.equals(group.getTitle()) || pendingSelected.size() > 0 || joinedSelected.size() > 0) {
			saveChanges(name);
		}
	}

	private void hideStatusInfo() {
		noInternetLayout.setVisibility(View.GONE);
		// Emptied so the next showStatusMessage starts a fresh block rather than appending.
		requestStatusInfo.setText("");		
	}

	private void saveChanges(String title) {
		// The mediator gets copies, so later toggles do not change the lists it was given; the
		// originals are cleared only when the update reports success.
		ArrayList<String> cloneList = new ArrayList<String>();
		cloneList.addAll(pendingSelected);

		ArrayList<String> cloneJoinedList = new ArrayList<String>();
		cloneJoinedList.addAll(joinedSelected);

		boolean result = mediator.updateGroupMembers(title, cloneJoinedList, cloneList);
		if (result) {
			joinedSelected.clear();
			pendingSelected.clear();
		}
	}

	private void removeMembers() {
		ArrayList<String> cloneRemoveList = new ArrayList<String>();
		cloneRemoveList.addAll(removeSelected);
		mediator.sendInvites(cloneRemoveList, true);
	}

	private String buildFilterLabel() {
		// Starts with a space and joins labels with ", ", so ["joined", "pending"] gives " " +
		// JOINED label + ", " + PENDING label.
		String selectedFilter = " ";
		for (int i = 0; i < filterList.size(); i++) {
			if (i != 0)
				selectedFilter = selectedFilter + (", ");
			selectedFilter = selectedFilter + getStatusLabel(filterList.get(i));
		}
		return selectedFilter;
	}

	private String getStatusLabel(String type) {
		// Only the three known status keys have labels; any other key yields null.
		switch (type) {
		case "joined": return getString(R.string.JOINED);
		case "rejected": return getString(R.string.REJECTED);
		case "pending": return getString(R.string.PENDING);
		}
		return null;
	}

	public void setFilterList(ArrayList<String> filterList) {
		this.filterList = filterList;
		// An empty filter shows the MYGROUP_NONE text; in both cases the member list is
		// refiltered.
		if (filterList.size() <= 0) {
			selectedFilterText.setText(getResources().getString(R.string.MYGROUP_NONE));
		} else {
			selectedFilterText.setText(buildFilterLabel());
		}
		refreshData();
	}

	public void showStatusMessage(String message) {
		noInternetLayout.setVisibility(View.VISIBLE);

		// Messages accumulate one per line until hideStatusInfo clears them, so "A" followed by
		// "B" shows "A\nB".
		String currentText = requestStatusInfo.getText().toString();
		if (currentText.length() > 0)
			message = currentText + "\n" + message;
		requestStatusInfo.setText(message);
	}

	public void showNoInternet() {
		noInternetLayout.setVisibility(View.VISIBLE);
		requestStatusInfo.setText(getString(R.string.NO_INTERNET_MESSAGE));
		AppUtils.showAlertDialog(this, getString(R.string.MYGROUP_NO_INTERNET), getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}

	public void refreshData() {
		// Hides any progress dialog before refiltering the members the adapter shows.
		if (DataManager.getInstance() != null)
			DataManager.getInstance().hideProgress();

		mediator.filterMembers(filterList);
		inviteAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItem(Mediator mediator) {
	}

	@Override
	public void finish() {
		// Unregisters from the mediator so it stops calling back into a closing screen; cancel and
		// home both go through here.
		mediator.setGroupEditActivity(null);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// Any click clears the previous status message first.
		hideStatusInfo();
		switch (v.getId()) {
		case R.id.filterLayout:
			showFilterMenu(v);
			break;

		case R.id.txt_invite_members:
			onInviteClicked();
			break;

		case R.id.btn_done:
			saveGroup();
			break;

		case R.id.btn_cancel:
			this.finish();
			break;
		}
	}

	/**
	 * Disabled views are dimmed to half opacity as well as disabled.
	 */
	public void setButtonEnabled(View view, boolean enabled) {
		view.setAlpha(enabled ? 1.0f : 0.5f);
		view.setEnabled(enabled);
	}

	public void onResendComplete() {
		removeSelected.clear();
		showStatusMessage(getString(R.string.MYGROUP_RESEND_SUCCESS_MESSAGE));
		String name = groupNameInput.getText().toString().trim();

		// Same change test as saveGroup, run after removals succeed, so a rename or member
		// selection made together with them is saved now.
		boolean result = (!name.equals(group.getTitle()) || pendingSelected.size() > 0 || joinedSelected.size() > 0);
		if (result) {
			saveChanges(name);
		} else {
			// With nothing else to save, the removed marks are cleared and the list is invalidated
			// so rows redraw unmarked.
			clearRemoveFlags();
			inviteAdapter.notifyDataSetInvalidated();
		}
	}

	private void clearRemoveFlags() {
		ArrayList<MemberInfo> members = group.getEntries();
		for (int i=0 ; i< members.size(); i++) {
			MemberInfo memberInfo = members.get(i);
			if(memberInfo.isRemoved()){
				memberInfo.setRemoved(false);
			}
		}
	}

	/**
	 * Discards every pending change: clears all three selections, shows message, and resets each
	 * member's marks.
	 */
	public void resetChanges(String message) {
		removeSelected.clear();
		pendingSelected.clear();
		joinedSelected.clear();
		showStatusMessage(message);

		ArrayList<MemberInfo> members = group.getEntries();
		for (int i=0 ; i< members.size(); i++) {
			MemberInfo memberInfo = members.get(i);
			// Each member has its removed flag cleared if set, otherwise its resent flag.
			if(memberInfo.isRemoved()){
				memberInfo.setRemoved(false);
			}else if(memberInfo.isResent())
				memberInfo.setResent(false);
		}
		inviteAdapter.notifyDataSetChanged();
		// Restoring the title fires nameWatcher, which re-evaluates Save against the now empty
		// selections.
		groupNameInput.setText(group.getTitle());
	}


}
