package app.book;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.book.reader.SerializableJsonArray;
import app.groups2.MemberInfo;

/**
 * Holds a group parsed from JSON. Only the JSON-backed fields round-trip. Entries and flagged are
 * never read or written by fromJson or toJson.
 */
public class Group implements Serializable {

    private String id, title, groupType, lastModifiedTime, groupCode;
    private SerializableJsonArray owners;
    private int totalSubscribers;
    private boolean hasStatusPending, flagged;

    private ArrayList<MemberInfo> entries = new ArrayList<>();

    /**
     * Keys read with get* are required. A missing or mistyped one throws, the exception is only
     * printed, and the fields after it keep their earlier values.
     */
    public void fromJson(JSONObject json) {
        try {
            this.id = json.getString("id");
            this.title = json.getString("title");
            this.groupType = json.getString("groupType");
            // Reset first so that an absent key gives an empty string, not a value left from an
            // earlier parse.
            this.lastModifiedTime = "";
            if (json.has("lastModifiedTime")) {
                this.lastModifiedTime = json.getString("lastModifiedTime");
            }
            JSONArray owners = json.getJSONArray("owners");
            // Wrapped so that the owners survive Java serialization of this class.
            this.owners = new SerializableJsonArray(owners);
            this.totalSubscribers = json.getInt("totalSubscribers");
            // optString gives an empty string when the key is absent, so after a full parse
            // groupCode is never null.
            this.groupCode = json.optString("groupCode");
            this.hasStatusPending = json.optBoolean("hasStatusPending");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes this group to JSON.
     *
     * @return the JSON representation of this group
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("title", this.title);
            json.put("groupType", this.groupType);
            json.put("lastModifiedTime", this.lastModifiedTime);
            json.put("owners", this.owners.getJsonArray());
            json.put("totalSubscribers", this.totalSubscribers);
            // groupCode and owners must already be set by fromJson, or this throws. A blank code
            // such as "  " is left out.
            if (this.groupCode.trim().length() > 0)
                json.put("groupCode", this.groupCode);
            // Only true is written. An absent key reads back as false through optBoolean, so the
            // value still round-trips.
            if (this.hasStatusPending) {
                json.put("hasStatusPending", this.hasStatusPending);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * get the groupCode in this group.
     *
     * @return the string groupCode
     */
    public String getGroupCode() {
        return groupCode;
    }

    /**
     * get the entries in this group.
     *
     * @return ArrayList<MemberInfo>
     */

    public ArrayList<MemberInfo> getEntries() {
        // Returns the list itself, so changes made by the caller show in this group.
        return entries;
    }

    /**
     * get the id.
     *
     * @return String
     */

    public String getId() {
        return id;
    }

    /**
     * get the owner information.
     *
     * @return JSONArray
     */

    public JSONArray getOwners() {
        return owners.getJsonArray();
    }

    /**
     * Get the title.
     *
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the group type.
     *
     * @return String
     */
    public String getGroupType() {
        return groupType;
    }

    /**
     * Get the pending status.
     *
     * @return boolean: whether the group has a pending status.
     */
    public boolean isStatusPending() {
        return hasStatusPending;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * set the entries of this group.
     *
     * @param info the entries
     */
    public void setEntries(ArrayList<MemberInfo> info) {
        this.entries = info;
    }

    /**
     * set the flagged state.
     *
     * @param flagged the new flagged state
     */

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * set the pending status.
     *
     * @param hasStatusPending the new pending status
     */
    public void setStatusPending(boolean hasStatusPending) {
        this.hasStatusPending = hasStatusPending;
    }

    /**
     * set title to group.
     *
     * @param title the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
