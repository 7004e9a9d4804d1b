/*
 * Loads and edits the membership of one group on background tasks: fetching members, inviting by
 * email, and sending an edited title and member lists. A fetch reply is parsed into one MemberInfo
 * list, owners then invited members then subscribers, which replaces the group's entries before
 * ALL_GROUP_MEMBERS_FETCHED is sent. Invite and update replies only choose between a success and
 * an error notification. initialize must run before replies arrive, because it sets controller,
 * used for error events and the user lookup, and setGroupListener must run before any request,
 * because every URL is built from that group's id.
 */
package app.groups;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.core.BasePresenter;
import app.book.Book;
import app.book.Group;
import app.core.ServiceLocator;
import app.book.data.UserProxy;
import app.events.Facade;
import app.groups2.MemberInfo;
import app.navigation.TracedTask;
import app.webservice.WebServiceClient;
import config.ServerConfig;
import data.DataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class GroupMembersLoader extends BasePresenter implements Observer {

    private Facade controller;
    private Book listener;
    /**
     * Group whose id builds every request URL and which receives the parsed members and title.
     */
    private Group groupListener;

    public GroupMembersLoader(String sceneId) {
        super(sceneId);
    }

    @Override
    protected void initialize(String sceneTo) {
        super.initialize(sceneTo);
        controller = ServiceLocator.getInstance();
    }

    /**
     * Fetches Group members
     */
    public void fetchMembers() {
        // The reply is handled by handleResponse, whose result is not used.
        AsyncTaskInstrumentation.execute(new FetchMembersTask(), new Void[]{});
    }

    public void updateGroup(String title, ArrayList<String> owners, ArrayList<String> subscribers,
                            ArrayList<String> invitedMembers, ArrayList<String> deletedInvites,
                            String lastModified) {
        AsyncTaskInstrumentation.execute(new UpdateGroupTask(title, owners, subscribers,
                invitedMembers, deletedInvites, lastModified), new Void[]{});
    }

    public void inviteMembers(ArrayList<String> emailList, boolean subscriber) {
        AsyncTaskInstrumentation.execute(new InviteMembersTask(subscriber, emailList), new Void[]{});
    }

    protected boolean isJsonObject(String resp) {
        // Stricter than a JSON check: both braces are required and surrounding whitespace fails,
        // so an array reply is rejected. Example: "{}" passes, " {}" does not.
        return resp != null && resp.trim().length() > 0 && resp.startsWith("{") && resp.endsWith("}");
    }

    protected boolean handleResponse(String resultStr) {
        if (isJsonObject(resultStr)) {
            try {
                JSONObject resultObj = new JSONObject(resultStr);

                // An error reply is reported and nothing in the group changes.
                if (!handleErrorResponse(resultObj)) {
                    processMembersResponse(resultObj);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void processMembersResponse(JSONObject resultObj) {
        // Owners are parsed first so the current user, moved to index 0 there, stays first in the
        // whole list.
        ArrayList<MemberInfo> info = new ArrayList<MemberInfo>();

        parseOwners(resultObj, info);
        parseInvitedMembers(resultObj, info);
        parseSubscribers(resultObj, info);

        // The list replaces the group's entries as a whole; the title falls back to an empty
        // string.
        groupListener.setEntries(info);
        groupListener.setTitle(resultObj.optString("title"));

        sendNotification("ALL_GROUP_MEMBERS_FETCHED");
    }

    private boolean handleErrorResponse(JSONObject resultObj) throws JSONException {
        if (resultObj.has("error")) {
            if (DataManager.getInstance() != null) {
                DataManager.getInstance().hideProgress();
            }

            int errorCode = resultObj.getInt("error");
            String errorMessage = resultObj.optString("message");
            // getInt above throws for a non-numeric error, in which case this event is skipped and
            // the caller's handler runs.
            this.controller.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorCode, errorMessage);
            return true;
        } else {
            return false;
        }
    }

    private String toEmailJson(ArrayList<String> emailList) {
        JSONObject mainObject = new JSONObject();
        // The body has the form {"userEmails":[...]} with the addresses in list order.
        JSONArray emails = new JSONArray(emailList);
        try {
            mainObject.put("userEmails", emails);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(mainObject);
    }

    private String toGroupJson(String title, ArrayList<String> owners, ArrayList<String> subscribers,
                               ArrayList<String> invitedMembers, ArrayList<String> deletedInvites,
                               String lastModified) {
        JSONObject mainObject = new JSONObject();

        try {
            mainObject.put("title", title);
            mainObject.put("owners", new JSONArray(owners));
            mainObject.put("subscribers", new JSONArray(subscribers));
            // The invitedMembers argument is sent under the key deletedUsers.
            mainObject.put("deletedUsers", new JSONArray(invitedMembers));
            mainObject.put("deletedInvites", new JSONArray(deletedInvites));
            // lastModified is sent as given; no current time is added here.
            mainObject.put("lastModifiedTime", lastModified);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(mainObject);
    }

    private void parseOwners(JSONObject resultObj, ArrayList<MemberInfo> info) {
        if (resultObj.has("owners")) {
            UserProxy userProxy = (UserProxy) this.controller.getModelStrict("USER_PROXY");
            // Owners are matched to the current user by comparing each member id with this email.
            String userEmail = userProxy.getUserData().getEmail();
            try {
                JSONArray ownerList = resultObj.getJSONArray("owners");

                for (int i = 0; i < ownerList.length(); i++) {
                    // A non-object element throws ClassCastException, which passes this handler
                    // and reaches handleResponse.
                    JSONObject owner = (JSONObject) ownerList.get(i);
                    MemberInfo mInfo = new MemberInfo();
                    mInfo.fromJson(owner);
                    mInfo.setStatus("joined");
                    mInfo.setRole("owners");
                    // the current user is listed first
                    if (mInfo.getId().equals(userEmail)) {
                        // Example: owners [A, me, B] become [me, A, B].
                        info.add(0, mInfo);
                    } else {
                        info.add(mInfo);
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops the loop; owners added before it stay in the list.
                e.printStackTrace();
            }
        }
    }

    private void parseInvitedMembers(JSONObject resultObj, ArrayList<MemberInfo> info) {
        if (resultObj.has("invitedMembers")) {
            try {
                JSONArray invitedMembersList = resultObj.getJSONArray("invitedMembers");

                for (int i = 0; i < invitedMembersList.length(); i++) {
                    JSONObject invitedMember = (JSONObject) invitedMembersList.get(i);
                    MemberInfo mInfo = new MemberInfo();
                    mInfo.fromJson(invitedMember);
                    // getBoolean throws when rejected is missing or not a boolean, which ends the
                    // loop and drops the remaining invited members.
                    if (invitedMember.getBoolean("rejected") == true) {
                        mInfo.setStatus("rejected");
                    } else {
                        mInfo.setStatus("pending");
                    }
                    mInfo.setRole("invitedMembers");
                    info.add(mInfo);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    private void parseSubscribers(JSONObject resultObj, ArrayList<MemberInfo> info) {
        if (resultObj.has("subscribers")) {
            try {
                JSONArray subscribersList = resultObj.getJSONArray("subscribers");
                for (int i = 0; i < subscribersList.length(); i++) {
                    JSONObject subscriber = (JSONObject) subscribersList.get(i);
                    MemberInfo mInfo = new MemberInfo();
                    mInfo.fromJson(subscriber);
                    mInfo.setStatus("joined");
                    mInfo.setRole("subscribers");
                    // Subscribers always get status joined, whatever the reply says.
                    info.add(mInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(Book listener) {
        this.listener = listener;
    }

    public void setGroupListener(Group groupListener) {
        this.groupListener = groupListener;
    }

    @Override
    public void update(Observable o, Object arg) {
    }

    private class FetchMembersTask extends TracedTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... input) {
            // groupListener is read on the background thread, so it must be set before the task
            // starts.
            return new WebServiceClient().get(ServerConfig.getGroupUrl(groupListener.getId()));
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }
    }

    private class InviteMembersTask extends TracedTask<Void, Void, String> {
        private boolean subscriber;
        private ArrayList<String> emailList;

        public InviteMembersTask(boolean subscriber, ArrayList<String> emailList) {
            this.subscriber = subscriber;
            this.emailList = emailList;
        }

        @Override
        protected String doInBackground(Void... input) {
            return new WebServiceClient().post(ServerConfig.getGroupMembersInviteUrl(groupListener.getId()), toEmailJson(emailList), null);
        }

        @Override
        protected void onPostExecute(String result) {
            // The body tells the mediator whether this was a resend from the edit screen.
            if (isSent(result)) {
                // Success carries the subscriber flag given to inviteMembers; failure always
                // carries false.
                sendNotification("SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS", subscriber);
            } else {
                sendNotification("MY_GROUP_EDIT_INVITE_SERVER_ERRORS", false);
            }
        }
    }

    private class UpdateGroupTask extends TracedTask<Void, Void, String> {
        private ArrayList<String> subscribers;
        private String title;
        private ArrayList<String> owners;
        private ArrayList<String> invitedMembers;
        private ArrayList<String> deletedInvites;
        private String modified;

        public UpdateGroupTask(String title, ArrayList<String> owner, ArrayList<String> subscribers,
                               ArrayList<String> invitedMembers, ArrayList<String> deletedInvites, String modified) {
            this.title = title;
            this.owners = owner;
            this.subscribers = subscribers;
            this.invitedMembers = invitedMembers;
            this.deletedInvites = deletedInvites;
            this.modified = modified;
        }

        @Override
        protected String doInBackground(Void... input) {
            // Unlike the other requests here, this one uses PUT on the group URL.
            return new WebServiceClient().put(ServerConfig.getGroupUrl(groupListener.getId()),
                    toGroupJson(title, owners, subscribers, invitedMembers, deletedInvites, modified), null);
        }

        @Override
        protected void onPostExecute(String result) {
            // An error reply triggers both the error event inside isSent and the update-error
            // notification.
            if (isSent(result)) {
                sendNotification("SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST");
            } else {
                sendNotification("MY_GROUP_EDIT_UPDATE_SERVER_ERRORS");
            }
        }
    }

    /**
     * True for a reply object without an error; an error is reported through the facade.
     */
    private boolean isSent(String resultStr) {
        if (isJsonObject(resultStr)) {
            try {
                return !handleErrorResponse(new JSONObject(resultStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
