package app.mygroups;

import android.app.Activity;

import com.tordenex.groups.MyGroupEditActivity;
import com.tordenex.groups.MyGroupInviteMemberActivity;
import com.tordenex.groups.MyGroupsActivity;

import java.util.ArrayList;

import app.core.BridgeMessage;
import app.book.data.BookshelfPresenter;
import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.events.Facade;
import app.groups.GroupActionsLoader;
import app.groups.GroupMembersLoader;
import app.groups2.MemberInfo;
import app.core.ViewMediator;
import app.core.ServiceLocator;
import data.DataManager;
import app.book.Book;
import app.book.Group;

import org.cambridge.he.spiral.R;

/**
 * Mediator for the groups, group edit and invite member screens
 **/
public class MyGroupsMediator extends ViewMediator implements MyGroupsContract {

    private Group selectedGroup;

    private ArrayList<Group> groups = new ArrayList<Group>();
    private ArrayList<MemberInfo> groupMembers = new ArrayList<MemberInfo>();
    private Book library;

    private Facade proxyManager;

    private String groupID = null;

    private GroupActionsLoader groupProxy;
    private GroupMembersLoader groupEditProxy;
    /*
     * Constructor
     */
    public MyGroupsMediator(Activity activity) {
        super("MyGroupsMediator", activity);
    }

    /**
     * Re-selecting the current group reloads the list and moves that group back to the front. With
     * no selection, the list is only reloaded. Either way the screen is redrawn.
     */
    private void refreshSelectedGroup() {
        if (selectedGroup != null) {
            selectGroupById(selectedGroup.getId());
        } else {
            loadGroupList();
        }
        groupsActivity.refreshView();
    }

    private MyGroupInviteMemberActivity inviteActivity;
    private MyGroupsActivity groupsActivity;
    private MyGroupEditActivity groupEditActivity;

    private void onGroupCreated(String groupID) {
        AppUtils.showSnackbar(groupsActivity, groupsActivity.getString(R.string.MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE), -1);
        selectGroupById(groupID);
        groupsActivity.refreshView();
    }

    private void onGroupJoined(String groupID) {
        AppUtils.showSnackbar(groupsActivity, groupsActivity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), -1);
        selectGroupById(groupID);
        groupsActivity.refreshView();
    }

    /**
     * A true flag only tells the edit screen that the resend finished. On success, the invite
     * screen is closed if open and members are fetched again. The edit screen must be attached for
     * both paths.
     */
    private void onInviteSent(boolean error) {
        if (error) {
            groupEditActivity.onResendComplete();
        } else {
            AppUtils.showSnackbar(groupEditActivity, groupEditActivity.getString(R.string.MYGROUP_INVITE_SENT_MESSSAGE), -1);
            if (inviteActivity != null) {
                inviteActivity.finish();
            }
            showGroupLoading();
        }
    }

    /**
     * Does nothing unless the edit screen is attached.
     */
    private void onGroupUpdated() {
        if (groupEditActivity != null) {
            groupEditActivity.showStatusMessage(groupEditActivity.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE));
            showGroupLoading();
        }
    }

    /**
     * Invite errors (updateError false) are dropped while the invite screen is attached. Update
     * errors always reset the edit screen's pending changes.
     */
    private void showEditError(String message, boolean updateError) {
        if (inviteActivity != null && !updateError) {
            return;
        }
        groupEditActivity.resetChanges(message);

    }

    /**
     * An unknown id makes findGroupById return null, so the list stays unchanged, but the view is
     * still redrawn.
     */
    private void removeGroupFromList(String groupID) {
        Group group = findGroupById(groupID);
        groups.remove(group);
        groupsActivity.refreshView();
    }

    /**
     * Roles are matched exactly against "owners" and "subscribers". Members with any other role go
     * into neither list. Requires a selected group.
     */
    private void splitMembersByRole(ArrayList<String> owners, ArrayList<String> subscribers) {
        ArrayList<MemberInfo> members = selectedGroup.getEntries();
        for (int index = 0; index < members.size(); index++) {
            MemberInfo member = members.get(index);
            if (member.getRole().equals("owners")) {
                owners.add(member.getId());
            } else if (member.getRole().equals("subscribers")) {
                subscribers.add(member.getId());
            }
        }
    }

    /**
     * If no presenter is returned, library stays unset. loadGroupList reads it, so it must not run
     * before a library is set.
     */
    private void loadLibrary() {
        BookshelfPresenter lib = (BookshelfPresenter) proxyManager.getModelStrict("LIBRARY_PROXY");
        if (lib != null) {
            setLibrary(lib.getCurrentBook());
        }
    }

    /**
     * Reuses the loader registered under this name, so every mediator shares one instance. It is
     * created and registered only the first time.
     */
    private void initGroupEditProxy() {
        if (!proxyManager.hasModel("MY_GROUP_EDIT_PROXY")) {
            groupEditProxy = new GroupMembersLoader("MY_GROUP_EDIT_PROXY");
            proxyManager.putModel(groupEditProxy);
        } else {
            groupEditProxy = (GroupMembersLoader) proxyManager.getModelStrict("MY_GROUP_EDIT_PROXY");
        }
    }

    /**
     * Same sharing rule as the edit loader, under its own name.
     */
    private void initGroupProxy() {
        if (!proxyManager.hasModel("MY_GROUP_PROXY")) {
            groupProxy = new GroupActionsLoader("MY_GROUP_PROXY");
            proxyManager.putModel(groupProxy);
        } else {
            groupProxy = (GroupActionsLoader) proxyManager.getModelStrict("MY_GROUP_PROXY");
        }
    }

    /**
     * Passes the request to the group proxy when online
     **/
    @Override
    public void inviteMembers(String groupID, boolean editOnly, boolean fromNotification) {

        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            groupProxy.joinGroup(groupID, editOnly, fromNotification);
        } else {
            groupsActivity.showNoInternet();
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Selects a group to edit
     **/
    @Override
    public void selectGroup(String groupID) {
        // Unlike selectGroupById, this neither reloads nor reorders the list. An unknown id sets
        // the selection to null and passes null to the loader.
        selectedGroup = findGroupById(groupID);
        groupEditProxy.setGroupListener(selectedGroup);
    }

    /**
     * Shows the loading dialog and fetches all groups
     **/
    @Override
    public void refreshGroups() {
        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            // The manager is initialised with this activity before getInstance is used.
            DataManager.init(groupsActivity);
            DataManager.getInstance().showProgress(groupsActivity.getString(R.string.READER_LOADING_CONTENT),
                    "", false);
            groupProxy.fetchAllGroups();
        } else {
            groupsActivity.showNoInternet();
        }
    }

    /**
     * Passes the request to the group proxy when online
     **/
    @Override
    public void leaveGroup(String groupID) {
        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            groupProxy.leaveGroup(groupID);
        } else {
            groupsActivity.showNoInternet();
        }
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. Pending groups are added
     * before the book's groups, so they come first. Null lists are skipped.
     */
    @Override
    public void loadGroupList() {
        ArrayList<Group> pendingGroups;
        ArrayList<Group> bookGroups;

        groups.clear();

        pendingGroups = library.getPendingItems();
        bookGroups = library.getItems();

        if (pendingGroups != null) {
            groups.addAll(pendingGroups);
        }

        if (bookGroups != null) {
            groups.addAll(bookGroups);
        }
    }

    @Override
    public void setGroupId(String id) {
        groupID = id;
    }

    @Override
    public void onAttach(String name, Object activity) {
        super.onAttach(name, activity);
        // Any attached activity is cast to MyGroupsActivity. Most methods use its context for the
        // connectivity check, so it must be attached before they run.
        groupsActivity = (MyGroupsActivity) activity;
    }

    /**
     * Fetches the members for a group
     **/
    public void showGroupLoading() {
        // Does nothing when offline. Needs the edit screen for the loading text.
        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            DataManager.getInstance().showProgress(groupEditActivity.getString(R.string.READER_LOADING_CONTENT), "", false);
            groupEditProxy.fetchMembers();
        }
    }

    public Group getSelectedGroup() {
        return selectedGroup;
    }

    public Book getLibrary() {
        return library;
    }

    /**
     * Codes are compared as exact strings. An unknown code gives an empty string, which the caller
     * replaces with a generic message.
     */
    String getServiceErrorMessage(String errorCode) {
        String errorMessage = "";
        switch (errorCode) {
            case "138":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_OPERATION);
                break;
            case "7":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_GROUP_NOT_JOINED);
                break;
            case "28":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_SUBSCRIPTION);
                break;
            case "57":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_ACCESS_LEVEL_NOT_FOUND);
                break;
            case "58":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_NOT_FOUND);
                break;
            case "62":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_USER);
                break;
            case "-1":
                errorMessage = groupsActivity.getResources().getString(R.string.SERVICE_ERROR_SESSION_EXPIRED);
                break;
            case "6":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_NO_GROUP_DETAIL_FETCHED);
                break;
            case "55":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_GROUP_ALREADY_JOINED);
                break;
            case "61":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVITE_EMAIL_NOT_FOUND);
                break;
            case "60":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_GROUP);
                break;
            case "59":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_EMAIL_DOESNT_MATCH);
                break;
            case "53":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_INVITE);
                break;
            case "56":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_GROUP_CODE);
                break;
            case "120":
                errorMessage = groupsActivity.getString(R.string.COMMON_REVOKED_MSG);
                break;
            case "9":
                errorMessage = groupsActivity.getString(R.string.SERVICE_ERROR_INVALID_GROUP_ID);
                break;

        }

        return errorMessage;
    }

    public ArrayList<MemberInfo> getGroupMembers() {
        return groupMembers;
    }

    /**
     * Returns the first group whose id equals the argument, or null if none does.
     */
    public Group findGroupById(String groupID) {
        Group group;
        for (int index = 0; index < groups.size(); index++) {
            group = groups.get(index);
            if (group.getId().equals(groupID)) {
                return group;
            }
        }

        return null;
    }

    @Override
    public String[] getMessageNames() {
        // These names must match the onEvent cases exactly, including their case.
        return new String[]{
                "ALL_GROUPS_DETAIL_FETCHED",
                "SUCCESSFULLY_JOINED_GROUP",
                "ALL_GROUP_MEMBERS_FETCHED",
                "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS",
                "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST",
                "MY_GROUP_EDIT_INVITE_SERVER_ERRORS",
                "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS",
                "successfully_joined_group_from_deeplinking",
                "successfully_invite_rejected",
                "group_deleted_successfully",
                "group_left_successfully",
                "SUCCESSFULLY_GROUP_CREATED",
                "HANDLE_ERROR_CODES"
        };
    }

    public void showToastOnUi(final String message, final Activity activity) {

        // Always posts through the groups screen's UI thread, even when the snackbar is shown on
        // another activity.
        groupsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Snackbar to show toast message
                AppUtils.showSnackbar(activity, message, 0);
            }
        });
    }

    /**
     * The service locator must be set before the loaders are looked up. Both loaders must exist
     * before loadLibrary, because setLibrary registers listeners on them. setLibrary also touches
     * the groups screen, so it must be attached before init.
     */
    @Override
    public void onRegister() {
        super.onRegister();
        proxyManager = ServiceLocator.getInstance();
        initGroupProxy();
        initGroupEditProxy();
        loadLibrary();
    }

    /**
     * True only means the request was sent. The outcome arrives later as an event. Owner and
     * subscriber ids come from the currently selected group's entries.
     */
    public boolean updateGroupMembers(String groupID, ArrayList<String> invites, ArrayList<String> removals) {

        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            ArrayList<String> owners = new ArrayList<String>();
            ArrayList<String> subscribers = new ArrayList<String>();
            splitMembersByRole(owners, subscribers);
            groupEditProxy.updateGroup(groupID, owners, subscribers, invites, removals, AppUtils.currentTimestamp());

            return true;
        } else {
            groupEditActivity.showNoInternet();
        }

        return false;
    }

    /**
     * When offline, the notice goes to the invite screen if it is open, otherwise to the edit
     * screen.
     */
    public void sendInvites(ArrayList<String> emails, boolean sendMail) {
        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            groupEditProxy.inviteMembers(emails, sendMail);
        } else {
            if (inviteActivity != null) {
                inviteActivity.showNoInternet();
            } else {
                groupEditActivity.showNoInternet();
            }
        }
    }

    protected boolean selectGroupById(String groupID) {
        // Reloads first so a group just created or joined can be found.
        loadGroupList();
        Group group = findGroupById(groupID);

        // An unknown id leaves the current selection unchanged.
        if (group == null)
            return false;

        selectedGroup = group;
        if (groupEditProxy != null)
            groupEditProxy.setGroupListener(group);

        // Remove-then-insert keeps a single copy and puts the selected group at index 0.
        groups.remove(group);
        groups.add(0, group);

        return true;
    }

    @Override
    public void removeGroup(String groupID) {
        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            groupProxy.deleteGroup(groupID);
        } else {
            groupsActivity.showNoInternet();
        }
    }

    /**
     * Sets and registers listeners for the current book
     */
    protected void setLibrary(Book current) {
        // Both loaders must already be initialised.
        library = current;
        groupsActivity.setBookInfo(library);

        groupProxy.setListener(current);
        groupEditProxy.setListener(current);
    }

    /**
     * Return groups list
     */
    @Override
    public ArrayList<Group> getGroups() {
        return groups;
    }


    public void setGroupEditActivity(MyGroupEditActivity activity) {
        groupEditActivity = activity;
    }

    @Override
    public void joinGroup(String groupID) {
        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            groupProxy.joinByCode(groupID);
        } else {
            groupsActivity.showNoInternet();
        }
    }

    @Override
    public void openGroup(String code) {

        if (ConnectivityReceiver.isConnected(groupsActivity.getApplicationContext())) {
            groupProxy.createGroup(code);
        } else {
            groupsActivity.showNoInternet();
        }
    }

    public void setInviteActivity(MyGroupInviteMemberActivity activity) {
        inviteActivity = activity;
    }

    /**
     * One or two filters keep only members whose status is in the list. No filters, or three or
     * more, keep every member. For example, filters {A} keeps only members with status A, while
     * {A, B, C} keeps all of them.
     */
    public void filterMembers(ArrayList<String> filters) {
        groupMembers.clear();
        ArrayList<MemberInfo> members;
        members = new ArrayList<MemberInfo>();

        // Works on a copy of the entries. Requires a selected group.
        members.addAll(selectedGroup.getEntries());

        if (filters.size() > 0 && filters.size() < 3) {
            MemberInfo member;
            for (int i = 0; i < members.size(); i++) {
                member = members.get(i);
                if (filters.contains(member.getStatus())) {
                    groupMembers.add(member);
                }
            }
        } else {
            groupMembers.addAll(members);
        }
    }

    @Override
    public void handleMessage(BridgeMessage message) {

        switch (message.getName()) {
            case "ALL_GROUPS_DETAIL_FETCHED":
                refreshSelectedGroup();
                break;
            case "ALL_GROUP_MEMBERS_FETCHED":
                groupEditActivity.refreshData();
                break;
            case "SUCCESSFULLY_JOINED_GROUP":
                onGroupJoined(message.getBody().toString());
                break;
            case "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS":
                // The body must be a Boolean. A null body fails on unboxing.
                onInviteSent((boolean) message.getBody());
                break;
            case "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST":
                onGroupUpdated();
                break;
            case "MY_GROUP_EDIT_INVITE_SERVER_ERRORS": {
                // The body is the updateError flag passed to showEditError.
                showEditError(groupEditActivity.getString(R.string.MYGROUP_INVITE_FAILED_MESSAGE), (boolean) message.getBody());
                break;
            }
            case "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS": {
                if (groupEditActivity != null) {
                    showEditError(groupEditActivity.getString(R.string.MYGROUP_UPDATE_FAILED_MESSAGE), true);
                }
                break;
            }
            case "group_deleted_successfully":
            case "group_left_successfully": {
                String msg = "";
                if (message.getName().equals("group_deleted_successfully")) {
                    msg = groupsActivity.getString(R.string.GROUP_DELETED_SUCCESSFULLY_MSG);
                } else if (message.getName().equals("group_left_successfully")) {
                    msg = groupsActivity.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG);
                }
                showToastOnUi(msg, groupsActivity);
                // The body carries the id of the group to drop from the list.
                removeGroupFromList(message.getBody().toString());
                break;
            }
            case "SUCCESSFULLY_GROUP_CREATED": {
                onGroupCreated(message.getBody().toString());
                break;
            }
            case "successfully_invite_rejected": {
                showToastOnUi(groupsActivity.getString(R.string.SUCCESSFULLY_INVITE_REJECTED_MSG), groupsActivity);
                removeGroupFromList(message.getBody().toString());
                break;
            }
            case "successfully_joined_group_from_deeplinking": {
                AppUtils.showSnackbar(groupsActivity, groupsActivity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), -1);
                // Fetches the full list from the server instead of selecting the group locally.
                refreshGroups();
                break;
            }
            case "HANDLE_ERROR_CODES":
                try {
                    String msg = (String) message.getBody();
                    String errMsg;
                    errMsg = getServiceErrorMessage(msg);
                    if (errMsg.isEmpty()) {
                        errMsg = groupsActivity.getString(R.string.COMMON_ERROR_MESSAGE);
                    }

                    String type = message.getType();
                    // A non-empty message type replaces the text mapped from the code.
                    if (type != null && !type.isEmpty()) {
                        errMsg = type;
                    }
                    showToastOnUi(errMsg, groupsActivity);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


}
