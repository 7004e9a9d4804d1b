/*
 * Lists the reader mediator's highlight list in an expandable list under a personal assessment
 * plan title. Each child row carries a map as its view tag. Choosing a child whose isLevel flag is
 * false passes that map to the mediator as a section event and closes the screen, while level rows
 * do neither. The home button also closes the screen.
 */
package com.tordenex.reader;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;

import com.tordenex.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.bookshelf.TocExpandableAdapter;
import app.reader.ReaderViewMediator;

import app.core.ServiceLocator;

import org.cambridge.he.spiral.R;

public class PSPActivity extends BaseActivity {

	private ReaderViewMediator readerMediator;
	private ExpandableListView listView;
	private ArrayList<HashMap<String, Object>> contentsList;
	private String contentKey;

	/**
	 * Uses the support ActionBar, which getSupportActionBar returns as null if the theme has none,
	 * so the theme must supply one.
	 */
	private void setupActionBar() {
		ActionBar actionBar = this.getSupportActionBar();

		actionBar.setIcon(R.drawable.blank_logo);
		actionBar.setTitle(getResources().getString(
				R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	private void setupContents() {
		contentsList = readerMediator.getHighlightList();

		final TocExpandableAdapter adapter = new TocExpandableAdapter(this,
				contentsList);
		listView = (ExpandableListView) findViewById(R.id.list_contents);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(childClickListener);
	}

	/**
	 * Created as a field initializer, so it already exists when setupContents attaches it during
	 * onCreate.
	 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> tag = (HashMap<String, Object>) v.getTag();
			// Unboxes a Boolean, so every child row's tag map needs an isLevel entry.
			boolean isLevel = (Boolean) tag.get("isLevel");

			if (!isLevel) {
				readerMediator.notifySectionEvent(tag);
				finish();
			}

			// Returning false leaves the click unconsumed, so the list's own handling still runs.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psp);
		readerMediator = (ReaderViewMediator) ServiceLocator.getInstance()
				.getEventStrict("ReaderViewMediator");
		contentKey = getIntent().getStringExtra("key");
		setupActionBar();
		setupContents();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, home or not, is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}

		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
