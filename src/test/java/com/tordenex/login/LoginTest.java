package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import com.tordenex.bookshelf.BookshelfActivity;

import org.cambridge.he.spiral.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.testing.AppDriver;
import app.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity loginScreen() throws Exception {
        AppDriver.launch();
        ActivityController<? extends Activity> login = AppDriver.next(15000);
        assertEquals(LoginActivity.class, login.get().getClass());
        return login.get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void userAndPasswordAtTheTypedServerAddressOpenTheBookshelf() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.altServiceURLSetting).performClick();
        type(login, R.id.edt_server_add, server.url());
        type(login, R.id.edt_username, "student1");
        type(login, R.id.edt_password, "pass1234");
        login.findViewById(R.id.btn_login).performClick();

        ActivityController<? extends Activity> next = AppDriver.next(15000);
        assertNotNull("login opened nothing", next);
        assertEquals(BookshelfActivity.class, next.get().getClass());
    }
}
