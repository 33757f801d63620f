package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App updates from the settings sheet against the Core stand-in: check, download, install; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final Path STATE = CoreStandIn.ROOT.resolve("stubs/core/state");
    private static CoreStandIn core;

    @BeforeClass public static void start() throws Exception { core = new CoreStandIn(); }
    @AfterClass public static void stop() throws Exception { core.close(); }

    private static ActivityController<MainActivity> launched() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(controller.get(), 3500);
        return controller;
    }

    private static ActivityController<MainActivity> relayConnected() throws Exception {
        ActivityController<MainActivity> controller = launched();
        MainActivity activity = controller.get();
        Host.tap(activity, "Relay로 연결");
        core.waitFor("connect: ", 20_000);
        core.command("approve");
        Host.until(activity, 20_000, () -> activity.getWindow().getDecorView().findViewWithTag("pairing") == null);
        return controller;
    }

    /** Opens the settings, checks and, once offered, downloads; returns when the session is committed. */
    private static void checkAndDownload(MainActivity activity) {
        Host.tap(activity, "설정");
        Host.tap(activity, "업데이트 확인");
        Host.until(activity, 20_000, () -> Host.shows(activity, "새 버전: 1.1\n대화 목록이 더 빨리 열립니다."));
        Host.tap(activity, "내려받아 설치");
        Host.until(activity, 20_000, () -> Host.shows(activity, "설치 결과를 기다리는 중입니다."));
    }

    private static void assertDownloadedTheOfferedFile(Activity activity) throws Exception {
        assertEquals(ApkPatch.hash(STATE.resolve("update.apk").toFile()), ApkPatch.hash(new File(activity.getCacheDir(), "update.apk")));
    }

    @Test
    public void offeredUpdateIsPatchedInstalledAndTheInstallerOutcomeReachesTheScreen() throws Exception {
        ActivityController<MainActivity> first = relayConnected();
        MainActivity activity = first.get();
        Host.installed(activity, 1, STATE.resolve("update-base.apk"));
        checkAndDownload(activity);
        assertEquals(2, activity.offeredUpdate.versionCode);
        core.waitFor("update: patch", 5000);
        assertThrows(IllegalStateException.class, () -> core.waitFor("update: apk", 300));
        assertDownloadedTheOfferedFile(activity);

        // Committing sent the receiver's broadcast (Robolectric's installer sends it bare); the host fills it in.
        SharedPreferences state = UpdateInstallReceiver.state(activity);
        assertNotNull(activity.getPackageManager().getPackageInstaller().getSessionInfo(state.getInt("session_id", -1)));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent committed = sent.get(sent.size() - 1);
        assertEquals(UpdateInstallReceiver.RESULT_ACTION, committed.getAction());
        assertEquals(state.getString("nonce", null), committed.getStringExtra("nonce"));
        Intent prompt = new Intent(Host.CONFIRM_INSTALL);
        Host.installer(activity, committed, PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        Host.until(activity, 5000, () -> Host.shows(activity, "설치를 확인해 주세요."));
        assertEquals(UpdateInstallReceiver.CONFIRM_ACTION, shadowOf(activity).getNextStartedActivity().getAction());

        // After a restart the sheet still asks; its button brings back the prompt the receiver kept.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = launched();
        MainActivity again = second.get();
        Host.tap(again, "설정");
        Host.tap(again, "설치 확인");
        Intent confirm = shadowOf(again).getNextStartedActivity();
        assertEquals(UpdateInstallReceiver.CONFIRM_ACTION, confirm.getAction());
        second.newIntent(confirm);
        assertEquals(prompt.getAction(), shadowOf(again).getNextStartedActivity().getAction());

        Host.installer(again, committed, PackageInstaller.STATUS_SUCCESS, null);
        Host.until(again, 5000, () -> Host.shows(again, "업데이트를 설치했습니다."));
        assertEquals(PackageInstaller.STATUS_SUCCESS, state.getInt("last_status", -1));
    }

    @Test
    public void manifestForAnotherPackageOrAnOlderVersionIsRefused() throws Exception {
        MainActivity activity = Host.paired(core);
        Host.installed(activity, 2, STATE.resolve("update-base.apk"));
        Host.tap(activity, "설정");
        Host.tap(activity, "업데이트 확인");
        Host.until(activity, 20_000, () -> Host.shows(activity, "새 버전이 아닙니다."));
        assertNull(activity.offeredUpdate);

        JSONObject manifest = new UpdateClient(ConnectProfile.load(activity)).manifest().put("packageId", "ai.arde.other");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> MainActivity.release(manifest, 1, 35, manifest.getString("signerCertSha256")));
        assertEquals("패키지 이름이 다릅니다.", refused.getMessage());
    }

    @Test
    public void patchForAnotherBaseFallsBackToTheFullDownload() throws Exception {
        MainActivity activity = relayConnected().get();
        Host.installed(activity, 1, STATE.resolve("update.apk")); // not the base the patch was made from
        checkAndDownload(activity);
        core.waitFor("update: patch", 5000);
        core.waitFor("update: apk", 5000);
        assertDownloadedTheOfferedFile(activity);
    }
}
