/*
 * The app's start: MainActivity under Robolectric on the device stand-in, as a user's first
 * start (the permissions granted, a Google account chosen in the picker), with the Drive and
 * billing stand-ins. It prints the texts of the screen it shows and writes target/start.png.
 * Run it with the README's start command; it is not one of the tests.
 */
package standin;

import android.os.Build;

import com.evmerex.drivesyncrypt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

    @Test
    public void start() throws Exception {
        File target = new File(System.getProperty("app.outDir", "target"));
        Device.setUp(new File(target, "drive"), true);
        MainActivity activity = Device.launch(Device.ACCOUNT).get();

        File png = new File(target, "start.png");
        Device.screenshot(activity, png);
        System.out.println("---- " + activity.getTitle() + " on Android " + Build.VERSION.RELEASE + " ----");
        System.out.print(Device.screenText(activity));
        System.out.println("---- screenshot: " + png.getAbsolutePath() + " ----");
    }
}
