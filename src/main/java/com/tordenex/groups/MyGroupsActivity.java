/*
 * Shows a book's groups in a list with a header of book details, counts and buttons, and routes
 * the user's actions on each group to a presenter. onCreate reads the role extra, then initViews
 * registers and sends the INITIALIZE_MY_GROUP command, and loadData uses the presenter straight
 * away, so onItem must have supplied it by then. Row taps arrive as "flag_groupId" tags, open a
 * popup menu or a confirm dialog, and end in runAction or a direct presenter call. The popup, the
 * role and the book are shared state across these paths, and the saved state keeps a rotation from
 * fetching again or losing the loader.
 */
package com.tordenex.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.events.Facade;
import app.groups2.GroupAdapter;
import app.mygroups.MyGroupsContract;
import app.storage.ItemCallback;
import app.ui.dialog.JoinGroupDialog;
import app.util2.AppConstants;
import app.util2.StorageLocations;

import commands.InitializeGroupsCommand;
import app.core.Mediator;
import app.core.ServiceLocator;
import data.DataManager;
import popup.PopupFactory;
import app.book.Book;

import com.tordenex.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.cambridge.he.spiral.R;

/**
 * Activity to display list of groups for a book.
 * Dealing with the user interactions With groups list
 *
 */
public class MyGroupsActivity extends BaseActivity implements
        ItemCallback, android.view.View.OnClickListener {

    /**
     * Handles a tap in the popup menu built by buildPopup. The group id comes from the tag that
     * buildPopup puts on the popup's ListView. The action code is the item view's Integer tag,
     * matched against the same R.string ids that buildMenuItems stores under "id".
     */
    class MenuItemClickListener implements
            android.widget.ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The popup is closed before acting so that a dialog or a new screen never opens
            // beneath it. The dismiss listener also clears both popup fields.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }

            // get the group id associated with the view.
            String groupId = (String) ((View) view.getParent()).getTag();
            int viewId = (Integer) view.getTag();

            // Delete and leave go through showConfirmDialog first. Edit, join and reject run at
            // once.
            switch (viewId) {
                case R.string.MYGROUP_DELETE_ID:
                    String deleteGroupMessage = getString(R.string.MYGROUP_DELETE_GROUP_MESSAGE);
                    String deleteGroupTitle = getString(R.string.COMMON_DELETE_TITLE);
                    showConfirmDialog(viewId, deleteGroupMessage, deleteGroupTitle, groupId);
                    break;
                case R.string.MYGROUP_EDIT_ID:
                    editGroup(groupId);
                    break;
                case R.string.MYGROUP_JOIN_GROUP:
                    joinGroup(groupId, false);
                    break;
                case R.string.MYGROUP_LEAVE_GROUP:
                    String leaveGroupMessage = getString(R.string.MYGROUP_LEAVE_GROUP_MESSAGE);
                    String leaveGroupTitle = getString(R.string.COMMON_LEAVE_TITLE);
                    showConfirmDialog(viewId, leaveGroupMessage, leaveGroupTitle, groupId);
                    break;
                case R.string.MYGROUP_REJECT_INVITE:
                    rejectInvite(groupId);
                    break;
            }
        }
    }

    /**
     * At most one popup is tracked at a time; buildPopup replaces these fields and the dismiss
     * listener sets them back to null.
     */
    private PopupWindow popupWindow = null;
    private ListView popupList = null;
    /**
     * Role string read from the launching intent; the value "2" gets edit, delete and create-group
     * actions, and any other value gets leave.
     */
    private String userRole;

    private GroupAdapter groupsAdapter;

    // views
    private ListView groupsList;
    private RelativeLayout noInternetLayout;

    private Facade mediator;

    private MyGroupsContract presenter;

    private ImageView coverImage;
    private TextView bookTitleView;
    private TextView bookAuthorView;
    private TextView groupCountView;
    private TextView pendingInvitesView;
    private LinearLayout pendingInvitesLayout;
    private Button haveCodeButton;
    private TextView noDataView;
    private Button createGroupButton;
    private Book bookInfo;

    private void leaveGroup(String groupId) {
        presenter.leaveGroup(groupId);
    }

    /**
     * Picks the popup entries for one row. When isInvite is exactly "true", the entries are join
     * and reject; otherwise they depend on the role. Each entry is a map whose "id" is the
     * R.string id that MenuItemClickListener switches on and whose "label" is that string's text.
     * A null flag or any other text falls through to the role branch.
     */
    private ArrayList<HashMap<String, Object>> buildMenuItems(String isInvite) {
        ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
        if (isInvite != null && isInvite.equals("true")) {
            HashMap<String, Object> item1 = new HashMap<String, Object>();
            item1.put("id", R.string.MYGROUP_JOIN_GROUP);
            item1.put("label", getResources().getString(R.string.MYGROUP_JOIN_GROUP));
            menuItems.add(item1);
            HashMap<String, Object> item2 = new HashMap<String, Object>();
            item2.put("id", R.string.MYGROUP_REJECT_INVITE);
            item2.put("label", getResources().getString(
                    R.string.MYGROUP_REJECT_INVITE));
            menuItems.add(item2);
        } else{
            if(this.userRole.equals("2")){
               HashMap<String, Object> item1 = new HashMap<>();
               item1.put("id", R.string.MYGROUP_EDIT_ID);
               item1.put("label", getResources().getString(R.string.MYGROUP_EDIT));
               menuItems.add(item1);
               HashMap<String, Object> item2 = new HashMap<>();
               item2.put("id", R.string.MYGROUP_DELETE_ID);
               item2.put("label", getResources().getString(R.string.MYGROUP_DELETE));
               menuItems.add(item2);
            }else{
                HashMap<String, Object> item1 = new HashMap<String, Object>();
                item1.put("id", R.string.MYGROUP_LEAVE_GROUP);
                item1.put("label", getResources().getString(R.string.MYGROUP_LEAVE_GROUP));
                menuItems.add(item1);
            }
        }
        return menuItems;
    }

    /**
     * The ListView is tagged with groupId so that MenuItemClickListener can recover the group from
     * an item view's parent.
     */
    private PopupWindow buildPopup(ArrayList<HashMap<String, Object>> menuItem,
                                   String groupId) {
        popupList = new ListView(this);
        popupWindow = PopupFactory.createPopup(menuItem, this, popupList);
        popupList.setTag(groupId);
        popupList.setOnItemClickListener(new MenuItemClickListener());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                popupWindow = null;
                popupList = null;
            }
        });
        return popupWindow;
    }

    /**
     * Runs a confirmed action. The codes come from either source: the R.id values passed by row
     * buttons in handleRowAction, or the R.string values passed by popup items. Each pair
     * therefore maps to the same operation, and any other code does nothing.
     */
    private void runAction(int item, String groupId) {
        switch (item) {
            case R.id.txt_delete_btn:
            case R.string.MYGROUP_DELETE_ID:
                deleteGroup(groupId);
                break;
            case R.id.txt_leave_btn:
            case R.string.MYGROUP_LEAVE_GROUP:
                leaveGroup(groupId);
                break;
        }
    }

    /**
     * A row tag is usable only when it splits into at least two pieces. For example, "abc" gives
     * one piece and is rejected, while "true_abc" gives two.
     */
    protected boolean isValidRow(String[] splitValues) {
        return (splitValues == null || splitValues.length < 2) ? false : true;
    }

    /**
     * splitValues[0] is the invite flag and splitValues[1] is the group id. The tapped view's id
     * decides the action: reject and join run directly, the overflow image opens a menu, and
     * delete and leave ask for confirmation first.
     */
    private void handleRowAction(View view, String[] splitValues) {
        String groupId = splitValues[1];

        String dialogMessage;
        String dialogTitle;

        int id = view.getId();
        switch (id) {
            case R.id.txt_reject_btn:
                rejectInvite(groupId);
                break;
            case R.id.txt_joinGroup_btn:
                joinGroup(groupId, false);
                break;
            // For a tag of "true_abc", the menu offers join and reject for group "abc".
            case R.id.img_popupwindow:
                ArrayList<HashMap<String, Object>> menuItem = buildMenuItems(splitValues[0]);
                PopupWindow popUpView = buildPopup(menuItem, groupId);
                showPopupAt(view, popUpView);
                break;
            case R.id.txt_delete_btn:
                dialogMessage = getString(R.string.MYGROUP_DELETE_GROUP_MESSAGE);
                dialogTitle = getResources().getString(R.string.COMMON_DELETE_TITLE);
                showConfirmDialog(id, dialogMessage, dialogTitle, groupId);
                break;
            case R.id.txt_leave_btn:
                dialogMessage = getString(R.string.MYGROUP_LEAVE_GROUP_MESSAGE);
                dialogTitle = getResources().getString(R.string.COMMON_LEAVE_TITLE);
                showConfirmDialog(id, dialogMessage, dialogTitle, groupId);
                break;
            case R.id.txt_edit_btn:
                editGroup(groupId);
                break;
        }
    }

    /**
     * Joining and rejecting both go through inviteMembers, with the second argument choosing
     * accept (true) or reject (false). Neither path checks connectivity here.
     */
    private void joinGroup(String groupId, boolean isDeepLinking) {
        presenter.inviteMembers(groupId, true, isDeepLinking);
    }

    private void deleteGroup(String groupId) {
        if (ConnectivityReceiver.isConnected(getBaseContext())) {
            presenter.removeGroup(groupId);
        } else {
            showNoInternet();
        }
    }

    /**
     * Request code 7 is the value onActivityResult checks to reload the groups after editing.
     */
    private void editGroup(String groupId) {
        if (ConnectivityReceiver.isConnected(getBaseContext())) {
            presenter.selectGroup(groupId);
            Intent intent = new Intent(this, MyGroupEditActivity.class);
            startActivityForResult(intent, 7);
        } else {
            showNoInternet();
        }
    }

    private void rejectInvite(String groupId) {
        presenter.inviteMembers(groupId, false, false);
    }

    /**
     * Despite its name, refreshGroup forwards to the presenter's joinGroup.
     */
    public void refreshGroup(String groupId) {
        presenter.joinGroup(groupId);
    }

    /**
     * In landscape, only the count and the two buttons live in the list header. The cover, title,
     * author, pending-invite and no-internet views are looked up in the activity's own layout.
     */
    private void bindLandscapeHeader() {
        View header = getLayoutInflater().inflate(
                R.layout.my_groups_header_landscape,
                null);
        // The header is added with an empty String as its data and as selectable, so it takes list
        // position 0.
        groupsList.addHeaderView(header, new String(), true);
        groupCountView = (TextView) header.findViewById(R.id.txtGroupNumbers);
        haveCodeButton = (Button) header.findViewById(R.id.btn_haveAGroupCode);
        createGroupButton = (Button) header.findViewById(R.id.btn_createGroup);
        coverImage = (ImageView) findViewById(R.id.img_book_cover);
        bookTitleView = (TextView) findViewById(R.id.txt_book_title_overview);
        bookAuthorView = (TextView) findViewById(R.id.txt_book_author_overview);
        pendingInvitesView = (TextView) findViewById(R.id.txtPendingInvites);
        pendingInvitesLayout = (LinearLayout) findViewById(R.id.pendingInvitesLayout);
        noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
    }

    /**
     * In portrait, every header view, including the cover and book text, lives inside the inflated
     * header.
     */
    private void bindPortraitHeader() {
        View header = getLayoutInflater().inflate(
                R.layout.my_groups_header_portrait, null);
        groupsList.addHeaderView(header, new String(), true);

        coverImage = (ImageView) header.findViewById(R.id.img_book_cover);
        bookTitleView = (TextView) header
                .findViewById(R.id.txt_book_title_overview);
        bookAuthorView = (TextView) header
                .findViewById(R.id.txt_book_author_overview);
        groupCountView = (TextView) header.findViewById(R.id.txtGroupNumbers);
        pendingInvitesView = (TextView) header.findViewById(R.id.txtPendingInvites);
        pendingInvitesLayout = (LinearLayout) header.findViewById(R.id.pendingInvitesLayout);
        haveCodeButton = (Button) header.findViewById(R.id.btn_haveAGroupCode);
        createGroupButton = (Button) header.findViewById(R.id.btn_createGroup);
    }

    /**
     * Must run before bindBookInfo, updateCounts and loadCoverImage, which all use the views bound
     * here. Any orientation other than portrait uses the landscape header.
     */
    private void bindViews() {

        noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
        groupsList = (ListView) findViewById(R.id.list_groups);
        noDataView = (TextView) findViewById(R.id.txt_no_data_found);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bindPortraitHeader();
        } else {
            bindLandscapeHeader();
        }

    }

    /**
     * Needs bookInfo to have been set through setBookInfo first. The author is trimmed and, when
     * not empty, prefixed with the localized "by" text. For example, " A. Author " becomes the
     * "by" text followed by " A. Author" trimmed. A null or blank author is shown as it stands.
     */
    private void bindBookInfo() {
        bookTitleView.setText(bookInfo.getTitle());
        String author = bookInfo.getAuthor();
        if (author != null && (author = author.trim()).length() > 0) {
            author = getResources().getString(R.string.COMMON_BY) + " " + author;
        }
        bookAuthorView.setText(author);
        haveCodeButton.setOnClickListener(this);
        // createGroupButton can be null if the inflated header has no such button, so it is only
        // touched when present.
        if (createGroupButton != null) {
            if (userRole.equals("2")) {
                createGroupButton.setVisibility(View.VISIBLE);
                createGroupButton.setOnClickListener(this);
                haveCodeButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));
            }else {
                createGroupButton.setVisibility(View.GONE);
                haveCodeButton.setBackgroundColor(getResources().getColor(R.color.base_color));
            }
        }
    }

    /**
     * After setDisplayOptions(26), setDisplayHomeAsUpEnabled adds the home-as-up flag, and
     * onOptionsItemSelected turns that home tap into finish.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.blank_logo);
        actionBar
                .setTitle(getResources().getString(R.string.MYGROUP_ACTIONBAR_TITLE));
        actionBar.setDisplayOptions(26);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    /**
     * The adapter is built once, over presenter.getGroups(), and later refreshes only notify it.
     * Taps whose tag is not a String, or whose tag does not split into two pieces on "_", are
     * ignored.
     */
    private void createAdapter() {
        groupsAdapter = new GroupAdapter(this, presenter.getGroups(), this.userRole) {

            @Override
            public void onItemClick(View v) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof String) {
                    String[] splitValues = ((String) tag).split("_");
                    if (!isValidRow(splitValues)) {
                        return;
                    }
                    handleRowAction(v, splitValues);
                }
            }
        };
        groupsList.setAdapter(groupsAdapter);
    }

    /**
     * The cover path is looked up by the book id. loadScaledBitmap is given default_thumbnail
     * along with the overview dimensions as the maximum size.
     */
    private void loadCoverImage() {

        int imgMaxWidth = getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
        int imgMaxHeight = getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);

        if (coverImage != null) {

            // load the image
            String isbn = bookInfo.getBookId();
            StorageLocations fileLocations = StorageLocations.getInstance();
            String localPath = fileLocations.getCoverImagePath(isbn);
            Bitmap bitmapImg = AppUtils.getInstance().loadScaledBitmap(
                    localPath, this, R.drawable.default_thumbnail,
                    imgMaxWidth, imgMaxHeight);
            coverImage.setImageBitmap(bitmapImg);
        }
    }

    /**
     * With 3 groups, the count reads as the groups label followed by " (3)". Zero or negative
     * pending invites hide the layout with INVISIBLE, so it still takes its space.
     */
    private void updateCounts() {
        int numOfGroups = presenter.getGroupCount();
        String text = getResources().getString(R.string.FEEDS_FILTER_GROUPS) + " (" + numOfGroups + ")";
        groupCountView.setText(text);
        int numOfPendingInvites = bookInfo.getPendingInviteCount();
        if (numOfPendingInvites <= 0){
            pendingInvitesLayout.setVisibility(View.INVISIBLE);
        }else{
            pendingInvitesLayout.setVisibility(View.VISIBLE);
            pendingInvitesView.setText(numOfPendingInvites+" " + getResources().getString(R.string.MYGROUP_PENDING_INVITES));
         }
    }

    /**
     * The loader is hidden before the list is redrawn, and only when DataManager has an instance.
     */
    private void refreshAdapter() {
        // remove the loader.
        if (DataManager.getInstance() != null) {
            DataManager.getInstance().hideProgress();
        }
        groupsAdapter.notifyDataSetChanged();
    }

    public void openGroup(String groupId) {
        presenter.openGroup(groupId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the edit screen reloads the groups, whatever the resultCode.
        if (requestCode == 7) {
            requestGroupData();
        }
    }

    private void openCreateGroup() {
        new JoinGroupDialog(this, false);
    }
    private void openJoinByCode() {
        new JoinGroupDialog(this, true);
    }

    public void requestGroupData() {
        presenter.refreshGroups();
    }

    /**
     * Called once data is ready: the first call creates the adapter and later calls notify it. It
     * then switches the empty-list text on a count of zero and refreshes the header counts.
     */
    public void refreshView() {
        if (groupsAdapter != null) {
            refreshAdapter();
        } else {
            createAdapter();
        }

        if (presenter.getGroupCount() > 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }

        updateCounts();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_haveAGroupCode:
                openJoinByCode();
                break;
            case R.id.btn_createGroup:
                openCreateGroup();
                break;
        }
    }

    /**
     * Must be called before loadData runs, since bindBookInfo, loadCoverImage and updateCounts
     * read bookInfo.
     */
    public void setBookInfo(Book bookInfo) {
        this.bookInfo = bookInfo;
    }

    /**
     * A deep-link launch joins the group named by the "groupId" extra instead of loading the list.
     * The flag is reset in the intent so that a recreated activity does not join again. Otherwise,
     * data is fetched unless saved state says it was already fetched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show loading
        DataManager.init(this);
        userRole = getIntent().getStringExtra(AppConstants.roleIdKey);
        initViews();
        if (getIntent().hasExtra("isFromDeeplinking") && getIntent().getBooleanExtra("isFromDeeplinking", false)){
            getIntent().putExtra("isFromDeeplinking", false);
            joinGroup(getIntent().getStringExtra("groupId"), true);
        }else if (savedInstanceState == null || savedInstanceState.getBoolean("GROUP_DATA_FETCHED") != true) {
            requestGroupData();
        }

        // Puts the loading indicator back if it was showing when state was saved.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("START_LOADER")) {
            DataManager.getInstance().showProgress(getString(R.string.READER_LOADING_CONTENT), "", Boolean.FALSE);
        }

    }

    /**
     * The window feature must be requested before setContentView. The command is cached and sent
     * with this activity before loadData, because loadData calls the presenter at once.
     */
    private void initViews() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.my_groups_activity);

        mediator = ServiceLocator.getInstance();

        mediator.putCache("INITIALIZE_MY_GROUP",
                new InitializeGroupsCommand());
        mediator.sendEvent("INITIALIZE_MY_GROUP", this);

        loadData();
    }

    /**
     * Receives the presenter and passes it the role string through setGroupId.
     */
    @Override
    public void onItem(Mediator item) {
        presenter = (MyGroupsContract) item;
        presenter.setGroupId(this.userRole);
    }

    // bind the views and book info, then load the group list
    private void loadData() {

        bindViews();
        bindBookInfo();
        loadCoverImage();
        setupActionBar();

        // bind the view data
        presenter.loadGroupList();
        refreshView();
    }

    /**
     * GROUP_DATA_FETCHED stops onCreate from fetching again after recreation. START_LOADER records
     * whether the progress indicator was visible.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("GROUP_DATA_FETCHED", true);

        if (DataManager.getInstance() != null) {
            outState.putBoolean("START_LOADER", DataManager.getInstance()
                    .isShowing());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    /**
     * Shows the no-internet layout and an alert. Only deleteGroup and editGroup check connectivity
     * before reaching here.
     */
    public void showNoInternet() {
        noInternetLayout.setVisibility(View.VISIBLE);
        AppUtils.showAlertDialog(this,
                getString(R.string.MYGROUP_NO_INTERNET),
                getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reinitialises DataManager with this activity only when an instance exists and nothing is
        // showing.
        if (DataManager.getInstance() != null
                && !DataManager.getInstance().isShowing()) {
            // show loader
            DataManager.init(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop/hide the loader when screen destroyed
        DataManager.getInstance().hideProgress();
        // Drops the command registered under this key in initViews.
        mediator.removeCache("INITIALIZE_MY_GROUP");
        mediator.getModel("MY_GROUP_PROXY");
        mediator.getEvent("MyGroupsMediator");
    }

    /**
     * Places the popup against the anchor view. When the space below it would run past the
     * display, the popup opens at the anchor's top instead. For example, with y=1800, a height of
     * 100, a margin of 40 and a display height of 1920, 1940 > 1920, so it shows at y 1800. With
     * y=1000, it shows at 1000+100-10=1090.
     */
    private void showPopupAt(View v, PopupWindow popupWindow) {
        int[] location = new int[2];

        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        v.getLocationOnScreen(location);

        // x and y positions on screen
        int x = location[0];
        int y = location[1];

        Display display = getWindowManager().getDefaultDisplay();
        int popupPosition = y + v.getMeasuredHeight()
                + PopupFactory.getPopupMargin();
        int displayHeight = display.getHeight();
        if (popupPosition > displayHeight) {
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
        } else {
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, (y + v.getMeasuredHeight() - 10));
        }
    }

    /**
     * Both buttons cancel the dialog, and only "yes" then passes the action code and group to
     * runAction. The code may be an R.id or an R.string value, and runAction accepts both kinds.
     */
    private void showConfirmDialog(final int action, String msg,
                                   String title, final String groupid) {

        AlertDialog.Builder adb = new AlertDialog.Builder(MyGroupsActivity.this);
        adb.setMessage(msg);
        adb.setTitle(title);
        adb.setNegativeButton(R.string.COMMON_BTN_NO,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        adb.setPositiveButton(R.string.COMMON_BTN_YES,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        runAction(action, groupid);
                    }
                });
        adb.show();
    }
}
