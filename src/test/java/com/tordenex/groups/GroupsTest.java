/*
 * Drives the group screens as a user would, against a stub server that serves the data described
 * below. groups() logs in through BookshelfTest, opens "My groups" from a book's more menu and
 * waits for the list. Each test then taps rows, dialogs or the edit and invite screens and waits
 * for the app's success or error text. Most tests then check the server's copy, either by
 * reloading with requestGroupData or by logging out and back in as the other user. The shelf field
 * set by groups() is what logout() and the deep-link test use, so groups() must run before them.
 * row, pending, member and filter read state back from list adapters rather than from the laid-out
 * screen.
 */
package com.tordenex.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfTest;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;


import app.book.Group;
import app.core.ServiceLocator;
import app.mygroups.MyGroupsMediator;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.testing.AppDriver;
import app.testing.TestServer;
import data.DataManager;

/**
 * The group jobs, run as users would against the stub server: teacher1 owns the groups of
 * "Rivers and Coasts" (data/groups.json); student1 is in "Coasts study group" and invited to
 * "Estuary project".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own TestServer
     * rule.
     */
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Set on every call to groups(); logout() and the deep-link test act on the shelf of the
     * latest login.
     */
    private BookshelfActivity shelf;

    /** Logs in, opens "My groups" from the more menu of bk-1001 on the shelf and waits for the server's list. */
    private MyGroupsActivity groups(String user, String password) throws Exception {
        // A logged-in shelf for this user, reached through the login screen against this test's
        // server.
        shelf = new BookshelfTest().shelfAt(server, user, password);
        shelf.getWindow().getDecorView().findViewWithTag("moreBtn_bk-1001").performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item, as a tap on it would.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(5));
        // Waits up to 5 s for the activity that the menu started.
        MyGroupsActivity groups = (MyGroupsActivity) AppDriver.next(5000).get();
        // The list is read only once DataManager stops showing its progress, which is the sign
        // that the group request has finished.
        assertTrue("no group list", AppDriver.waitFor(() -> !DataManager.getInstance().isShowing(), 15000));
        return groups;
    }

    /** Logs the user out from the shelf's drawer, so that another user can log in. */
    private void logout() throws Exception {
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        // The loop runs over the drawer's count but reads titles from the tab adapter; every row
        // titled "Logout" is clicked, with no early exit.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Logout".equals(shelf.getTabAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        // The condition never holds, so this only lets 500 ms pass for the logout to settle before
        // the next login.
        AppDriver.waitFor(() -> false, 500);
    }

    /** The row of the group with this title, as the list shows it; null when it is not listed. */
    private static View row(Activity groups, String title) {
        // Looks through the adapter, not the visible children, so rows scrolled out of view are
        // still found.
        ListView list = (ListView) groups.findViewById(R.id.list_groups);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only Group items are compared, so adapter entries of any other type are skipped; the
            // first title match wins.
            if (adapter.getItem(i) instanceof Group && title.equals(((Group) adapter.getItem(i)).getTitle())) {
                // A null convertView makes the adapter build a fresh row from current data, so the
                // checks below see the latest state.
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /**
     * An invite still awaiting an answer shows its join button; a group the user is already in
     * hides it.
     */
    private static boolean pending(View row) {
        return row.findViewById(R.id.txt_joinGroup_btn).getVisibility() == View.VISIBLE;
    }

    /**
     * Shared by create and join: the latest dialog's code field takes a group name or a group
     * code, and Done sends it.
     */
    private static void typeInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_code)).setText(text);
        dialog.findViewById(R.id.btn_done).performClick();
    }

    /**
     * Answers the confirmation that leave and delete raise before anything is sent.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theListShowsTheStudentsGroupsAndPendingInvite() throws Exception {
        MyGroupsActivity groups = groups("student1", "pass1234");
        // Per the stub data: one pending invite, one membership with a leave button, and a group
        // the student is not in at all.
        assertTrue(pending(row(groups, "Estuary project")));
        assertTrue(!pending(row(groups, "Coasts study group")));
        assertEquals(View.VISIBLE, row(groups, "Coasts study group").findViewById(R.id.txt_leave_btn).getVisibility());
        assertNull("not the student's group", row(groups, "Reading circle"));
        // The counter text begins with the number of pending invites, here 1.
        assertTrue(((TextView) groups.findViewById(R.id.txtPendingInvites)).getText().toString().startsWith("1 "));
    }

    @Test
    public void anAcceptedInviteMakesTheStudentAMember() throws Exception {
        MyGroupsActivity groups = groups("student1", "pass1234");
        row(groups, "Estuary project").findViewById(R.id.txt_joinGroup_btn).performClick();
        String joined = groups.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS);
        // Waits up to 10 s for the success message; the row is checked only after the server has
        // answered.
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(groups, joined), 10000));
        assertTrue(!pending(row(groups, "Estuary project")));

        // Refetches from the server, so the assertion below checks stored state and not just the
        // local list change.
        groups.requestGroupData();
        assertTrue(AppDriver.waitFor(() -> !DataManager.getInstance().isShowing(), 10000));
        assertTrue("a member at the next look", !pending(row(groups, "Estuary project")));
    }

    @Test
    public void aRejectedInviteLeavesTheList() throws Exception {
        MyGroupsActivity groups = groups("student1", "pass1234");
        // Rejecting removes the row outright, where accepting only hides the join button.
        row(groups, "Estuary project").findViewById(R.id.txt_reject_btn).performClick();
        String rejected = groups.getString(R.string.SUCCESSFULLY_INVITE_REJECTED_MSG);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(groups, rejected), 10000));
        assertNull(row(groups, "Estuary project"));

        groups.requestGroupData();
        assertTrue(AppDriver.waitFor(() -> !DataManager.getInstance().isShowing(), 10000));
        assertNull("still gone at the next look", row(groups, "Estuary project"));
    }

    @Test
    public void aMemberLeavesAGroup() throws Exception {
        MyGroupsActivity groups = groups("student1", "pass1234");
        row(groups, "Coasts study group").findViewById(R.id.txt_leave_btn).performClick();
        // Leaving goes through a confirmation dialog first; without confirm() no request is sent.
        confirm();
        String left = groups.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(groups, left), 10000));
        assertNull(row(groups, "Coasts study group"));

        groups.requestGroupData();
        assertTrue(AppDriver.waitFor(() -> !DataManager.getInstance().isShowing(), 10000));
        assertNull("still gone at the next look", row(groups, "Coasts study group"));
    }

    @Test
    public void theOwnerDeletesAGroupAndItsMemberNoLongerSeesIt() throws Exception {
        MyGroupsActivity groups = groups("teacher1", "teach1234");
        row(groups, "Coasts study group").findViewById(R.id.txt_delete_btn).performClick();
        // Deleting goes through a confirmation dialog first; without confirm() no request is sent.
        confirm();
        String deleted = groups.getString(R.string.GROUP_DELETED_SUCCESSFULLY_MSG);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(groups, deleted), 10000));
        assertNull(row(groups, "Coasts study group"));
        // Logging out through the shelf lets the next groups() call log in as the student.
        logout();

        MyGroupsActivity student = groups("student1", "pass1234");
        // The deleted group is gone for its member too, while the student's other invite is
        // untouched.
        assertNull(row(student, "Coasts study group"));
        assertNotNull(row(student, "Estuary project"));
    }

    @Test
    public void aTeacherCreatesAGroupAndAStudentJoinsItByItsCode() throws Exception {
        MyGroupsActivity groups = groups("teacher1", "teach1234");
        groups.findViewById(R.id.btn_createGroup).performClick();
        typeInDialog("Field trip");
        String created = groups.getString(R.string.MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(groups, created), 10000));
        // The code is read from the row's tag, which holds the code itself rather than the label
        // text.
        TextView code = (TextView) row(groups, "Field trip").findViewById(R.id.group_code);
        String groupCode = (String) code.getTag();
        // The stub server hands out this code for the new group.
        assertEquals("FIELDT-2004", groupCode);
        logout();

        MyGroupsActivity student = groups("student1", "pass1234");
        // The student sees the new group only after joining, and gets no create button.
        assertNull(row(student, "Field trip"));
        assertEquals(View.GONE, student.findViewById(R.id.btn_createGroup).getVisibility());
        student.findViewById(R.id.btn_haveAGroupCode).performClick();
        // The lowercased code still joins, so letter case alone is accepted.
        typeInDialog(groupCode.toLowerCase());
        String joined = student.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(student, joined), 10000));
        assertTrue(!pending(row(student, "Field trip")));
    }

    /** A code the server does not know, one of a group the student is in, and one the app refuses to send. */
    @Test
    public void wrongGroupCodesGetTheAppsMessages() throws Exception {
        MyGroupsActivity groups = groups("student1", "pass1234");
        // Each pair holds the code typed and the message the app must show. The last code differs
        // from a valid one by lowercase letters and a space, and since case alone is accepted, the
        // space is what the app refuses.
        String[][] cases = {
                {"NO-SUCH-CODE", groups.getString(R.string.SERVICE_ERROR_INVALID_GROUP_CODE)},
                {"COASTS-2001", groups.getString(R.string.SERVICE_ERROR_GROUP_ALREADY_JOINED)},
                {"coasts 2001", groups.getString(R.string.MYGROUP_INVALID_CHARACTER)}};
        for (String[] c : cases) {
            // Each case reopens the code dialog, because typeInDialog reads the latest dialog.
            groups.findViewById(R.id.btn_haveAGroupCode).performClick();
            typeInDialog(c[0]);
            // The typed code is the assertion message, so a failure names the case.
            assertTrue(c[0], AppDriver.waitFor(() -> BookshelfTest.shows(groups, c[1]), 10000));
        }
        // None of the three codes changed the list: it keeps the student's two groups plus one
        // more adapter entry, 3 in all.
        assertEquals(2, ((ListView) groups.findViewById(R.id.list_groups)).getAdapter().getCount() - 1);
    }

    /** Opens the edit screen of the group from its row and waits for its members. */
    private static MyGroupEditActivity edit(MyGroupsActivity groups, String title, int members) throws Exception {
        // The edit screen's list holds one header row before the members, hence the wait for 1 +
        // members entries.
        row(groups, title).findViewById(R.id.txt_edit_btn).performClick();
        MyGroupEditActivity edit = (MyGroupEditActivity) AppDriver.next(5000).get();
        ListView list = (ListView) edit.findViewById(R.id.list_invites);
        assertTrue("no members", AppDriver.waitFor(() -> list.getAdapter().getCount() == 1 + members, 10000));
        return edit;
    }

    /** The member row (after the header) whose e-mail is this. */
    private static View member(Activity edit, String email) {
        ListView list = (ListView) edit.findViewById(R.id.list_invites);
        // Starts at 1 to skip the header row; returns null when no member has this e-mail.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (email.equals(((TextView) row.findViewById(R.id.user_emailId)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Ticks the member statuses in the filter popup (pending, joined, rejected) and applies them. */
    private static void filter(MyGroupEditActivity edit, int... statuses) {
        // The filter popup is a PopupWindow, found through the application shadow's latest popup.
        edit.findViewById(R.id.filterLayout).performClick();
        View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = (ListView) popup.findViewById(R.id.listview_filter);
        for (int i : statuses) {
            // Each index given is clicked once per call, on a freshly built row's checkbox; per
            // the comment above, 0 is pending, 1 joined and 2 rejected.
            list.getAdapter().getView(i, null, list).findViewById(R.id.chkboxFeedsContent).performClick();
        }
        popup.findViewById(R.id.btn_apply).performClick();
    }

    @Test
    public void theOwnerFiltersRenamesAndRemovesAMember() throws Exception {
        MyGroupsActivity groups = groups("teacher1", "teach1234");
        MyGroupEditActivity edit = edit(groups, "Coasts study group", 2);
        ListView list = (ListView) edit.findViewById(R.id.list_invites);
        filter(edit, 0);
        // With only pending ticked, the list keeps just its header, so this group has no pending
        // member.
        assertEquals("no pending member", 1, list.getAdapter().getCount());
        filter(edit, 0, 1);
        // Header plus two joined members gives 3.
        assertEquals("both joined", 3, list.getAdapter().getCount());

        ((EditText) edit.findViewById(R.id.group_name)).setText("Coasts and cliffs");
        TextView remove = (TextView) member(edit, "student1@school.example").findViewById(R.id.user_remove);
        // The enabled remove icon shows that this member can be removed before the click.
        assertEquals(R.drawable.grp_remove_enable_icon, shadowOf(remove.getCompoundDrawables()[0]).getCreatedFromResId());
        remove.performClick();
        // Done sends the rename and the removal together.
        edit.findViewById(R.id.btn_done).performClick();
        String updated = edit.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE);
        // Both the message and the shorter list (header plus one member) must appear before the
        // checks go on.
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(edit, updated) && list.getAdapter().getCount() == 2, 10000));
        assertNull(member(edit, "student1@school.example"));
        assertEquals("Coasts and cliffs", ((EditText) edit.findViewById(R.id.group_name)).getText().toString());
        // The mediator's selected group carries the new title as well, so the state held by the
        // list screen's side follows the edit.
        assertEquals("Coasts and cliffs", ((MyGroupsMediator) ServiceLocator.getInstance().getEventStrict("MyGroupsMediator")).getSelectedGroup().getTitle());
        logout();

        MyGroupsActivity student = groups("student1", "pass1234");
        // The removed student sees the group under neither title.
        assertNull(row(student, "Coasts and cliffs"));
        assertNull(row(student, "Coasts study group"));
    }

    @Test
    public void theOwnerInvitesByEmailAndTheInviteeSeesItAtTheirNextLook() throws Exception {
        MyGroupsActivity groups = groups("teacher1", "teach1234");
        // "Reading circle" starts with one member.
        MyGroupEditActivity edit = edit(groups, "Reading circle", 1);
        edit.findViewById(R.id.txt_invite_members).performClick();
        MyGroupInviteMemberActivity invite = (MyGroupInviteMemberActivity) AppDriver.next(5000).get();
        ((EditText) invite.findViewById(R.id.edt_invite_id)).setText("nobody@school.example");
        // Add puts the typed address into the invitee list; Done sends the list.
        invite.findViewById(R.id.btn_add_members).performClick();
        invite.findViewById(R.id.btn_done).performClick();
        String unknown = groups.getString(R.string.SERVICE_ERROR_INVITE_EMAIL_NOT_FOUND);
        // The server refuses an unknown address, and the message is looked for on the groups
        // screen.
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(groups, unknown), 10000));

        ListView invitees = (ListView) invite.findViewById(R.id.listView_invite_members);
        // Row 0 is the refused address; it is removed so that the second send holds only the
        // student.
        invitees.getAdapter().getView(0, null, invitees).findViewById(R.id.img_remove).performClick();
        ((EditText) invite.findViewById(R.id.edt_invite_id)).setText("student1@school.example");
        invite.findViewById(R.id.btn_add_members).performClick();
        invite.findViewById(R.id.btn_done).performClick();
        // A successful send closes the invite screen.
        assertTrue(AppDriver.waitFor(invite::isFinishing, 10000));
        assertTrue(AppDriver.waitFor(() -> member(edit, "student1@school.example") != null, 10000));
        TextView status = (TextView) member(edit, "student1@school.example").findViewById(R.id.user_status);
        // The invitee appears on the edit screen as a member with status "Pending" until they
        // answer.
        assertEquals("Pending", status.getText().toString());
        logout();

        MyGroupsActivity student = groups("student1", "pass1234");
        assertTrue(pending(row(student, "Reading circle")));
        // The student now has two pending invites: "Estuary project" from the stub data and this
        // new one.
        assertTrue(((TextView) student.findViewById(R.id.txtPendingInvites)).getText().toString().startsWith("2 "));
    }

    /** The screen as the shelf starts it for a deep link to a group (setLoading with the link's group id). */
    @Test
    public void aDeepLinkedInviteIsAcceptedWhenTheScreenOpens() throws Exception {
        // Logs in and sets shelf for the intent below; the list screen it opened is closed so that
        // only the linked screen is in play.
        groups("student1", "pass1234").finish();
        // The extras a deep link carries: the flag, the linked group's id and the current role.
        Intent link = new Intent(shelf, MyGroupsActivity.class).putExtra("isFromDeeplinking", true)
                .putExtra("groupId", "g-2002").putExtra(AppConstants.roleIdKey, Settings2.currentRole);
        MyGroupsActivity linked = Robolectric.buildActivity(MyGroupsActivity.class, link).setup().get();
        String joined = linked.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS);
        // The join happens as the screen opens, with no tap, and the list must also have finished
        // loading.
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(linked, joined) && !DataManager.getInstance().isShowing(), 10000));
        assertTrue(!pending(row(linked, "Estuary project")));
        // The student's one pending invite was the linked one, so no pending invites remain and
        // the counter area hides.
        assertEquals(View.INVISIBLE, linked.findViewById(R.id.pendingInvitesLayout).getVisibility());
    }
}
