/*
 * Activity for a file annotation: a text label plus a list of attached files, held as a JSON array
 * of objects with id, name and sourceUrl (plus size and downloadStatus when picked here). In
 * create and edit mode the user picks files through FileExplorer (request code 1) and removes them
 * from the edit list; preview and read-only modes show the same array in a second list. Row clicks
 * come back as tags of the form action_id and are routed to open, send, delete or download-report
 * handlers. Saving first copies each picked file into the book's files folder, then either updates
 * the stored annotation (edit) or returns the JSON in a result intent (create). The fileChanged
 * flag and the presenter's stored FileAnnotation tie these steps together.
 */
package com.tordenex.reader.annotation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.Instrumented;

import app.annotations2.AttachedFile;
import app.annotations2.FileAnnotation;
import app.norvelia.AnnotationFileAdapter;
import app.book.reader.AppUtils;
import app.storage.Settings2;
import app.util2.StorageLocations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class FileAnnotationActivity extends AnnotationActivity
{
	private Button browseButton;
	private ListView fileList;
	private ListView fileListEdit;
	private TextView labelText;
	/**
	 * The working list of attached files; every add, remove, display and save step reads or
	 * replaces this array.
	 */
	private JSONArray files;
	private ArrayList<String> fileNames;
	private AnnotationFileAdapter fileAdapter;
	private String filesDir;
	private final int defaultValue = 1;
	/**
	 * Set when a file is added or removed; it gates the copy step in cleanupFiles and helps decide
	 * whether the save button is enabled.
	 */
	Boolean fileChanged = false;
	private String selectedFilePath = "";
	private EditText labelEdit;
	private String originalLabel;
	/**
	 * A fresh random UUID in create mode, otherwise read from the loaded annotation; used to look
	 * up the presenter's stored FileAnnotation.
	 */
	String annotationId = "";
	private int fileCount = 0;
	/**
	 * Source paths already attached, handed to FileExplorer and replaced by the list it returns.
	 */
	private ArrayList<String> explorerList;
	

	
	/**
	 * Re-checks the save button on every keystroke in the label field.
	 */
	TextWatcher labelWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			updateSaveButton();
		}
	};
	
	/**
	 * Sends browse-button clicks to this activity's onClick and starts watching the label field.
	 */
	private void updateViews()
	{
		browseButton.setOnClickListener(this);
		labelEdit.addTextChangedListener(labelWatcher);
	}
	
	/**
	 * The no-title feature is requested before setContentView, as Android requires.
	 */
	private void setupView()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_file);
	}
	
	/**
	 * Actions are matched as exact strings, including the literal "Downloading.."; any other
	 * action does nothing.
	 */
	private void performFileAction(String action, String fileId)
	{
		if(action.equals("link"))
		{
			openFile(fileId);
		}
		else if(action.equals("download"))
		{
			sendFileSelection(fileId);
		}
		else if(action.equals("delete"))
		{
			removeFile(fileId);
		}
		else if(action.equals("Downloading.."))
		{
			reportDownloading(fileId);
		}
	}
	
	/**
	 * Runs only after the file list changed. It then makes sure each attached file has a copy
	 * named by its id in filesDir.
	 */
	private void cleanupFiles()
	{

		if(fileChanged)
		{
			
			// Deletes each basename in fileNames from filesDir and drops the entry whose id is the
			// text before the first dot from the stored annotation.
			int originalFilesSize = fileNames.size();
			for(int index=0; index<originalFilesSize; ++index)
			{
				String fileName = fileNames.get(index);
				String filePath = filesDir+fileName;
				deleteLocalFile(filePath);
				
				String[] fileNameArray = fileName.split("\\.");
				String fileId = fileNameArray[0];
				
				FileAnnotation fileAnnotation = (FileAnnotation)presenter.getBookById(annotationId);
				if(fileAnnotation != null)
				{
					fileAnnotation.removeFile(fileId);
				}
			}
			
			
			// Example: id "abc" with sourceUrl "/sdcard/Docs/notes.pdf" gives newPath filesDir +
			// "/abc.pdf"; if both files exist the old copy is deleted, then the source is copied
			// over.
			int size = files.length();
			for(int i = 0; i < size; i++)
			{
				try
				{
					JSONObject file = files.getJSONObject(i);
					String id = file.getString("id");
					String url = file.getString("sourceUrl");
					String oldPath = url;
					String extension = getFileExtension(url);
					String newPath = filesDir+"/"+id+extension;
					File deletedFile = new File(newPath);
					File replacementFile = new File(oldPath);
					if(deletedFile.exists() && replacementFile.exists())
					{
						try
						{
							deletedFile.delete();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if(replacementFile.exists())
					{
						copyFile(url, newPath);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the JSON entries into an ArrayList so one can be removed by index before the array is
	 * rebuilt.
	 */
	private ArrayList<JSONObject> getFileObjects() throws JSONException
	{
		ArrayList<JSONObject> result = new ArrayList<JSONObject>(files.length());
		
		for(int i=0; i<files.length(); ++i)
		{
			result.add(files.getJSONObject(i));
		}
		
		return result;
	}
	
    /**
     * Copies in 1 KB chunks. Open or read errors are only printed; a partly written output file is
     * left as is.
     */
    private void copyFile(String inputPath, String outputPath)
    { 
         InputStream in = null;
         OutputStream out = null;
         try { 
              in = new FileInputStream(inputPath);         
              out = new FileOutputStream(outputPath); 

              byte[] buffer = new byte[1024]; 
              int read; 
              // The loop ends when read returns 0 or -1.
              while ((read = in.read(buffer)) > 0) { 
                  out.write(buffer, 0, read); 
              } 
              in.close(); 
              out.close(); 

         }  catch (FileNotFoundException fnfe1) {
              fnfe1.printStackTrace();
         }  catch (IOException e) { 
        	e.printStackTrace();
	    } 
	    finally {
	    	// The finally block closes both streams again, so they are released even when the copy
	    	// fails partway.
	    	try { if(in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
	    	try { if(out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
	    }

	}
	
	private void deleteLocalFile(String path)
	{
		File file = new File(path);
		if(file.exists()) file.delete();
	}
	
	/**
	 * Removes only the first entry with a matching id. It then refreshes the list, browse state
	 * and save button.
	 */
	private void removeFile(String id)
	{
		try
		{
			ArrayList<JSONObject> fileObjects = getFileObjects();
			for(int index=0; index<fileObjects.size(); ++index)
			{
				JSONObject object = fileObjects.get(index);
				String objectId = object.getString("id");
				if(objectId.equals(id) )
				{
					fileObjects.remove(index);
					// A new JSONArray is built from the shortened list, so files no longer points
					// at the annotation's original array.
					files = new JSONArray(fileObjects);
					
					fileAdapter.setItems(files);
					fileAdapter.notifyDataSetChanged();

					updateBrowseState();
					
					fileChanged = true;
					updateSaveButton();
					
					String targetUrl = object.getString("sourceUrl");
					// Keeps the path list passed to FileExplorer in step with the files still
					// attached.
					if(explorerList.contains(targetUrl))
					{
						explorerList.remove(targetUrl);
					}
					
					break;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Detaches observers from every AttachedFile of the stored annotation; called before going
	 * back, deleting and saving.
	 */
	private void clearDownloadObservers()
	{
		FileAnnotation fileAnnotation = (FileAnnotation) presenter.getBookById(annotationId);
		if(fileAnnotation != null)
		{
			ArrayList<AttachedFile> filesInAnnotation = fileAnnotation.getFiles();
			for(int i=0; i<filesInAnnotation.size(); ++i)
			{
				AttachedFile file = filesInAnnotation.get(i);
				file.deleteObservers();
			}
		}
	}
	
	/**
	 * Sends the annotation id, file id, current book id, download URL and type "file" to
	 * presenter.clearBook for a file shown as downloading.
	 */
	private void reportDownloading(String id)
	{
		JSONObject data = null;
		try
		{
			AttachedFile file = findAnnotationItem(id);
			String url = file.getDownloadUrl();
			
			data = new JSONObject();
			data.put("id", annotationId);
			data.put("fileId", id);
			data.put("bookId", Settings2.currentBookId);
			data.put("url", url);
			data.put("type", "file");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		presenter.clearBook(data.toString());
	}
	
	/**
	 * Also stores the result in selectedFilePath. Example: name "notes.pdf", id "abc" gives
	 * filesDir + "/abc.pdf".
	 */
	private String buildFilePath(String name, String id)
	{
		String ext = getFileExtension(name);
		selectedFilePath = filesDir+"/"+id+ext;
		return selectedFilePath;
	}
	
	/**
	 * Returns null when MimeTypeMap knows no type for the extension; launchViewer then shows the
	 * "not supported" message.
	 */
	private String getMimeType(String url)
	{
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null)
	    {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	/**
	 * Linear scan of the working array; returns null when no entry has the id.
	 */
	private String findSourceUrl(String id)
	{
		for(int i=0; i<files.length(); ++i)
		{
			try
			{
				JSONObject file = files.getJSONObject(i);
				String objectId = file.getString("id");
				if(objectId.equals(id) )
				{
					return file.getString("sourceUrl");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * A file known to the stored annotation is opened from its copy in filesDir. A file picked in
	 * this session is opened from its original sourceUrl.
	 */
	private void openFile(String id)
	{
		AttachedFile file = findAnnotationItem(id);
		if(file != null)
		{
			selectedFilePath = buildFilePath(file.getName(), id);
		}
		
		else
		{
			selectedFilePath = findSourceUrl(id);
		}
		
		launchViewer(id, selectedFilePath);
	}
	
	private void launchViewer(String id, String path)
	{
		int status= getFileType(id);
		
		// Only status 3 may be opened. getFileType also gives 3 for files absent from the stored
		// annotation, so newly picked files pass this check.
		if(path.equals("") || status != 3)
		{
			String notDownloaded = getResources().getString(R.string.ANNOTATION_FILE_NOT_DOWNLOADED);
			showMessage(notDownloaded);
			return;
		}
		
		try
		{
			// Example: a path ending ".pdf" maps to "application/pdf" and is opened with a file
			// URI. If no app handles the intent, the user is told so.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setAction(android.content.Intent.ACTION_VIEW);			
			File file = new File(path);
			String mimeType = getMimeType(path);
			if(mimeType != null)
			{
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				startActivity(intent);
			}
			else
			{
				String fileNotSupported = getResources().getString(R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG);
				showMessage(fileNotSupported);
			}
		}
		catch (ActivityNotFoundException e)
		{
			String noApplication = getResources().getString(R.string.ANNOTATION_FILE_APPLICATION_NOT_FOUND);
			showMessage(noApplication);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the preview views from the annotation JSON. The adapter and list height are refreshed
	 * even when no files key exists.
	 */
	private void restoreState()
	{
		if(annotation != null)
		{
			try
			{
				if(annotation.has("label"))
				{
					String label = annotation.getString("label");
					labelText.setText(label);
				}
				
				if(annotation.has("files"))
				{
					files = annotation.getJSONArray("files");
				}
				
				setupListAdapter();
				resizeFileList();
				fileCount = fileAdapter.getCount();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends each stored file's sourceUrl without clearing the list first.
	 */
	private void loadExplorerList()
	{
		FileAnnotation fileAnnotation = (FileAnnotation) presenter.getBookById(annotationId);
		if(fileAnnotation != null)
		{
			ArrayList<AttachedFile> filesInAnnotation = fileAnnotation.getFiles();
			for(int i=0; i<filesInAnnotation.size(); ++i)
			{
				AttachedFile file = filesInAnnotation.get(i);
				explorerList.add(file.getSourceUrl());
			}
		}
	}
	
	private void initFileList()
	{
		files = new JSONArray();
		
		//these are the basenames of the files currently saved to file annotations	
		fileNames = new ArrayList<String>();
		setupUi();
	}
	
	/**
	 * Writes the current label, groups, id and files back into the annotation JSON, so
	 * restoreState can redisplay them.
	 */
	private void saveState()
	{
		String label = labelEdit.getText().toString();
		try
		{
			annotation.put("label", label);
			annotation.put("groups", groups);
			annotation.put("id", annotationId);
			annotation.put("files", files);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same fields as saveState plus type "file". JSON errors are printed and the partial object is
	 * still returned.
	 */
	private String buildResultJson()
	{
		String label = labelEdit.getText().toString();
		JSONObject data =new  JSONObject();
		try
		{
			data.put("label", label);
			data.put("groups", groups);
			data.put("id", annotationId);
			data.put("files", files);
			data.put("type", "file");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return data.toString();
	}
	
	/**
	 * Browse is disabled at exactly five files and enabled at any other count.
	 */
	private void updateBrowseState()
	{
		if(files.length() == 5)
		{
			disableView(browseButton);
		}
		else
		{
			enableView(browseButton);
		}
	}
	
	/**
	 * The adapter is created once; later calls only rebind items. Create and edit modes attach it
	 * to the edit list as non-editable, other modes to the preview list as editable.
	 */
	private void setupListAdapter()
	{
		if(fileAdapter == null)
		{
			fileAdapter = new AnnotationFileAdapter(this, files, readOnly)
			{
				@Override
				public void onItemClicked(View view)
				{
					String tag = (String)view.getTag();
					// Example: tag "delete_3f2a-..." gives action "delete" and the id after the
					// first underscore. UUID ids contain hyphens, not underscores, so index 1
					// holds the whole id.
					String [] components = tag.split("_");
					String action = components[0];
					String id = components[1];
					performFileAction(action, id);
					
					resizeFileListEdit();
				}
			};
			fileAdapter.setEditable(readOnly);
		}
		
		if(mode.equals("create") || mode.equals("edit"))
		{
			fileAdapter.setItems(files);
			fileAdapter.setEditable(false);
			fileListEdit.setAdapter(fileAdapter);
		}
		else
		{
			fileAdapter.setItems(files);
			fileAdapter.setEditable(true);
			fileList.setAdapter(fileAdapter);
		}		
	}

	/**
	 * Sizes the list to show every row. Example: 3 items with a 48 px row dimension give a height
	 * of 144 px.
	 */
	private void resizeFileList()
	{
		
		if(fileList.getVisibility() != View.VISIBLE) fileList.setVisibility(View.VISIBLE);
		
		int listHeight = 0;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileList.getLayoutParams();
		int itemViewHeight = getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSizeToDraw);
		
		listHeight = fileAdapter.getCount() * itemViewHeight;
		params.height = listHeight;
		
		fileList.setLayoutParams(params);
		fileList.requestLayout();
	}
	
	private void resizeFileListEdit()
	{
		if(fileListEdit.getVisibility() != View.VISIBLE) fileListEdit.setVisibility(View.VISIBLE);
		
		int listHeight = 0;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileListEdit.getLayoutParams();
		int itemViewHeight = getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSizeToDraw);
			
		listHeight = fileAdapter.getCount() * itemViewHeight;
		params.height = listHeight;

		fileListEdit.setLayoutParams(params);
		fileListEdit.requestLayout();
	}
	
	private void showMessage(String message)
	{
		AppUtils.showSnackbar(this, message, Toast.LENGTH_LONG);
	}

	/**
	 * Passes the annotation id, file id, name, download URL and type to presenter.removeUpload.
	 */
	private void sendFileSelection(String id)
	{
		JSONObject data = null;
		try
		{
			AttachedFile file = findAnnotationItem(id);
			String name = file.getName();
			String url = file.getDownloadUrl();
			
			data =  new JSONObject();
			data.put("id", annotationId);
			data.put("fileId", id);
			data.put("label", name);
			data.put("url", url);
			data.put("type", "file");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		presenter.removeUpload(data.toString());
	}
	
	/**
	 * Round-trips the edited values through the annotation JSON so the preview views show what was
	 * just saved.
	 */
	private void saveAndRestore()
	{
		saveState();
		restoreState();
	}
	
	/**
	 * On first creation the adapter is set on both lists. Editable is false in create/edit and
	 * true otherwise, as in setupListAdapter.
	 */
	private void refreshAdapter()
	{
		if(fileAdapter != null)
		{
			fileAdapter.setItems(files);
		}
		else
		{
			fileAdapter = new AnnotationFileAdapter(this, files, readOnly)
			{
				@Override
				public void onItemClicked(View view)
				{
					String tag = (String)view.getTag();
					String [] components = tag.split("_");
					String action = components[0];
					String id = components[1];
					performFileAction(action, id);
					
					resizeFileListEdit();
				}
			};
			fileAdapter.setEditable(readOnly);
			
			fileListEdit.setAdapter(fileAdapter);
			fileList.setAdapter(fileAdapter);
		}
		
		if(mode.equals("create") || mode.equals("edit"))
		{
			fileAdapter.setEditable(false);
		}
		else
		{
			fileAdapter.setEditable(true);
		}
	}
	
	private void bindViews()
	{
		browseButton = (Button) findViewById(R.id.btnBrowse);
		labelEdit = (EditText) findViewById(R.id.edt_file_annotation);
		fileList = (ListView) findViewById(R.id.listFile);
		
		updateViews();
	}

	/**
	 * Create and edit use the edit-page title view, but only edit gets the edit title. Read-only
	 * always shows the plain title.
	 */
	@Override
	protected void onModeChanged(String mode)
	{
		TextView titleTextView = titleView;
		
		if(mode.equals("edit") || mode.equals("create"))
		{
			titleTextView = titleEditView;
		}
		
		String title = getString(R.string.ANNOTATION_FILE_TITLE);
		if(mode.equals("edit"))
		{
			title = getString(R.string.ANNOTATION_FILE_EDIT_TITLE);
		}
		
		if(readOnly)
		{
			title = getString(R.string.ANNOTATION_FILE_TITLE);
		}
		
		titleTextView.setText(title);
	}
	
	/**
	 * Returns the stored download status, 3 when the stored annotation lacks the id, or -1 if the
	 * lookup throws.
	 */
	public int getFileType(String id)
	{
		int status = -1;
		try
		{
			AttachedFile file = findAnnotationItem(id);
			
			if(file != null)
			{
				
				status = file.getDownloadStatus();
			}
			else
			{
				status = 3;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Takes the text after the last dot and prefixes a dot, e.g. "notes.pdf" gives ".pdf". With no
	 * dot, the whole string gets the prefix.
	 */
	public String getFileExtension(String filePath)
	{
		String ext = "";
		String [] components = filePath.split("\\.");
		int last = components.length - 1;
		ext = components[last];
		if(ext != null)
		{
			ext = "."+ext;
		}
		return ext;
	}
	
	/**
	 * Returns null when the presenter has no annotation for annotationId or the file id is not in
	 * it.
	 */
	public AttachedFile findAnnotationItem(String id)
	{
		AttachedFile result = null;
		FileAnnotation fileAnnotation = (FileAnnotation) presenter.getBookById(annotationId);
		
		if(fileAnnotation != null)
		{
			result = fileAnnotation.findFileById(id);
		}
		
		return result;
	}

	/**
	 * Hops to the UI thread before handling the loaded data, since that work updates views.
	 */
	@Override
	public void onAnnotationLoaded(final String data)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				onFileDownloaded(data);
			}
		});
	}
	
	/**
	 * Resets changed after the base load and refreshes the explorer path list from the stored
	 * files.
	 */
	public void onFileDownloaded(String data)
	{
		super.onAnnotationLoaded(data);
		changed = false;
		loadExplorerList();
	}
	
	/**
	 * Disabled whenever the trimmed label is empty or no file is listed. Otherwise it is enabled
	 * when the label differs from the original in edit mode or anything changed, and create mode
	 * enables it with any file listed.
	 */
	public void updateSaveButton()
	{
		String label = labelEdit.getText().toString().trim();
		if(TextUtils.isEmpty(label) || fileAdapter == null || fileAdapter.getCount() <= 0)
		{
			disableView(saveButton);
			return;
		}
		
		// fileChanged or changed enables the button in any mode, not only edit.
		if((mode.equals("edit") && !originalLabel.equals(label) && fileAdapter != null && fileAdapter.getCount() > 0) ||
		      (fileChanged || changed))
		{
			enableView(saveButton);
		}
		else if(mode.equals("edit"))
		{
			disableView(saveButton);
		}
		
		if(mode.equals("create"))
		{
			if(fileAdapter != null && fileAdapter.getCount() > 0)
			{
				enableView(saveButton);
				return;
			}
		}
	}

	/**
	 * In create mode a non-empty label asks to confirm discarding; otherwise the activity is
	 * cancelled. Edit mode confirms only when label or files changed.
	 */
	@Override
	public void onSaveStarted()
	{
		super.onSaveStarted();
		
		String label = labelEdit.getText().toString().trim();
		if(mode.equals("create"))
		{
			//check if annotation is changed and requries confirmation of discard
			//check if any label exists
			if(fileAdapter == null || label == null)
			{
				cancelAndFinish();
				return;
			}
			
			if(!TextUtils.isEmpty(label))
			{
				confirmDiscard();
			}
			
			else
			{
				cancelAndFinish();
			}
		}
		else if(mode.equals("edit"))
		{
			if(originalLabel == null || label == null) return;
			if(!originalLabel.equals(label) || fileChanged || changed)
			{
				confirmDiscard();
			}
			else
			{
				discardChanges();
			}
		}
	}
	
	/**
	 * Observers are cleared before the base back handling runs.
	 */
	@Override
	public void handleBack()
	{
		clearDownloadObservers();
		super.handleBack();
	}

	/**
	 * A new annotation gets its random id here, before any file is attached.
	 */
	@Override
	public void setupCreateMode()
	{
		super.setupCreateMode();
		
		annotationId = UUID.randomUUID().toString();
	}
	
	@Override
	public void deleteAnnotation()
	{
		clearDownloadObservers();
		super.deleteAnnotation();
	}
	
	/**
	 * Loads files and the original label into the edit views and puts the cursor after the label.
	 * Any error is only printed.
	 */
	@Override
	public void setupEditMode()
	{
		super.setupEditMode();
		
		try
		{
			// Keeps an id that is already set; the annotation's id is read only while annotationId
			// is empty.
			if(annotationId != null && annotationId.equals("")) annotationId = annotation.getString("id");
			fileChanged = false;
			files = annotation.getJSONArray("files");
			originalLabel = annotation.getString("label");
			labelEdit.setText(originalLabel);
			labelEdit.setSelection(originalLabel.length());
			
			//resize lists here
			setupListAdapter();
			resizeFileListEdit();
			updateBrowseState();
			fileCount = fileAdapter.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ignores anything but a successful result. Request code 1 is the FileExplorer pick started in
	 * onClick.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode != RESULT_OK) return;

		switch (requestCode)
		{
			case 1:
				selectedFilePath =	data.getStringExtra("filePath");
				String fileName = data.getStringExtra("fileName");
				explorerList = data.getStringArrayListExtra("fileExplorerList");
				JSONObject item = new JSONObject();
				String id =	UUID.randomUUID().toString();
				try
				{
					item.put("sourceUrl", selectedFilePath);
					item.put("name", fileName);
					item.put("id", id);
					item.put("size", 0);
					// Picked files are marked status 3 with size 0, so they count as available for
					// launchViewer.
					item.put("downloadStatus", 3);
					files.put(item);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				fileChanged = true;
    			updateBrowseState();
    			refreshAdapter();
    			resizeFileListEdit();
    			updateSaveButton();
    			
				break;
		}
	}

	/**
	 * Opening the explorer with the current path list happens before the base click handling,
	 * which still runs for every view.
	 */
	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.btnBrowse)
		{
			//open a file explorer
			Intent fileExplorer = new Intent(this, FileExplorer.class);
			fileExplorer.putStringArrayListExtra("fileExplorerList", explorerList);
			startActivityForResult(fileExplorer, 1);
		}
		super.onClick(view);
	}

	/**
	 * setupView runs before super.onCreate so the window feature and layout exist first. Any
	 * failure during setup finishes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			setupView();
			
			super.onCreate(savedInstanceState);
			
			// Create and edit modes flip to the edit page.
			if(mode.equals("create") || mode.equals("edit") ) viewFlipper.showNext();
			
			// Copies of attached files go in a files folder under the current book's folder. mkdir
			// creates only that last level.
			filesDir = StorageLocations.getInstance().getFolderPath(Settings2.currentBookId)+"/files/";
			File f = new File(filesDir);
			if(!f.exists()) f.mkdir();
			
			bindViews();
			 
			initFileList();
			explorerList = new ArrayList<String>();
			loadExplorerList();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Drops the explorer path list once the base teardown has run.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		explorerList = null;
	}

	/**
	 * Preview reads the id from the annotation and redisplays its label and files.
	 */
	@Override
	public void setupPreviewMode()
	{
		super.setupPreviewMode();
		
		try
		{
			annotationId = annotation.getString("id");
			restoreState();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Read-only mode shows the same data but hides the browse button.
	 */
	@Override
	public void setupReadOnlyMode()
	{
		super.setupReadOnlyMode();
		
		try
		{
			annotationId = annotation.getString("id");
			restoreState();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		browseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Order matters: observers are cleared and files copied before the result JSON is built.
	 */
	@Override
	public void onSave()
	{
		clearDownloadObservers();

		cleanupFiles();

		//determine if new save or edit save
		try
		{
			String result = buildResultJson();
			
			// Edit saves in place and switches to preview without finishing.
			if(mode.equals("edit"))
			{
				try
				{
					updateAnnotation("file", new JSONObject(result));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				saveAndRestore();
				setupPreviewMode();
				
				return;
			}
				
			Intent dataIntent = new Intent();
			
			//add the created action type to intent
			dataIntent.putExtra("actionType", "save");
			
			try
			{
				dataIntent.putExtra("data", buildResultJson());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// A new annotation is either saved through the intent here or returned to the caller
			// as the activity result.
			if(this.createPreview)
			{
				saveFromIntent(dataIntent);
			}
			else
			{
				finishWithResult(dataIntent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The edit list and label view are bound here rather than in bindViews.
	 */
	@Override
	public void bindEditViews()
	{
		super.bindEditViews();
		fileListEdit = (ListView) findViewById(R.id.listFile_edt);
		labelText = (TextView) findViewById(R.id.txtLabel);
	}
}
