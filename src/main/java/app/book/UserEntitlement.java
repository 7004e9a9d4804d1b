/*
 * Holds one user entitlement that is read from and written back to org.json objects. The
 * constructor sets every field to a default, and fromJson overwrites them in order.
 */
package app.book;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppConstants;

public class UserEntitlement implements Serializable {

    private String type, name, expiry, userId, status;
    private Boolean flag;
    private int limit;

    /**
     * limit starts at -1 and flag at true, and both remain so unless the JSON carries their keys.
     */
    public UserEntitlement() {

        this.type = "";
        this.name = "";
        this.expiry = "";
        this.userId = "";
        this.status = "";
        this.flag = true;
        this.limit = -1;
    }

    public void fromJson(JSONObject json) {
        try {
            if (json.has("userId")) {
                this.userId = json.getString("userId");
            }
            // type and expiry are read with getString, which throws when the key is absent. For
            // example, JSON without "type" leaves userId updated but name, expiry, status, flag
            // and limit at their prior values, and the exception is only printed.
            this.type = json.getString("type");
            if (json.has("name")) {
                this.name = json.getString("name");
            }
            this.expiry = json.getString("expiry");
            if (json.has("status")) {
                this.status = json.getString("status");
            }
            if (json.has(AppConstants.drmMobileEnabledKey)) {
                this.flag = json.getBoolean(AppConstants.drmMobileEnabledKey);
            }
            if (json.has(AppConstants.maxActiveBorrowsKey)) {
                this.limit = json.getInt(AppConstants.maxActiveBorrowsKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes this entitlement to JSON.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("userId", this.userId);
            json.put("type", this.type);
            // Only name is skipped when empty; every other field is written, so an entitlement
            // without a limit key is emitted with -1.
            if (this.name.length() > 0)
                json.put("name", this.name);
            json.put("expiry", this.expiry);
            json.put("status", this.status);
            json.put(AppConstants.drmMobileEnabledKey, this.flag);
            json.put(AppConstants.maxActiveBorrowsKey, this.limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public Boolean getFlag() {
        return flag;
    }

    public String getExpiry() {
        return expiry;
    }

    public int getLimit() {
        return limit;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    /**
     * set status to entitlement.
     *
     * @param status the new status
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
