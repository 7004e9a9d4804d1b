/*
 * Lets the user browse device storage from the root down and pick one file of a listed document,
 * audio, video or image type, then returns its path, its name and the grown list of chosen paths
 * to the caller. Each directory load rebuilds two parallel lists, display entries for the adapter
 * and the matching paths, so a tapped row's position indexes straight into the paths. onCreate
 * lists the root before asking for read permission, and a granted request lists the root again.
 */
package com.tordenex.reader.annotation;

import androidx.appcompat.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordenex.main.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cambridge.he.spiral.R;

import app.book.reader.AppUtils;

import app.norvelia.FileExplorerAdapter;

import app.util2.PermissionRequester;

public class FileExplorer extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Scratch map that each add method replaces with a new instance, so entries already stored in
	 * items are never overwritten.
	 */
	private HashMap<String, String> currentItem = null;
	private ArrayList<HashMap<String, String>> items = null;
	/**
	 * Kept index-aligned with items: every add method appends exactly one entry to each list.
	 */
	private List<String> paths = null;
	private String rootPath = "/";
	/**
	 * Paths chosen earlier, taken from the launching intent's "fileExplorerList" extra; a new pick
	 * is appended and the whole list is sent back.
	 */
	private ArrayList<String> selectedPaths;
	private ListView fileListView;
	private ActionBar actionBar;
	private String[] requiredPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
	private PermissionRequester permissionRequester;

	/**
	 * Each file or directory adds one row whose "fileType" is "dir" or "file", with its path at
	 * the same index.
	 */
	private void addFileEntry(File[] files, int i) {
		currentItem = new HashMap<String, String>();
		File file = files[i];

		//Paths
		paths.add(file.getPath());

		//File names and types
		if (file.isDirectory()) {
			currentItem.put("filename", file.getName());
			currentItem.put("fileType", "dir");
		} else {
			currentItem.put("filename", file.getName());
			currentItem.put("fileType", "file");
		}

		items.add(currentItem);
	}

	/**
	 * Adds a "../" row that maps to the parent of the listed directory, e.g. "/" for "/sdcard".
	 */
	private void addParentEntry(File file1) {
		currentItem = new HashMap<String, String>();
		currentItem.put("filename", "../");
		currentItem.put("fileType", "dir");
		items.add(currentItem);
		paths.add(file1.getParent());
	}

	/**
	 * Adds a row labelled with rootPath that jumps straight back to it.
	 */
	private void addRootEntry() {
		currentItem = new HashMap<String, String>();
		currentItem.put("filename", rootPath);
		currentItem.put("fileType", "dir");
		items.add(currentItem);

		paths.add(rootPath);
	}

	/**
	 * lists all the files of the provided path with the help of adapter
	 *
	 * @param path
	 */
	private void loadDirectory(String path) {
		// Both lists start empty on every load, so row positions begin at 0 and rows from the
		// previous directory never carry over.
		paths = new ArrayList<String>();
		items = new ArrayList<HashMap<String, String>>();

		File file = new File(path);
		File[] files = file.listFiles();

		// listFiles gives null when the path is not a readable directory; the contents of
		// "/storage/" are listed instead, and the parent row below then uses that directory.
		if (files == null) {
			file = new File("/storage/");
			files = file.listFiles();
		}

		// An empty array keeps the loop below running zero times when the fallback fails too.
		if (files == null) {
			files = new File[0];
		}

		// Outside the root, position 0 is the root row and position 1 the parent row, so files
		// start at 2; at the root they start at 0.
		if (!path.equals(rootPath)) {
			addRootEntry();
		}

		if (!path.equals(rootPath)) {
			addParentEntry(file);
		}

		for (int i = 0; i < files.length; i++) {
			addFileEntry(files, i);
		}

		FileExplorerAdapter fileExplorerAdapter = new FileExplorerAdapter(FileExplorer.this, items);
		fileListView.setAdapter(fileExplorerAdapter);
	}

	/**
	 * Binds the views of the layout.
	 */
	private void bindViews() {
		fileListView = (ListView) findViewById(R.id.listViewFile);
	}

	private void setupActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.ANNOTATION_FILE_BROWSE));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.show();
	}

	/**
	 * The click listener is attached here, after the first load; request code 21 must match the
	 * case in onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		fileListView.setOnItemClickListener(FileExplorer.this);
		permissionRequester = new PermissionRequester(this, requiredPermissions, 21, getResources().getString(R.string.ANNOTATION_FILE_SDCARD_SETTING_MSG));
		if (!permissionRequester.hasPermission()) {
			permissionRequester.requestPermissionIfNeeded();
		}
	}

	private void showMessage(String message) {
		AppUtils.showSnackbar(this, message, 1);
	}

	/**
	 * returns the file extension
	 *
	 * @param path
	 * @return
	 */
	public String getFileExtension(String path) {
		// The part after the last dot becomes the extension: "notes.final.pdf" gives ".pdf", and a
		// name without a dot such as "README" gives ".README".
		String[] split = path.split("\\.");
		String str = split[split.length - 1];
		if (str != null) {
			return "." + str;
		}
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.file_explorer);
		setupActionBar();
		bindViews();
		Intent intent = getIntent();
		selectedPaths = intent.getStringArrayListExtra("fileExplorerList");
		// Without permission this first listing may be empty; it is redone when permission is
		// granted.
		loadDirectory(rootPath);
		checkStoragePermission();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View child, int position, long id) {
		// position indexes paths because paths is aligned with the adapter's items.
		File file = new File(paths.get(position));
		if (file.isDirectory()) {
			if (file.canRead()) {
				loadDirectory(paths.get(position));
			} else {
				showMessage(getString(R.string.ANNOTATION_FILE_FOLDER_NOT_SUPPORTED));
			}
		} else if (Arrays.asList(".doc, .docx, .txt, .odt,.mp3, .3gp, .wav, .wma,.mp4,.jpg, .jpeg, .png, .gif, .bmp,.xls, .xlsx,.ppt, .pptx,.pdf,.html".split("\\s*,\\s*")).contains(getFileExtension(file.getName()))) {
			// An absolute path already in the list is rejected with a message and the screen stays
			// open.
			if (!selectedPaths.contains(file.getAbsolutePath())) {
				Intent mIntent = new Intent();
				mIntent.putExtra("filePath", file.getAbsolutePath());
				mIntent.putExtra("fileName", file.getName());
				selectedPaths.add(file.getAbsolutePath());
				mIntent.putStringArrayListExtra("fileExplorerList", selectedPaths);
				setResult(RESULT_OK, mIntent);
				finish();
			} else
				showMessage(getString(R.string.ANNOTATION_FILE_FILE_ALREADY_ADDED));
		} else {
			showMessage(getString(R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 21: {
				// An empty result array or a first result other than granted counts as a denial.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					AppUtils.showSnackbar(this, getString(R.string.ANNOTATION_FILE_SDCARD_PERMISSION_DENIED), 0);
					AppUtils.showSnackbar(this, getResources().getString(R.string.ANNOTATION_FILE_SDCARD_SETTING_MSG), 0);
				} else {
					loadDirectory(rootPath);
				}
				return;
			}
		}
	}
}
