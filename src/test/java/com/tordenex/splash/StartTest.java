/*
 * Checks that a launch with no stored login goes from the splash screen straight to the login
 * screen, and fails if nothing is started within 15 s.
 */
package com.tordenex.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.tordenex.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.testing.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNoStoredLoginReachesTheLoginScreen() throws Exception {
        ActivityController<? extends Activity> splash = AppDriver.launch();
        assertEquals(SplashActivity.class, splash.get().getClass());

        // A null here means the splash started no activity in time.
        ActivityController<? extends Activity> next = AppDriver.next(15000);
        assertNotNull("the splash started nothing", next);
        assertEquals(LoginActivity.class, next.get().getClass());
    }
}
