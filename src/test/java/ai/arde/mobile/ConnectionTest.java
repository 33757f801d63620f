/*
 * Drives MainActivity's connection flows against one CoreStandIn shared by the class: pasted-text
 * pairing, relay approval and denial, settings, disconnect, revocation by the PC and the theme
 * choice. launched() builds a new activity and runs it 3.5 s, so a stored connection is picked up
 * before any check. pairing() and notice() read the views tagged pairing and notice; a null
 * pairing view means the app has left the pairing screen.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connecting from MainActivity against the Core stand-in: pair, relay approval, settings, theme. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static CoreStandIn core;

    @BeforeClass public static void start() throws Exception { core = new CoreStandIn(); }
    @AfterClass public static void stop() throws Exception { core.close(); }

    /**
     * A second launch in the same test shares the app's stored data, which is how tests check what
     * survives a restart.
     */
    private static MainActivity launched() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(activity, 3500);
        return activity;
    }

    private static View pairing(MainActivity activity) { return activity.getWindow().getDecorView().findViewWithTag("pairing"); }

    private static String notice(MainActivity activity) {
        return ((android.widget.TextView) activity.getWindow().getDecorView().findViewWithTag("notice")).getText().toString();
    }

    @Test
    public void pairsWithThePastedTextAndKeepsTheConnection() throws Exception {
        MainActivity activity = Host.paired(core);
        // Core logs a paired line for the device once pairing succeeds.
        assertNotNull(core.waitFor("paired: ", 5000));
        assertTrue(Host.shows(activity, "세션"));
        // A new start finds the stored connection and skips pairing.
        MainActivity again = launched();
        assertNull(pairing(again));
        assertTrue(Host.shows(again, "세션"));
    }

    @Test
    public void refusedCodeAndMalformedTextStayOnPairingWithTheReason() {
        MainActivity activity = launched();
        // Tapping 연결 with nothing pasted keeps the pairing screen and shows instructions instead
        // of contacting Core.
        Host.tap(activity, "연결");
        Host.run(activity, 300);
        assertEquals("PC ARDE의 관리 및 연결 → 휴대폰 연결에서 연결 문자열을 복사해 붙여넣으세요.", notice(activity));
        // Replaces only the code field with 43 A's, so the text still parses but Core refuses the
        // code, and the notice names the pairing code.
        Host.type(activity, core.pairingJson().replaceAll("\"code\":\"[^\"]+\"", "\"code\":\"" + "A".repeat(43) + "\""));
        Host.tap(activity, "연결");
        Host.until(activity, 20_000, () -> notice(activity).contains("페어링 코드"));
        assertNotNull(pairing(activity));
    }

    @Test
    public void relayConnectsOnceThePcApproves() throws Exception {
        MainActivity activity = launched();
        Host.tap(activity, "Relay로 연결");
        assertNotNull(core.waitFor("connect: ", 20_000));
        // Until the PC answers, the notice asks the user to approve on the PC.
        Host.until(activity, 20_000, () -> notice(activity).contains("승인해 주세요"));
        core.command("approve");
        Host.until(activity, 20_000, () -> pairing(activity) == null);
        Host.tap(activity, "설정");
        // Settings show the relay address and the device id that SecureSession stored during
        // pairing.
        assertTrue(Host.shows(activity, "https://localhost\n기기 ID: " + new SecureSession(activity).load().getString("deviceId")));
    }

    @Test
    public void deniedRelayRequestSaysSo() throws Exception {
        MainActivity activity = launched();
        Host.tap(activity, "Relay로 연결");
        assertNotNull(core.waitFor("connect: ", 20_000));
        core.command("deny");
        Host.until(activity, 20_000, () -> notice(activity).equals("PC에서 연결 요청을 거부했습니다."));
        assertNotNull(pairing(activity));
    }

    @Test
    public void settingsShowTheConnectionAndDisconnectReturnsToPairing() throws Exception {
        MainActivity activity = Host.paired(core);
        Host.tap(activity, "설정");
        // A direct pairing shows Core's local address instead of the relay address.
        assertTrue(Host.shows(activity, "https://127.0.0.1:47441\n기기 ID: " + new SecureSession(activity).load().getString("deviceId")));
        Host.tap(activity, "연결 해제");
        Host.run(activity, 200);
        assertNotNull(pairing(activity));
        // Disconnect also clears the stored session, so a later launch would start at pairing.
        assertNull(new SecureSession(activity).load());
    }

    @Test
    public void revokedConnectionReturnsToPairingWithAMessage() throws Exception {
        MainActivity activity = Host.paired(core);
        core.command("revoke");
        // After Core revokes the device, the app returns to pairing on its own, with a notice and
        // no stored session.
        Host.until(activity, 20_000, () -> pairing(activity) != null);
        assertEquals("PC가 이 휴대폰의 연결을 해제했습니다. 다시 연결해 주세요.", notice(activity));
        assertNull(new SecureSession(activity).load());
    }

    @Test
    public void themeChoiceIsStoredAppliedAndRebuildsTheScreen() {
        MainActivity activity = launched();
        Host.tap(activity, "설정");
        Host.tap(activity, "밝게");
        Host.run(activity, 200);
        assertFalse(Ui.DARK);
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // The activity's theme must also report isLightTheme, not only Ui.DARK being false.
        assertTrue("platform widgets take the light theme's tints", light.data != 0);
        // The view three parents above the pairing view must be painted white once the screen is
        // rebuilt.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) ((View) pairing(activity).getParent().getParent().getParent()).getBackground()).getColor());
        // A fresh launch keeps the light choice, so it is stored and not only held in memory.
        launched();
        assertFalse(Ui.DARK);
    }
}
