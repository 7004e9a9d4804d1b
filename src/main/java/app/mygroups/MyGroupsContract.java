package app.mygroups;

import app.core.Mediator;
import app.book.Group;

import java.util.ArrayList;

/**
 * Operations the groups screens ask of their mediator. Group ids are passed as strings throughout.
 */
public interface MyGroupsContract extends Mediator {

    public void openGroup(String groupId);

    void inviteMembers(String groupId, boolean editOnly, boolean fromNotification);

    int getGroupCount();

    void refreshGroups();

    void selectGroup(String id);

    void removeGroup(String id);

    void leaveGroup(String id);

    void loadGroupList();

    void setGroupId(String groupId);

    void joinGroup(String groupID);

    ArrayList<Group> getGroups();

}
