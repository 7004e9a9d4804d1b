/*
 * Walks the app from launch to a book's overview by dispatched touches: splash, login with its
 * forgot-password and sign-up side screens, terms, the bookshelf with its tips, tabs, drawer and
 * user menu, then the book's overview, download and overview tabs. At every screen look() saves a
 * picture and adds ScreenCheck's faults to one shared list, and the test fails only at the very
 * end, so a single run reports the faults of every screen it reached. Each AppDriver.next call
 * picks up the screen the previous touch started, so the steps must stay in this order.
 */
package com.tordenex.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.bookshelf.BookDownloadTest;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.LoginTest;
import com.tordenex.login.TermsOfUseActivity;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.testing.AppDriver;
import app.testing.ScreenCheck;
import app.testing.TestServer;

/** The screens near the start, on a phone, reached by touch: each control the code uses is shown, on the screen and touchable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = {app.testing.HostDownloadManager.class})
public class ScreenWalkTest {
    // The server address typed on the login screen is this rule's URL, so the login, shelf and
    // download below all talk to it.
    @Rule
    public final TestServer server = new TestServer();

    // Filled by every look() call and checked only once, in the final assertion, so one faulty
    // screen does not hide the faults of later ones.
    private final List<String> faults = new ArrayList<>();

    /** Prints and pictures the screen, and keeps its faults. */
    private void look(Activity screen, String name) throws Exception {
        // The condition is never true, so the call serves only as a pause of up to 300 ms before
        // the picture.
        AppDriver.waitFor(() -> false, 300);
        AppDriver.screenshot(screen, new File("target/screens/walk-" + name + ".png"));
        // The decor view is passed as both the window and the part, so the whole screen is
        // checked.
        look(screen.getWindow().getDecorView(), screen.getWindow().getDecorView(), name);
    }

    // window is the whole screen and part is the region checked within it; each fault is prefixed
    // with the screen name, such as "drawer: ...".
    private void look(View window, View part, String name) {
        for (String fault : ScreenCheck.faults(window, part, name)) {
            faults.add(name + ": " + fault);
        }
    }

    /** Touches the view's middle, as a finger does, through the window. */
    private static void tap(Activity screen, View view) {
        tap(screen, view, 0.5f, 0.5f);
    }

    /** Touches the view at the given parts of its width across and its height down. */
    private static void tap(Activity screen, View view, float across, float down) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window position plus a fraction of the size: a view at (40, 100) that is 200 by 80,
        // tapped at 0.5 across and 0.1 down, gives x = 140 and y = 108.
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() * down;
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view, not to the view, so hit-testing runs through the
        // layouts as for a finger, and a covered or off-screen control never receives the touch.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the pair counts as a
        // tap rather than a long press.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 1 by 1 bitmap only gives draw() a target, and its pixels are never read.
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) { // frames, drawn as a device draws them: a list's click and a drawer's slide run in them
            // Ten steps of 50 ms advance the main looper by about 500 ms in total.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            screen.getWindow().getDecorView().draw(frame);
        }
    }

    private static void tap(Activity screen, int id) {
        // An id that is missing from this screen gives findViewById null, and the tap then fails
        // with a NullPointerException.
        tap(screen, screen.findViewById(id));
    }

    @Test
    public void fromTheStartToABooksOverviewByTouch() throws Exception {
        Activity splash = AppDriver.launch().get();
        look(splash, "splash");
        Activity login = AppDriver.next(15000).get();
        assertEquals(LoginActivity.class, login.getClass());
        look(login, "login");
        tap(login, R.id.altServiceURLSetting);
        LoginTest.type(login, R.id.edt_server_add, server.url());
        look(login, "login-server");
        tap(login, R.id.txtForgotPassword);
        ActivityController<? extends Activity> forgot = AppDriver.next(5000);
        assertNotNull("forgot password not reached", forgot);
        look(forgot.get(), "forgot");
        // Closing the side screen through its controller leaves the login screen as the one the
        // next taps act on.
        forgot.pause().stop().destroy();
        tap(login, R.id.txtSignUp);
        ActivityController<? extends Activity> signUp = AppDriver.next(5000);
        assertNotNull("sign-up not reached", signUp);
        look(signUp.get(), "signup");
        signUp.pause().stop().destroy();
        LoginTest.type(login, R.id.edt_username, "student1");
        LoginTest.type(login, R.id.edt_password, "pass1234");
        tap(login, R.id.btn_login);
        Activity terms = AppDriver.next(5000).get();
        assertEquals(TermsOfUseActivity.class, terms.getClass());
        look(terms, "terms");
        tap(terms, R.id.btn_accept_terms);
        // The terms screen's result is handed back to the login screen by hand, using the intent
        // that login started for a result; login continues to the shelf only after this.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(terms).getResultCode(), null);
        BookshelfActivity shelf = (BookshelfActivity) AppDriver.next(15000).get();
        AppDriver.waitFor(() -> false, 3000);
        look(shelf, "shelf");
        Activity tips = AppDriver.next(3000).get(); // a new user's first load
        look(tips, "tips");
        tap(tips, R.id.btn_gotit);
        // isFinishing is true only if the button's touch actually ran its handler.
        assertTrue("Got it not reached by a touch", tips.isFinishing());
        android.widget.TabWidget tabs = shelf.getTabHostView().getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) { // the last is Assigned, with the book opened below
            tap(shelf, tabs.getChildTabViewAt(i));
            // The current tab matches the index only if the touch reached that tab.
            assertEquals("shelf tab not reached by a touch", i, shelf.getTabHostView().getCurrentTab());
            AppDriver.waitFor(() -> false, 1500);
            look(shelf, "shelf-tab" + i);
        }
        // This depends on the toolbar's child order: index 1 must be the drawer button.
        tap(shelf, ((androidx.appcompat.widget.Toolbar) shelf.findViewById(R.id.toolbar)).getChildAt(1)); // the drawer's button
        androidx.drawerlayout.widget.DrawerLayout drawer = (androidx.drawerlayout.widget.DrawerLayout) shelf.findViewById(R.id.drawer_layout);
        assertTrue("the drawer did not open", AppDriver.waitFor(() -> drawer.isDrawerVisible(android.view.Gravity.START), 3000));
        look(shelf.getWindow().getDecorView(), shelf.findViewById(R.id.rl_drawer), "drawer");
        // The ten frames drawn inside tap() run the drawer's slide, so the check on the next line
        // needs no wait.
        tap(shelf, drawer, 0.9f, 0.5f); // beside the drawer
        assertTrue("the drawer did not close", !drawer.isDrawerVisible(android.view.Gravity.START));
        tap(shelf, R.id.userMenu);
        // The user menu opens as a PopupWindow, which sits outside the activity's view tree, so it
        // is found through the application shadow instead.
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no user menu", menu != null && menu.isShowing());
        look(menu.getContentView().getRootView(), menu.getContentView().getRootView(), "usermenu");
        menu.dismiss();

        AppDriver.waitFor(() -> BookshelfTest.grid(shelf) != null && BookshelfTest.grid(shelf).findViewWithTag("bk-1001") != null, 5000);
        tap(shelf, BookshelfTest.grid(shelf).findViewWithTag("bk-1001"), 0.5f, 0.1f); // the cover, above its download button
        ActivityController<? extends Activity> overview = AppDriver.next(5000);
        assertNotNull("overview not reached", overview);
        look(overview.get(), "overview");
        tap(overview.get(), R.id.btn_read); // download
        BookDownloadTest.runDownload(overview.get());
        // Waits up to 15 s for the shelf's record of bk-1001 to show download status 1.
        assertTrue(AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 1, 15000));
        android.widget.TabHost overviewTabs = (android.widget.TabHost) overview.get().findViewById(R.id.tabhost);
        // The overview tabs are visited from the last one down to tab 0.
        for (int i = overviewTabs.getTabWidget().getTabCount() - 1; i >= 0; i--) {
            tap(overview.get(), overviewTabs.getTabWidget().getChildTabViewAt(i));
            assertEquals("overview tab not reached by a touch", i, overviewTabs.getCurrentTab());
            look(overview.get(), "overview-tab" + i);
        }
        // On failure the message lists every collected fault, one per line.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }
}
