/*
 * Drives a MainActivity paired with CoreStandIn through the session list. Requests sent straight
 * to the Core through the activity's client act as changes from another device. Each test then
 * waits for the screen to show them, or reads /v1/sync to check what the Core stored.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session screen, briefing, new session, limits, archive and delete from MainActivity against the Core stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreenTest {
    private CoreStandIn core;
    private MainActivity activity;

    @Before public void start() throws Exception {
        core = new CoreStandIn();
        activity = Host.paired(core);
        // The first sync must show all five seeded sessions before any tap, so later counts of six
        // and four are measured from this list.
        Host.until(activity, 20_000, () -> Host.shows(activity, "전체 5"));
    }

    @After public void stop() throws Exception { core.close(); }

    private void tab(String label) {
        Host.tap(activity, label + "*");
        Host.run(activity, 300);
    }

    /**
     * Creates a thread directly on the Core with a fixed binding and a fresh action key, then
     * returns the id from the response's thread object.
     */
    private String newThread(String title) throws Exception {
        JSONObject binding = new JSONObject().put("accountId", "claude-current").put("modelId", "claude-sonnet-4-6")
                .put("effort", "low").put("workspace", "/w").put("permissionMode", "read-only");
        return Host.client(activity).mutate("POST", "/v1/threads", new JSONObject().put("binding", binding).put("title", title),
                CoreClient.actionKey()).body.getJSONObject("thread").getString("id");
    }

    @Test
    public void listsTabsLanesAndSwipesBetweenTabs() throws Exception {
        tab("전체");
        assertTrue(Host.shows(activity, "README 정리"));
        assertTrue(Host.shows(activity, "▸ YUNA · Mina"));
        // The lane starts collapsed, showing its header but not its members, until the header is
        // tapped.
        assertFalse(Host.shows(activity, "YUNA · Mina · 1/2"));
        Host.tap(activity, "▸ YUNA · Mina");
        assertTrue(Host.shows(activity, "YUNA · Mina · 1/2") && Host.shows(activity, "YUNA · Mina · 2/2"));
        newThread("PC에서 만든 세션");
        Host.until(activity, 15_000, () -> Host.shows(activity, "PC에서 만든 세션"));
        assertTrue(Host.shows(activity, "전체 6"));
        // Walks up the parents from a row to its SessionPager, so the swipe is sent to the pager
        // rather than to the row.
        View list = Host.find(activity.getWindow().getDecorView(), android.widget.TextView.class, "README 정리");
        while (!(list instanceof SessionPager)) list = (View) list.getParent();
        // Dragging left by 60% of the width switches tabs. The current tab becomes selected, and
        // segment 1 is saved in the settings preferences.
        Host.swipe(activity, list, -list.getWidth() * 0.6f);
        assertTrue(Host.find(activity.getWindow().getDecorView(), android.widget.TextView.class, "현재 6").isSelected());
        assertEquals(1, activity.getSharedPreferences("settings", 0).getInt("segment", -1));
    }

    @Test
    public void briefingShowsANewAnswerUntilTheSessionIsRead() throws Exception {
        String id = newThread("브리핑 확인");
        // Sending a message on the Core produces an answer. The briefing lists the thread under
        // new answers until the session is opened and then left.
        Host.client(activity).mutate("POST", "/v1/threads/" + id + "/messages", new JSONObject().put("text", "안녕")
                .put("causationId", CoreClient.actionKey()).put("attachments", new JSONArray()).put("binding", new JSONArray()), CoreClient.actionKey());
        Host.until(activity, 20_000, () -> Host.shows(activity, "새 답*") && Host.shows(activity, "브리핑 확인"));
        assertTrue(Host.shows(activity, "토큰 사용량"));
        Host.tap(activity, "브리핑 확인");
        Host.until(activity, 10_000, () -> Host.shows(activity, "안녕"));
        activity.onBackPressed();
        Host.run(activity, 500);
        assertFalse(Host.shows(activity, "브리핑 확인"));
    }

    @Test
    public void newSessionIsCreatedWithTheChosenAccountModelAndPermission() throws Exception {
        Host.tap(activity, "새 세션");
        // Picks the account, model, workspace and permission in order, running the looper briefly
        // between steps.
        Host.tap(activity, "PIL");
        Host.type(activity, "claude-sonnet-4-6");
        Host.run(activity, 300);
        Host.tap(activity, "Sonnet 4.6");
        Host.run(activity, 300);
        Host.tap(activity, "arde-mobile");
        Host.run(activity, 300);
        assertTrue(Host.tap(activity, "읽기 전용"));
        Host.tap(activity, "만들기");
        Host.until(activity, 15_000, () -> Host.shows(activity, "PIL · Sonnet 4.6"));
        JSONObject stored = null;
        JSONArray threads = Host.client(activity).get("/v1/sync").body.getJSONArray("threads");
        // Finds the new session by its default title. If no thread matches, stored stays null and
        // the next assertion throws.
        for (int i = 0; i < threads.length(); i++) if ("새 세션".equals(threads.getJSONObject(i).optString("title"))) stored = threads.getJSONObject(i);
        assertEquals("read-only", stored.getJSONObject("binding").getString("permissionMode"));
        assertEquals("/Users/arde/projects/arde-mobile", stored.getJSONObject("binding").getString("workspace"));
        // After creation, no pending new-thread record remains in the composer preferences.
        assertEquals(null, activity.getSharedPreferences("composer", 0).getString("pending_new_thread", null));
        activity.onBackPressed();
        tab("전체");
        // A session without messages shows its account, model and status where a preview would go.
        assertTrue("a summary without messages shows no preview", Host.shows(activity, "PIL · Sonnet 4.6 · idle"));
    }

    @Test
    public void archivedSessionLeavesTheCurrentTabAndDeletedOneDisappears() throws Exception {
        tab("현재");
        Host.longTap(activity, "README 정리");
        Host.tap(activity, "보관");
        // Archiving removes the thread from the current tab, dropping its count from five to four,
        // while the all tab still lists it.
        Host.until(activity, 15_000, () -> Host.shows(activity, "세션을 보관했습니다.") && !Host.shows(activity, "README 정리"));
        assertTrue(Host.shows(activity, "현재 4"));
        tab("전체");
        Host.longTap(activity, "테스트 목록 검토");
        Host.tap(activity, "삭제");
        Host.until(activity, 15_000, () -> !Host.shows(activity, "테스트 목록 검토"));
        assertTrue(Host.shows(activity, "세션이 목록에서 삭제되었습니다."));
        assertTrue(Host.shows(activity, "README 정리"));
    }

    @Test
    public void deleteAnsweredNotFoundClosesTheSessionAsGone() throws Exception {
        tab("전체");
        String id = null;
        JSONArray threads = Host.client(activity).get("/v1/sync").body.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) if ("README 정리".equals(threads.getJSONObject(i).optString("title"))) id = threads.getJSONObject(i).getString("id");
        // The PC deletes it first; the phone's delete then gets 404 not_found.
        Host.client(activity).mutate("DELETE", "/v1/threads/" + id, null, CoreClient.actionKey());
        Host.longTap(activity, "README 정리");
        Host.tap(activity, "삭제");
        Host.until(activity, 10_000, () -> Host.shows(activity, "세션이 목록에서 삭제되었습니다."));
        assertFalse(Host.shows(activity, "README 정리"));
        // Even though the delete met 404, no pending action record is left behind in the composer
        // preferences.
        for (String key : activity.getSharedPreferences("composer", 0).getAll().keySet()) assertFalse(key.startsWith("pending_action_"));
    }

    @Test
    public void redeemingAResetCreditLowersTheCount() throws Exception {
        Host.until(activity, 10_000, () -> Host.shows(activity, "리셋권"));
        Host.tap(activity, "남은 사용량");
        assertTrue(Host.shows(activity, "*리셋권 2*"));
        // After redeeming, reopening the usage panel shows the credit count fall from two to one.
        Host.tap(activity, "리셋권 사용 · CYP");
        Host.until(activity, 10_000, () -> Host.shows(activity, "Reset 완료"));
        Host.tap(activity, "남은 사용량");
        Host.until(activity, 10_000, () -> Host.shows(activity, "*리셋권 1*"));
        assertNotNull(Host.find(Host.top(activity), android.widget.ImageView.class, null));
    }
}
