/*
 * The app's start here: Robolectric plays the phone (with Host drawing its frames). It builds
 * MainActivity, runs it in real time, and writes what the window shows to target/screen.png about
 * once a second. A person steers it by appending lines to target/app-input: "type <text>" puts
 * text into the first text field, "tap <label>" taps the view showing that text ("longtap" presses
 * long), "back" presses back, "quit" ends; a label ending in "*" matches its start. Run with: mvn -q test -Dtest=Launch  (-Darde.seconds=N ends it after N s)
 */
package ai.arde.mobile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        File input = new File("target/app-input");
        input.delete();
        input.createNewFile();
        int done = 0;
        long end = System.currentTimeMillis() + Long.getLong("arde.seconds", 600) * 1000;
        System.out.println("MainActivity runs; its screen is target/screen.png, input goes to target/app-input");
        while (System.currentTimeMillis() < end) {
            List<String> lines = Files.readAllLines(input.toPath());
            for (; done < lines.size(); done++) {
                String line = lines.get(done);
                if (line.equals("quit")) end = 0;
                else if (line.equals("back")) activity.onBackPressed();
                else if (line.startsWith("type ")) Host.type(activity, line.substring(5));
                else if (line.startsWith("longtap ") && !Host.longTap(activity, line.substring(8))) {
                    System.out.println("no view shows: " + line.substring(8));
                }
                else if (line.startsWith("tap ") && !Host.tap(activity, line.substring(4))) {
                    System.out.println("no view shows: " + line.substring(4));
                }
            }
            Host.run(activity, 1000);
            Host.screenshot(activity, new File("target/screen.png"));
        }
        app.pause().stop().destroy();
    }
}
