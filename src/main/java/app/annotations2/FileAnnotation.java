/*
 * Extends the base annotation with a label and a list of attached files, read from and written to
 * the same JSON shape as the other annotations. fromJson rebuilds the list through parseFiles,
 * which reuses the AttachedFile objects whose ids match, so per-file state such as progress and
 * download status carries over each time AnnotationManager refreshes the model.
 */
package app.annotations2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnnotation extends Highlight {

    private String label = "";
    private ArrayList<AttachedFile> files = new ArrayList<>();
    private int downloadStatus = 0;

    /**
     * Converts raw JSON data and generates a Java collection of AttachedFile instances
     * @param data
     */
    private ArrayList<AttachedFile> parseFiles(JSONObject data){
        ArrayList<AttachedFile> newFiles = new ArrayList<>();
        AttachedFile file;
        JSONObject fileData;
        try {
            JSONArray fileData_arr = data.getJSONArray("files");
            int len = fileData_arr.length();
            for(int i = 0; i < len; i++) {
                fileData = fileData_arr.getJSONObject(i);
                // Matching reads the current files list, which fromJson replaces only after this
                // method returns.
                file = findFileById(fileData.getString("id"));//Fetch any working data
                if(file == null) file = new AttachedFile();
                file.loadFromJson(fileData);
                // Files absent from data are dropped. A JSON error stops parsing and returns the
                // files read so far.
                newFiles.add(file);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newFiles;
    }

    /**
     * Converts this instance to JSON
     *
     * @return
     */
    @Override
    public JSONObject toJson(){
        JSONObject data = new JSONObject();
        // The base fields come first, and label and files are added on top.
        data = super.toJson();
        try {
            data.put("label", label);
            data.put("files", filesToJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            // label is required. If it is missing, the exception skips downloadStatus and files,
            // which leaves the previous file list in place.
            label = data.getString("label");
            if(data.has("downloadStatus")) downloadStatus = data.getInt("downloadStatus");
            files = parseFiles(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first file with this id, or null. id must be non-null.
     */
    public AttachedFile findFileById(String id){
        AttachedFile file;
        int len = files.size();
        for(int i = 0; i < len; i++){
            file = files.get(i);
            if(id.equals(file.getId())){
                return file;
            }
        }
        return null;
    }

    /**
     * Sends downloadable file data in JSON format for upload
     */
    public JSONArray filesToJson(){
        int len = files.size();
        JSONArray fileArray = new JSONArray();
        for(int i = 0; i < len; i++){
            fileArray.put(files.get(i).toJson());
        }
        return fileArray;
    }

    public ArrayList<AttachedFile> getFiles() {
        return files;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Removes only the first file with this id. Nothing happens if no file matches.
     */
    public void removeFile(String id){
        int len = files.size();
        for(int i = 0; i < len; i++){
            if(id.equals(files.get(i).getId())){
                files.remove(i);
                break;
            }
        }
    }
}
