/*
 * Holds one group member's details for InviteAdapter. fromJson fills id, name and email from a
 * JSON object, while status, role and the resent and removed flags come only through setters.
 * InviteAdapter calls equals on role and status, so those two must be set before the member is
 * shown.
 */
package app.groups2;

import org.json.JSONObject;

public class MemberInfo {

    private String email;
    private String id;
    private String name;
    private String status;
    private String role;

    private boolean resent;
    private boolean removed;

    public void fromJson(JSONObject json){

        // optString returns an empty string, not null, for a missing key, so a member without a
        // name gets its name view hidden in InviteAdapter.
        id = json.optString("id");
        name = json.optString("name");
        email = json.optString("email");

    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getRole() {
        return role;
    }

    public boolean isResent() {
        return resent;
    }

    public boolean isRemoved() {
        return removed;
    }


    public void setResent(boolean resent) {
        this.resent = resent;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
