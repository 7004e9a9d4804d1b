/*
 * Holds one subscription record that is read from and written back to org.json objects. fromJson
 * overwrites only the fields whose keys are present, so absent keys keep the empty-string, false
 * and true defaults. toJson picks which keys to emit using two flags, and
 * toJsonWithTpSubscriptionId builds the fullest form and adds the tp id when one is known.
 */
package app.book;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Serializable {

    private String type = "", id = "", status = "", expiry = "";
    /**
     * tpSubscriptionId has no initializer and stays null until fromJson receives a non-null value
     * for it.
     */
    private String startDate = "", accessLevel = "", tpSubscriptionId;
    /**
     * Both flags start true and change only when the JSON carries the matching key.
     */
    private boolean enrichmentEnabled = true, canShareToServer = true;
    private Boolean isSample;

    public Subscription() {

        this.type = "";
        this.id = "";
        this.status = "";
        this.expiry = "";
        this.startDate = "";
        /**sets the default value for isSample*/
        this.isSample = false;
        this.accessLevel = "";
    }

    public void fromJson(JSONObject json, String tpSubscriptionId) {
        // A JSONException, such as a value of the wrong type, is printed and ends the parse;
        // fields read before it stay updated and later ones keep their old values.
        try {
            // a value from the JSON takes precedence over the given one
            if (json.has("tpSubscriptionId")) {
                tpSubscriptionId = json.getString("tpSubscriptionId");
            }
            if (json.has("id")) {
                this.id = json.getString("id");
            }
            if (json.has("type")) {
                this.type = json.getString("type");
            }
            if (json.has("status")) {
                this.status = json.getString("status");
            }
            if (json.has("expiry")) {
                this.expiry = json.getString("expiry");
            }
            if (json.has("startDate")) {
                this.startDate = json.getString("startDate");
            }
            if (json.has("isSample")) {
                this.isSample = json.getBoolean("isSample");
            }
            if (json.has("accessLevel")) {
                this.accessLevel = json.getString("accessLevel");
            }
            // With a null argument and no JSON key, any earlier tpSubscriptionId is kept, not
            // cleared.
            if (tpSubscriptionId != null) {
                this.tpSubscriptionId = tpSubscriptionId;
            }
            // This key is upper case, unlike the others read here, so a "canShareToServer" key
            // would be ignored.
            if (json.has("CAN_SHARE_TO_SERVER")) {
                this.canShareToServer = json.getBoolean("CAN_SHARE_TO_SERVER");
            }

            String key = "enrichmentEnabled";
            if (json.has(key)) {
                this.enrichmentEnabled = json.getBoolean(key);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Getter for accessLevel
     *
     * @return accessLevel (String)
     */

    public String getAccessLevel() {
        return this.accessLevel;
    }

    public boolean isEnrichmentEnabled() {
        return enrichmentEnabled;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getId() {
        return id;
    }

    /**
     * Getter for isSample
     *
     * @return isSample (Boolean)
     */
    public Boolean getSample() {
        return this.isSample;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }

    public String getTpSubscriptionId() {
        return tpSubscriptionId;
    }

    public String getType() {
        return type;
    }

    public boolean canShareToServer() {
        return canShareToServer;
    }

    /**
     * set status to subscription.
     *
     * @param status the new status
     */
    public void setStatus(String status) {

        this.status = status;
    }

    /**
     * Serializes this subscription to JSON.
     */

    public JSONObject toJson(boolean isMainTpSubscription, boolean skipAdditionalData) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            // type is omitted for the main tp subscription, so toJson(true, true) yields only id,
            // status, expiry, startDate, isSample and a non-empty accessLevel.
            if (!isMainTpSubscription) {
                json.put("type", this.type);
            }
            json.put("status", this.status);
            json.put("expiry", this.expiry);
            json.put("startDate", this.startDate);
            // isSample is never null here, because the constructor sets it to false and getBoolean
            // yields a primitive.
            json.put("isSample", this.isSample);
            // An empty accessLevel is left out of the output entirely, so a consumer must treat a
            // missing key as empty.
            if (!this.accessLevel.equals("")) {
                json.put("accessLevel", this.accessLevel);
            }
            if (!skipAdditionalData) {
                json.put("enrichmentEnabled", this.enrichmentEnabled);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject toJsonWithTpSubscriptionId() {
        // Passing false for both flags gives the fullest form, with type and enrichmentEnabled
        // included.
        JSONObject json = toJson(false, false);
        if (tpSubscriptionId != null) {
            try {
                json.put("tpSubscriptionId", tpSubscriptionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
