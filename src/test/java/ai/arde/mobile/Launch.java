/*
 * The app's start here: Robolectric plays the phone (with Host drawing its frames). It builds
 * MainActivity, runs it in real time, and writes what the window shows to target/screen.png about
 * once a second. A person steers it by appending lines to target/app-input: "type <text>" puts
 * text into the first text field, "tap <label>" taps the view showing that text or chooses that
 * row of a shown dropdown ("longtap" presses long), "back" presses back, "file <path>" answers the
 * document picker with that file, "hear <text>" allows the microphone and has the recognizer hear
 * text, "install" confirms the installer's prompt, "quit" ends; a label ending in "*" matches its
 * start. The phone's installed app is signed as the stand-in's updates are, at versionCode 1.
 * Run with: mvn -q test -Dtest=Launch  (-Darde.seconds=N ends it after N s)
 */
package ai.arde.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        Path base = CoreStandIn.ROOT.resolve("stubs/core/state/update-base.apk");
        Host.installed(activity, 1, Files.exists(base) ? base : null);
        Host.documents();
        Host.recognizer(activity);
        File input = new File("target/app-input");
        input.delete();
        input.createNewFile();
        int done = 0, broadcasts = 0;
        Intent committed = null, prompt = null; // the install session the installer is at, and its shown prompt
        ShadowActivity.PermissionsRequest asked = null;
        long end = System.currentTimeMillis() + Long.getLong("arde.seconds", 600) * 1000;
        System.out.println("MainActivity runs; its screen is target/screen.png, input goes to target/app-input");
        while (System.currentTimeMillis() < end) {
            List<String> lines = Files.readAllLines(input.toPath());
            for (; done < lines.size(); done++) {
                String line = lines.get(done);
                if (line.equals("quit")) end = 0;
                else if (line.equals("back")) Host.back(activity);
                else if (line.startsWith("type ") && !Host.type(activity, line.substring(5))) System.out.println("no text field shows");
                else if (line.startsWith("longtap ") && !Host.longTap(activity, line.substring(8))) {
                    System.out.println("no view shows: " + line.substring(8));
                }
                else if (line.startsWith("tap ") && !Host.tap(activity, line.substring(4))) {
                    System.out.println("no view shows: " + line.substring(4));
                }
                else if (line.startsWith("file ") && Host.pick(activity, new File(line.substring(5)).getAbsoluteFile()) == null) {
                    System.out.println("no document picker waits");
                }
                else if (line.startsWith("hear ")) {
                    Host.grantMicrophone(activity);
                    if (!Host.hear(line.substring(5))) System.out.println("no recognizer listens");
                }
                else if (line.equals("install")) {
                    if (prompt == null) System.out.println("no installer prompt shows");
                    else Host.installer(activity, committed, PackageInstaller.STATUS_SUCCESS, null);
                    prompt = null;
                }
            }
            Host.run(activity, 1000);
            // The phone's installer: a committed session asks the person to confirm it.
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            for (; broadcasts < sent.size(); broadcasts++) {
                Intent broadcast = sent.get(broadcasts);
                if (UpdateInstallReceiver.RESULT_ACTION.equals(broadcast.getAction()) && !broadcast.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                    committed = broadcast;
                    Host.installer(activity, committed, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(Host.CONFIRM_INSTALL));
                }
            }
            // What the app starts: its own confirmation comes back to it, as to a single-top activity.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (UpdateInstallReceiver.CONFIRM_ACTION.equals(started.getAction())) app.newIntent(started);
                else if (Host.CONFIRM_INSTALL.equals(started.getAction())) {
                    prompt = started;
                    System.out.println("the installer asks to install the update: install");
                }
                else if (Host.picker(started)) {
                    System.out.println("the document picker waits: file <path>");
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != asked) {
                asked = request;
                System.out.println("the app asks for " + String.join(", ", request.requestedPermissions));
            }
            Host.screenshot(activity, new File("target/screen.png"));
        }
        app.pause().stop().destroy();
    }
}
