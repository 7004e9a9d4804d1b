/*
 * Lists directory entries for a file browser, each row showing a name with either a folder icon or
 * an icon picked from the file's extension. Rows reuse inflated views through a ViewHolder kept in
 * the view tag.
 */
package app.norvelia;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordenex.reader.annotation.FileExplorer;

import java.util.ArrayList;
import java.util.HashMap;

import org.cambridge.he.spiral.R;

public class FileExplorerAdapter extends BaseAdapter 
{
  /**
   * Each map is read for "name" by getItem and for "filename" and "fileType" by getView.
   */
  private final ArrayList<HashMap<String, String>> files;
  private final FileExplorer explorer;

  public FileExplorerAdapter(FileExplorer fileExplorer, ArrayList<HashMap<String, String>> data) 
  {
    this.explorer = fileExplorer;
    this.files = data;
  }

  /**
   * Tests the extension as a substring of each group in turn, so ".jpeg" lands in the image group
   * and an extension in no group gets the unknown icon.
   */
  private Drawable getIconForFile(String fileExtension) {
    Resources resources =explorer.getResources();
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
    } else if (".html".contains(fileExtension)) {
      icon = resources.getDrawable(R.drawable.file_icon_html);
    } else {
      icon = resources.getDrawable(R.drawable.file_icon_unknown);
    }
    
    return icon;
    
  }
  
  @Override
  public String getItem(int i) 
  {
     return this.files.get(i).get("name");
  }

  @Override
  public int getCount() 
  {
    if(this.files==null)
      return 0;
    return this.files.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View cached, ViewGroup parent) 
  {
    View rowView = cached;
    String fileName = files.get(position).get("filename");
    String fileType = files.get(position).get("fileType");

    if (rowView == null) 
    {
      LayoutInflater inflater = explorer.getLayoutInflater();
      // Inflated without a parent, so layout parameters from the row's root element are not
      // applied.
      rowView = inflater.inflate(R.layout.adapter_file_explorer, null);
      // configure view holder
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.iconView = (ImageView) rowView.findViewById(R.id.imgViewFile);
      viewHolder.nameView = (TextView) rowView.findViewById(R.id.txtFileName);
      rowView.setTag(viewHolder);
    }

    // fill data
    ViewHolder holder = (ViewHolder) rowView.getTag();
    holder.nameView.setText(fileName);

    // A fileType of "dir" takes the folder icon and skips the extension lookup.
    if(fileType.equals("dir")){
      holder.iconView.setImageResource(R.drawable.ic_folder);
    }
    else{
      String fileExtension = explorer.getFileExtension(fileName);
      Drawable icon = getIconForFile(fileExtension);
      holder.iconView.setImageDrawable(icon);
    }
    return rowView;
  }
  
  /**
   * Caches the two child views so recycled rows skip findViewById.
   */
  static class ViewHolder
  {
    protected TextView nameView;
    protected ImageView iconView;
    
  }
}
