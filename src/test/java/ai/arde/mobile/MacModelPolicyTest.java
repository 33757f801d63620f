package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Mac model policy from MainActivity against the Core stand-in: a save, a stale save, a resent save. */
@RunWith(RobolectricTestRunner.class)
public class MacModelPolicyTest {
    private static final String DEFAULT = "현재 서버 설정: 교체해서 사용 · 기본값 (아직 저장 안 됨)";
    private static final String KEEP_SAVED = "현재 서버 설정: 여러 모델 유지 · 서버에 저장됨";
    private static final String SAVED = "서버에 저장했습니다. 다음 모델 준비부터 적용합니다.";

    // A stand-in per test, so each starts from the default policy.
    private CoreStandIn core;
    private MainActivity activity;
    private MobileConnection stored; // the phone's stored connection, read anew: "elsewhere" and the checks

    @Before public void start() throws Exception {
        core = new CoreStandIn();
        activity = Host.paired(core);
        stored = new MobileConnection(activity);
    }

    @After public void stop() throws Exception {
        stored.destroy();
        core.close();
    }

    private void openPolicy() {
        Host.tap(activity, "설정");
        assertTrue(Host.tap(activity, "Mac 모델 유지 방식"));
    }

    private MacModelPolicyDialog.Value policy() throws Exception {
        return new MacModelPolicyDialog.Value(MacModelPolicyApi.read(stored.client()));
    }

    @Test
    public void keepIsSavedAndTheStandInHoldsItAtTheNextRevision() throws Exception {
        openPolicy();
        Host.until(activity, 20_000, () -> Host.shows(activity, DEFAULT));
        Host.tap(activity, "여러 모델 유지");
        Host.tap(activity, "저장");
        Host.until(activity, 20_000, () -> Host.shows(activity, SAVED));
        assertTrue(Host.shows(activity, KEEP_SAVED));
        MacModelPolicyDialog.Value held = policy();
        assertEquals("keep", held.mode);
        assertEquals(1, held.revision);
        assertFalse(held.defaulted);
    }

    @Test
    public void saveOnAStaleRevisionIsRefusedAndTheNewerPolicyShown() throws Exception {
        openPolicy();
        Host.until(activity, 20_000, () -> Host.shows(activity, DEFAULT));
        // Saved elsewhere after the dialog read revision 0.
        MacModelPolicyApi.save(stored.client(), "keep", 0, CoreClient.actionKey());
        Host.tap(activity, "여러 모델 유지");
        Host.tap(activity, "저장");
        Host.until(activity, 20_000, () -> Host.shows(activity, "다른 곳에서 설정이 바뀌었습니다. 다시 선택한 뒤 저장하세요."));
        assertTrue(Host.shows(activity, KEEP_SAVED));
        assertEquals(1, policy().revision);
    }

    @Test
    public void saveWhoseAnswerWasLostIsResentWithItsKeyAndGetsItsFirstReceipt() throws Exception {
        // The save reached Core, but its answer never came back: the dialog's record is still pending.
        String key = CoreClient.actionKey();
        MacModelPolicyApi.save(stored.client(), "keep", 0, key);
        activity.getSharedPreferences("mac_model_policy_pending", Context.MODE_PRIVATE).edit().putString(stored.messageScope(),
                new JSONObject().put("key", key).put("mode", "keep").put("expectedRevision", 0).toString()).commit();
        openPolicy();
        Host.until(activity, 20_000, () -> Host.shows(activity, KEEP_SAVED));
        assertTrue(Host.shows(activity, "이전 저장 결과 미확인 · 같은 요청으로 결과를 확인하세요."));
        // A new key on revision 0 would get 409; the same key gets the first receipt.
        Host.tap(activity, "저장 결과 확인");
        Host.until(activity, 20_000, () -> Host.shows(activity, SAVED));
        assertEquals(1, policy().revision);
        assertNull(activity.getSharedPreferences("mac_model_policy_pending", Context.MODE_PRIVATE).getString(stored.messageScope(), null));
    }
}
