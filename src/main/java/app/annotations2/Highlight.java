/*
 * Holds one highlight's text range, chapter and spine placement, owner, sharing groups and display
 * flags, and converts it to and from a JSON object. Observers registered through
 * java.util.Observable receive a DataEvent built by notifyChange. toJson writes a fixed set of
 * keys, plus four optional text keys only when they are non-empty. fromJson requires "id" and then
 * copies only the keys present, so absent keys leave the current field values in place. Location,
 * position, style, highlighted, loaded and chapterTitle are set only through setters and appear in
 * neither JSON direction.
 */
package app.annotations2;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import events.DataEvent;

public class Highlight extends Observable implements Serializable{
	private String id;
	private String rangeSpanId;
	private Integer startRange;
	private Integer endRange;
	private String topicId;
	private String type;
	/**
	 * Starts empty rather than null, so getChapterId returns "" when no JSON has set it.
	 */
	private String chapterId = "";
	private String lastModifiedTime;
	private Boolean inSession;
	private Boolean dirty;
	private Boolean highlighted;
	private String location;
	private Boolean deleted =false;
	/**
	 * Stays -1 until setPosition is called; neither JSON method touches it.
	 */
	private int position = -1;
	private String chapterTitle;
	private String userId;
	private String owner;
	private boolean loaded = false;
	/**
	 * Marked transient, so Java serialization drops the groups; they travel only through toJson
	 * and fromJson.
	 */
	private transient JSONArray groups;
	private String style;
	private String selectedText;
	/**
	 * pageNo, sideA and sideB start as "", which toJson treats as absent and leaves out of the
	 * output.
	 */
	private String pageNo ="";
	private String sideA = "";
	private String sideB = "";
	private String spineId;
    
   
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public void setGroups(JSONArray jsonArray) {
		groups = jsonArray;	
	}

	public void setDeleted(Boolean _deleted) {
		deleted = _deleted;
	}

	public void setHighlighted(Boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setLoaded(boolean b) {
		this.loaded = b;
		
	}

	public void setLocation(String loc) {
		this.location = loc;
		
	}

	public void setPosition(int _position) {
		this.position = _position;
	}

	public void setStyle(String _style) {
		style = _style;
	}
	
	/**
	 * Builds a new object on each call, so changes to it do not flow back into this highlight.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("chapterId", chapterId);
			obj.put("spineId", spineId);
			obj.put("topicId", topicId);
			obj.put("rangeSpanId", rangeSpanId);
			obj.put("endRange", endRange);
			obj.put("startRange", startRange);
			obj.put("type", type);
			obj.put("owner",owner);
			obj.put("groups", groups);
			obj.put("lastModifiedTime", lastModifiedTime);
			obj.put("inSession", inSession);
			// Each of these four keys is emitted only when its value is non-null and non-empty;
			// for example, pageNo "" produces no "pageNo" key.
			if(selectedText!=null && ! selectedText.equals("")){
				obj.put("selectedText",selectedText);
				
			}
			if(pageNo!=null && !pageNo.equals("")){
				obj.put("pageNo",pageNo);
			}
			if(sideA!=null && !sideA.equals("")){
				obj.put("sideA",sideA);
			}
			if(sideB!=null && !sideB.equals("")){
				obj.put("sideB",sideB);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Updates this instance in place rather than creating a new highlight.
	 */
	public void fromJson(JSONObject jsonObject) {
		
		try {
			
			// "id" is the only required key: if it is missing, getString throws, the catch prints
			// the error, and no other field is read.
			id = jsonObject.getString("id");
			if(jsonObject.has("endRange")){
				endRange= jsonObject.getInt("endRange");
			}
			if(jsonObject.has("chapterId")){
				chapterId = jsonObject.getString("chapterId");
			}
			if(jsonObject.has("spineId")){
				spineId=jsonObject.getString("spineId");
			}

			if(jsonObject.has("startRange")){
				startRange = jsonObject.getInt("startRange");
			}
			
			if(jsonObject.has("topicId")){
				topicId = jsonObject.getString("topicId");
			}
			if(jsonObject.has("type")){
				type = jsonObject.getString("type");
			}
			if(jsonObject.has("inSession")){
				inSession = jsonObject.getBoolean("inSession");
			}
			// Reads the key "isDirty", which toJson never writes, so dirty, deleted and userId are
			// lost on a toJson/fromJson round trip.
			if(jsonObject.has("isDirty")){
				dirty = jsonObject.getBoolean("isDirty");
			}
			if(jsonObject.has("groups")){
				groups = jsonObject.getJSONArray("groups");
			}
			if(jsonObject.has("userId")){
				userId = jsonObject.getString("userId");
			}
			if(jsonObject.has("owner")){
				owner = jsonObject.getString("owner");
			}
			if(jsonObject.has("lastModifiedTime")){
				lastModifiedTime = jsonObject.getString("lastModifiedTime");
			}
			if(jsonObject.has("deleted")){
				deleted = jsonObject.getBoolean("deleted");
			}
			
			if(jsonObject.has("selectedText")){
				selectedText = jsonObject.getString("selectedText");
			}
			if(jsonObject.has("pageNo")){
				pageNo = jsonObject.getString("pageNo");
			}
			if(jsonObject.has("sideA")){
				sideA = jsonObject.getString("sideA");
			}
			if(jsonObject.has("sideB")){
				sideB = jsonObject.getString("sideB");
			}
		} 
		
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void notifyChange(String eventName, Object data)
	{
		
		DataEvent evt = new DataEvent(eventName,data);
		// setChanged must come first, because Observable.notifyObservers does nothing while the
		// changed flag is clear.
		this.setChanged();
		this.notifyObservers(evt);
		this.clearChanged();
	}

	public String getChapterId() {
		return chapterId;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public Boolean getDirty() {
		return dirty;
	}

	public Integer getEndRange() {
		return endRange;
	}

	public JSONArray getGroups() {
		return groups;
	}

	public String getId() {
		return id;
	}

	public Boolean getInSession() {
		return inSession;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public String getOwner(){
		return owner;
	}
	
	public String getLocation() {
		return location;
	}

	public String getPageNo(){
		return pageNo;
	}
	
	public String getSelectedText() {
		return selectedText;
	}

	public String getSideA() {
		return sideA;
	}

	public String getSideB() {
		return sideB;
	}

	public String getSpineId() {
		return spineId;
	}

	public int getPosition() {
		return position;
	}

	public Integer getStartRange() {
		return startRange;
	}

	public String getTopicId() {
		return topicId;
	}

	/**
	 * Returns the same value as getTopicId.
	 */
	public String getTopic() {
		return topicId;
	}

	public String getStyle() {
		return style;
	}

	public String getType() {
		return type;
	}

	public Boolean getHighlighted() {
		return highlighted;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
}
