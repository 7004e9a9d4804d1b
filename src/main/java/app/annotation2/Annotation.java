/*
 * Holds one annotation's location and metadata and converts it to and from org.json objects.
 * fromJson fills the fields from a parsed object, and toJson writes them back, including the dirty
 * and deleted flags only when not stringifying. As an Observable, it lets notifyChange wrap a key
 * and value in a DataEvent and push it to registered observers.
 */
package app.annotation2;

import events.DataEvent;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Annotation extends Observable implements Serializable
{

	private String id;
	private String title;
	private Integer rangeIndex;
	private Integer rangyId;
	private String pageNo = "";
	private String timeStamp;
	private JSONArray rangeSpanId;
	private String topicId;
	private String chapterId;
	private String spineId;
	private Boolean isDeleted = false;
	private Boolean isDirty = false;
	
	
	public Annotation()
	{
		title = "";
	}

	/**
	 * Required keys are chapterId, spineId, topicId, rangeIndex and timeStamp. A missing one
	 * throws JSONException, which is only printed, so fields read before it keep their new values
	 * and later ones keep their old values. Optional keys left out of the object leave their field
	 * unchanged, except id, which is reset to empty first.
	 */
	public void fromJson(JSONObject jObj)
	{

		try
		{
			id = "";
	    	if( jObj.has("id") )
	    		id = jObj.getString("id");
	    	
	    	chapterId = jObj.getString("chapterId");
	    	spineId = jObj.getString("spineId");
	    	topicId = jObj.getString("topicId");
	    	rangeIndex = jObj.getInt("rangeIndex");
	    	// optString gives an empty string instead of throwing when pageNo is absent.
	    	pageNo = jObj.optString("pageNo");
	    	
	    	if( jObj.has("rangyId") )
	    		rangyId = jObj.getInt("rangyId");
	    	if( jObj.has("rangeSpanId") )
	    		rangeSpanId = jObj.getJSONArray("rangeSpanId");

	    	if (jObj.has("isDirty"))
	    		this.isDirty = jObj.getBoolean("isDirty");
	    	
	    	if( jObj.has("isDeleted") )
	    		this.isDeleted = jObj.getBoolean("isDeleted");
	    	
	    	timeStamp = jObj.getString("timeStamp");
	    	if( jObj.has("title") )
	    		title = jObj.getString("title");
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

	}

	
	public void notifyChange( String key, Object value )
	{
		DataEvent event = new DataEvent( key, value );
		// Observable only notifies when its changed flag is set, so setChanged has to come first.
		setChanged();
		notifyObservers( event );
		clearChanged();
	}
	
	
	public String getChapterId()
	{
		return chapterId;
	}


	public Boolean getDirty()
	{
		return isDirty;
	}


	public String getId()
	{
		return id;
	}


	public Boolean getDeleted()
	{
		return isDeleted;
	}


	public String getPageNo()
	{
		return pageNo;
	}


	public String getTitle()
	{
		return title;
	}


	public String getTopicId()
	{
		return topicId;
	}


	public void setChapterId(String chapterId)
	{
		this.chapterId = chapterId;
	}


	public void setDeleted(Boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}


	public void setDirty(Boolean isDirty)
	{
		this.isDirty = isDirty;
	}
	
	
	/**
	 * With isToStringify true, the isDirty and isDeleted flags are left out; the argument must not
	 * be null because it is unboxed. In org.json, putting a null value removes the key, so unset
	 * fields such as rangyId do not appear in the result.
	 */
	public JSONObject toJson(Boolean isToStringify)
	{
		JSONObject jObj = new JSONObject();
		
		try
		{
			jObj.put("id", id);
			jObj.put("chapterId", chapterId);
			jObj.put("spineId", spineId);
			jObj.put("topicId", topicId);
			jObj.put("rangeIndex", rangeIndex);
			jObj.put("rangyId", rangyId);
			jObj.put("rangeSpanId", rangeSpanId );
			jObj.put("title", title);
			jObj.put("timeStamp", timeStamp);
			jObj.put("pageNo", pageNo);
			
			if( !isToStringify )
			{
				jObj.put("isDirty", isDirty);
				jObj.put("isDeleted", isDeleted );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		return jObj;
	}
	
	
}
