package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A session's binding from MainActivity against the Core stand-in: account and model, effort and fast, permission. */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    private static final String RUNNING = "AI가 응답하는 중에는 바꿀 수 없습니다. 응답이 끝나거나 중단된 뒤 다시 시도하세요.";
    private static final String STALE = "다른 곳에서 설정이 먼저 바뀌었습니다. 새 상태를 확인하세요.";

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

    private void open(String title) {
        Host.until(activity, 20_000, () -> Host.tap(activity, "전체*") && Host.tap(activity, title));
        Host.run(activity, 1000);
    }

    /** The first shown view whose content description contains text, or null. */
    private View described(String text) {
        return Host.described(Host.top(activity), "*" + text + "*");
    }

    private View press(String text) {
        View view = described(text);
        view.performClick();
        Host.run(activity, 200);
        return view;
    }

    /** Picks the row showing text in the top dialog's list. */
    private void pick(String text) {
        View row = Host.find(Host.top(activity), TextView.class, text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.run(activity, 200);
    }

    private void send(String text) {
        Host.type(activity, text);
        press("메시지 전송");
    }

    /** The stand-in's snapshot of the session with that title. */
    private JSONObject snapshot(String title) {
        try {
            JSONArray threads = stored.client().get("/v1/sync").body.getJSONArray("threads");
            for (int i = 0; i < threads.length(); i++) {
                if (title.equals(threads.getJSONObject(i).getString("title"))) {
                    return stored.client().get("/v1/threads/" + threads.getJSONObject(i).getString("id")).body;
                }
            }
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
        throw new AssertionError(title);
    }

    private JSONObject binding(String title) {
        return snapshot(title).optJSONObject("thread").optJSONObject("binding");
    }

    private String lastJob(String title) {
        JSONArray jobs = snapshot(title).optJSONArray("jobs");
        return jobs.optJSONObject(jobs.length() - 1).optString("status");
    }

    private void toast(String text) {
        Host.until(activity, 20_000, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void accountAndModelPickedInThePickerAnswerTheNextReply() throws Exception {
        Host.until(activity, 20_000, () -> Host.tap(activity, "전체*") && Host.tap(activity, "▸ YUNA · Mina"));
        open("YUNA · Mina · 1/2"); // codex-mimi with Mid access, which the Claude account lacks
        Host.tap(activity, "MIM · 5.5");
        assertTrue(Host.shows(activity, "현재 · 1"));
        Host.tap(activity, "PIL");
        Host.tap(activity, "Claude Sonnet · 1");
        assertTrue(Host.tap(activity, "Sonnet 4.6"));
        toast(BindingChange.Result.APPLIED.label);
        assertTrue(Host.shows(activity, "PIL · Sonnet 4.6"));
        assertNotNull(described("실행 권한 Read"));
        send("hello");
        Host.until(activity, 20_000, () -> Host.shows(activity,
                "account: claude-current · model: claude-sonnet-4-6 · effort: medium · permission: read-only"));
    }

    @Test
    public void effortAcrossTheFamilyAndTheFastTierAreStoredOnTheSession() throws Exception {
        open("Mina 작업자");
        Host.tap(activity, "high");
        assertTrue(Host.shows(activity, "기본"));
        pick("xhigh");
        Host.until(activity, 20_000, () -> "cursor-gpt-5.5-xhigh".equals(binding("Mina 작업자").optString("modelId")));
        assertEquals("xhigh", binding("Mina 작업자").getString("effort"));
        Host.until(activity, 20_000, () -> Host.shows(activity, "xhigh"));
        View bolt = press("Fast 꺼짐");
        Host.until(activity, 20_000, () -> "fast".equals(binding("Mina 작업자").optString("serviceTier")));
        Host.until(activity, 20_000, bolt::isSelected);
        press("Fast 켜짐");
        Host.until(activity, 20_000, () -> !bolt.isSelected());
        assertFalse(binding("Mina 작업자").has("serviceTier"));
    }

    @Test
    public void permissionSwitchOnARunningSessionInterruptsWaitsAndApplies() throws Exception {
        open("README 정리");
        send("a long task");
        Host.until(activity, 20_000, () -> Host.shows(activity, "작업 · running"));
        press("실행 권한 Write");
        // Interrupted, and the binding waits until the run has stopped.
        Host.until(activity, 20_000, () -> "cancel_requested".equals(lastJob("README 정리")));
        assertEquals("workspace-write", binding("README 정리").getString("permissionMode"));
        assertTrue(Host.shows(activity, "실행 권한 변경 중 · Full"));
        toast("실행 권한 · Full");
        assertEquals("cancelled", lastJob("README 정리"));
        assertEquals("full-access", binding("README 정리").getString("permissionMode"));
        assertEquals(1, snapshot("README 정리").getJSONObject("thread").getInt("bindingRevision"));
        Host.until(activity, 20_000, () -> described("실행 권한 Full") != null);
    }

    @Test
    public void switchOnAStaleRevisionIsRefusedAndTheNewerBindingShown() throws Exception {
        open("README 정리");
        Host.tap(activity, "CYP · 5.5");
        Host.tap(activity, "PIL");
        Host.tap(activity, "Claude Sonnet · 1");
        // Changed elsewhere after the session view read revision 0.
        JSONObject elsewhere = binding("README 정리").put("effort", "medium");
        stored.client().mutate("POST", "/v1/threads/" + snapshot("README 정리").getJSONObject("thread").getString("id") + "/binding",
                new JSONObject().put("binding", elsewhere).put("expectedRevision", 0), CoreClient.actionKey());
        Host.tap(activity, "Sonnet 4.6");
        toast(STALE);
        Host.until(activity, 20_000, () -> Host.shows(activity, "medium"));
        assertEquals("gpt-5.5", binding("README 정리").getString("modelId"));
    }

    @Test
    public void switchWhileTheAnswerRunsIsExplained() throws Exception {
        open("README 정리");
        send("a long task");
        Host.until(activity, 20_000, () -> Host.shows(activity, "작업 · running"));
        Host.tap(activity, "CYP · 5.5");
        assertTrue(Host.shows(activity, RUNNING));
        Host.tap(activity, "확인");
        press("Fast 꺼짐");
        assertTrue(Host.shows(activity, RUNNING));
        assertFalse(binding("README 정리").has("serviceTier"));
    }
}
