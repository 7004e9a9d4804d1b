package app.testing;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Runs the app from its launcher as far as it goes by itself and writes a PNG of each screen to
 * target/screens/. Not part of the test run: start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> screen = AppDriver.launch();
        int index = 1;
        while (screen != null && index <= 10) {
            Activity activity = screen.get();
            File png = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
            AppDriver.screenshot(activity, png);
            System.out.println("screen: " + png.getPath());
            screen = AppDriver.next(Long.getLong("runner.wait", 8000));
            index++;
        }
    }
}
