package app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;

import org.cambridge.he.spiral.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Runs the app from its launcher as far as it goes by itself and writes a PNG of each screen to
 * target/screens/. Given -Drunner.server=URL -Drunner.user=NAME -Drunner.password=PASSWORD, it logs in
 * at that server as a user would (accepting the terms of use) and goes on to the bookshelf.
 * Not part of the test run: start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("runner.server");
        ActivityController<? extends Activity> screen = AppDriver.launch();
        Activity login = null;
        int index = 1;
        while (screen != null && index <= 10) {
            Activity activity = screen.get();
            AppDriver.waitFor(() -> false, Long.getLong("runner.settle", 1500));
            File png = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
            AppDriver.screenshot(activity, png);
            System.out.println("screen: " + png.getPath());
            if (server != null && activity instanceof LoginActivity && login == null) {
                login = activity;
                activity.findViewById(R.id.altServiceURLSetting).performClick();
                ((EditText) activity.findViewById(R.id.edt_server_add)).setText(server);
                ((EditText) activity.findViewById(R.id.edt_username)).setText(System.getProperty("runner.user"));
                ((EditText) activity.findViewById(R.id.edt_password)).setText(System.getProperty("runner.password"));
                activity.findViewById(R.id.btn_login).performClick();
            } else if (activity instanceof TermsOfUseActivity && login != null) {
                activity.findViewById(R.id.btn_accept_terms).performClick();
                shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, null);
            }
            screen = AppDriver.next(Long.getLong("runner.wait", 15000));
            index++;
        }
    }
}
