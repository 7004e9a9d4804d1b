/*
 * Feeds a list view with rows built from a JSON array of attached-file entries, each row showing a
 * file name with an icon chosen from its extension and buttons that reflect a download status.
 * getView finds the matching AttachedFile through the activity by the entry's id and binds it to a
 * row view that observes that asset, so status and progress events repaint the row on the UI
 * thread. Without an asset the row uses the status stored in the JSON entry. The adapter-wide
 * editable flag picks between download and delete buttons, and row clicks funnel into
 * onItemClicked.
 */
package app.norvelia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.customviews.ProgressButton;
import com.tordenex.reader.annotation.FileAnnotationActivity;

import app.annotations2.AttachedFile;

import events.DataEvent;

import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationFileAdapter  extends BaseAdapter 
{

  /**
   * Source of the AttachedFile lookup, the file-extension helper and the UI thread that row
   * updates are posted to.
   */
  private FileAnnotationActivity activity;

  /**
   * Each element is read as a JSON object with "id" and "name", and with "downloadStatus" when the
   * activity has no asset for that id.
   */
  private JSONArray items;
  private boolean editable = false;

  public AnnotationFileAdapter(FileAnnotationActivity activity,
      JSONArray jsonFiles, boolean editable) 
  {
    this.activity = activity;
    this.items = jsonFiles;
    this.editable = editable;
  }

  /**
   * notifyDataSetChanged makes visible rows rebind, so their buttons are rechosen under the new
   * flag.
   */
  public void setEditable(boolean editable) 
  {
    this.editable = editable;
     notifyDataSetChanged();
  }

  public void setItems(JSONArray annotationFileList) 
  {
    this.items = annotationFileList;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() 
  {
    if(items==null)
      return 0;
    return this.items.length();
  }

  @Override
  public Object getItem(int position) 
  {
    // JSONArray.get throws for an index with no value, so such a position yields null here.
    try {
      return this.items.get(position);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public long getItemId(int position) 
  {
    return (long)position;// translate position to id.
  }

  @Override
  public View getView(int position, View cached, ViewGroup parent) 
  {
    AnnotationItemView rowView = (AnnotationItemView)cached;
    JSONObject json=null;
    try {
      json = this.items.getJSONObject(position);
      String id = json.getString("id");
      // May be null when the activity knows no file for this id; bind then falls back to the JSON
      // status.
      AttachedFile asset = activity.findAnnotationItem(id);
      if(rowView==null){
        rowView = new AnnotationItemView(activity, parent);
        rowView.bind(asset, json);
      }
      else {
        // A recycled row is always rebound, even for the same id, since status or editable may
        // have changed. unbind must run first, so the previous asset stops updating this row.
        rowView.unbind();
        rowView.bind(asset, json);
      }
      
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return rowView;
  }
  


  /**
   * Inner, not static, so each row reads the adapter's editable flag, activity and shared click
   * listener directly; it observes at most one AttachedFile, the one from its latest bind.
   */
  class AnnotationItemView extends RelativeLayout implements Observer 
  {

    private TextView nameView;
    private ImageButton downloadButton;
    private ImageButton deleteButton;
    ProgressButton progressButton;
    RelativeLayout progressLayout;
    TextView cancelView;
   
    private AttachedFile asset = null;
    
    public AnnotationItemView(Context context, ViewGroup parent) {
      super(context);
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(R.layout.adapter_annotation_file, this);
      unbind();
      
    }

    /**
     * Views are looked up again on every bind, and the progress button's click listener is cleared
     * each time.
     */
    private void bindViews(String key)
    {
      this.nameView = (TextView) findViewById(R.id.txt_file_name_annotation);
      this.downloadButton = (ImageButton) findViewById(R.id.btn_download);
      this.deleteButton = (ImageButton) findViewById(R.id.btn_delete_file);
      progressButton = (ProgressButton)findViewById(R.id.progressBarEnrichment);
      progressButton.setOnClickListener(null);
      progressLayout = (RelativeLayout)findViewById(R.id.progressBarLayout);
      cancelView = (TextView)findViewById(R.id.txtProgressCancel); 
      setViewTags(key); 
    }
    
    /**
     * All four views share one listener; handlers tell them apart by the tags setViewTags gave
     * them.
     */
    private void bindClicks(AttachedFile asset) 
    {
      nameView.setOnClickListener(clickListener);
      deleteButton.setOnClickListener(clickListener);
      downloadButton.setOnClickListener(clickListener);
      cancelView.setOnClickListener(clickListener);
    }

    /**
     * setCompoundDrawablesRelativeWithIntrinsicBounds needs API level 17, which this annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showFileIcon(String fileExtension) 
    {
      // Matching is by substring, not exact entry: ".docx" is found in the document list and gets
      // the document icon, while an extension absent from allExt leaves the name view's drawable
      // as it was.
      String allExt = ".doc, .docx, .txt, .odt" + "," + ".mp3, .3gp, .wav, .wma" +","+".mp4"+","+ ".jpg, .jpeg, .png, .gif, .bmp"
          + "," + ".xls, .xlsx" + "," + ".ppt, .pptx" + "," + ".pdf,"+".html";

      if(allExt.contains(fileExtension)){
        Resources resources = getContext().getResources();
        Drawable icon = null;
        if (".doc, .docx, .txt, .odt".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_document);
        } else if(".pdf".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_pdf);
        } else if(".ppt, .pptx".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_presentation);
        } else if(".xls, .xlsx".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_spreadsheet);
        } else if (".jpg, .jpeg, .png, .gif, .bmp".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_image);
        } else if (".mp3, .3gp, .wav, .wma".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_audio);
        } else if (".mp4".contains(fileExtension)) {
          icon = resources.getDrawable(R.drawable.file_icon_video);
        }else if (".html".contains(fileExtension)) {
            icon = resources.getDrawable(R.drawable.file_icon_html);
          } else {
            icon = resources.getDrawable(R.drawable.file_icon_unknown);
          }
        this.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
      }
    }

    /**
     * Posted to the UI thread, so it runs after any visibility calls its caller makes directly;
     * show and showProgress are View visibility constants and state is the download button's
     * drawable.
     */
    private void setButtonState(final Integer show, final Integer showProgress, final int state)
    {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() 
        {
          downloadButton.setBackgroundResource(state);
          int progressVisibility = progressLayout.getVisibility();
          int downloadState = downloadButton.getVisibility();
          progressLayout.setVisibility(showProgress);
          progressButton.setVisibility(showProgress);
          
          // this prevents visibility flikker on every cycle
          if(downloadState!=show)
            downloadButton.setVisibility(show);
        }
        
      });
      
    }

    private void bindAsset(String name, AttachedFile asset2) 
    {
      nameView.setText(name);
      String fileExtension = activity.getFileExtension(name);
      showFileIcon(fileExtension);
      bindClicks(asset2);
    }
    private void setViewTags(String key) {
      String prefix = "link_";
      nameView.setTag(prefix+key);
      downloadButton.setTag("download_"+key);
      deleteButton.setTag("delete_"+key);
      cancelView.setTag("Downloading.._"+key);
    }
    
    /**
     * Only values strictly between 0 and 100 reach the bar, and only while it is visible: 45 sets
     * 45, while 0 and 100 leave the last value in place.
     */
    private void showProgress(final Integer progress)
    {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() 
        {
          if (progressButton.getVisibility() == View.VISIBLE)
          {
            if (progress > 0 && progress<100)
            {
              Log.d("progress", "progress="+String.valueOf(progress));
              progressButton.setProgress(progress);
            }
              
          }
        }
      });
      
    }
    /**
     * The asset is observed before its status is read, so later events reach this row; bindViews
     * must precede bindAsset, which writes to nameView. Throws JSONException when "id" or "name"
     * is missing, or "downloadStatus" when there is no asset.
     */
    public void bind(AttachedFile asset2, JSONObject json) throws JSONException {
  
      this.asset = asset2;
      if(asset!=null)
        asset.addObserver(this);
      String key = json.getString("id");
      String name = json.getString("name");
      // The row is tagged with the raw id.
      this.setTag(key);
      bindViews(key);
      bindAsset(name, asset2); 
      if(asset!=null)
        applyDownloadStatus(asset.getDownloadStatus());
      else{
        int downloadStatus = json.getInt("downloadStatus");
        applyDownloadStatus(downloadStatus);
      } 
      
    }
    
    public void unbind() {
      if(asset!=null)
        asset.deleteObserver(this);
    }
    
    /**
     * Status 0 shows the download drawable with a grey name and, by editable, the download or the
     * delete button; 1 shows the failure drawable; 2 shows the progress bar and hides the download
     * button; 3 shows the check drawable in the primary colour with delete shown unless editable.
     * Other values leave the row unchanged, and the direct setVisibility calls run before the
     * posted setButtonState work.
     */
    private void applyDownloadStatus(Integer downloadStatus) 
    {
      int primary= getResources().getColor(R.color.base_color);
      int grey =getResources().getColor(R.color.dark_grey);
      switch (downloadStatus) 
      {
        case 0:
          showProgress(0);
          setButtonState(View.VISIBLE, View.GONE, R.drawable.ic_nonenrich);
          nameView.setTextColor(grey);
          if(editable) {
            deleteButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
          } else {
            deleteButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
          }
          break;
        case 1:  
          setButtonState(View.VISIBLE, View.GONE, R.drawable.ic_failure);
          nameView.setTextColor(grey);
          deleteButton.setVisibility(View.GONE);
          break;
        case 2: 
          setButtonState(View.GONE, View.VISIBLE, R.drawable.ic_refresh_book);
          nameView.setTextColor(grey);
          deleteButton.setVisibility(View.GONE);
          break;
        
        case 3: 
          showProgress(0);
          setButtonState(View.GONE, View.GONE, R.drawable.ic_check_sign);
          nameView.setTextColor(primary);
          if(editable)
            deleteButton.setVisibility(View.GONE);
          else
            deleteButton.setVisibility(View.VISIBLE);
          break;
  
        default:
          break;
      }
    }
    
    private void updateProgress(int progress)
    {
      showProgress(progress);
    }
  
    @Override
    public void update(Observable arg0, Object arg1) {
      // Observers can be notified on any thread, so status changes are posted to the UI thread,
      // while progress goes through showProgress, which posts on its own. Other action names are
      // ignored, and data.data is cast to Integer in both cases.
      DataEvent data = (DataEvent) arg1;
      String action = data.name;
      if (action.equals("downloadStatusChanged")) 
      {
        final Integer status = (Integer)data.data;
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            applyDownloadStatus(status);
          } 
          
        });
      }
      else if (action.equals("assetDownloadProgressChanged")) 
      {
        final Integer progress = (Integer)data.data;
        updateProgress(progress);
      }
    }
  }

  View.OnClickListener clickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) 
    {
      onItemClicked(v); 
    }
  };
  
  /**
   * Empty here; a subclass overrides it and can read the view's tag, a prefix such as "download_"
   * plus the file id, to know what was pressed.
   */
  public void onItemClicked(View v)
  {
    
  }
}
