/*
 * Launches an unpaired MainActivity. The pairing view, tagged "pairing", must be absent one second
 * in and present after four seconds in total.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchAnimationLeadsToPairingScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Host.run(activity, 1000);
        assertNull(window.findViewWithTag("pairing"));
        Host.run(activity, 3000);
        assertNotNull(window.findViewWithTag("pairing"));
    }
}
