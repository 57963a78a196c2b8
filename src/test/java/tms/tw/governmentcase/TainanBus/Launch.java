package tms.tw.governmentcase.TainanBus;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server, opens the app's launcher activity as
 * the system would on a phone that has Google Play services, waits for the server's replies and
 * prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Host.startServer();
        Host.installPlayServices();
        Activity screen = Host.launchApp();
        Host.waitUntil(() -> false, Long.getLong("launch.wait", 3000));
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Host.texts(screen)) System.out.println(text);
    }
}
