/*
 * Each test starts its own CoreStandIn, pairs a new activity and opens the README 정리 session once
 * the all-sessions tab counts 5 and the session's earlier message shows. Tests send through the
 * composer and SendButton, then check three things: the screen, Core's thread snapshot read
 * through Host.client, and the composer SharedPreferences, where pending_ keys mark unsettled
 * sends. Because the server is new for each test, counts such as a message held once on Core
 * cannot be thrown off by another test. The last test pauses the main looper's clock so that the
 * send, not the view's timed reload, meets the deleted session first.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The session view, send, approvals, stop and the completion cue from MainActivity against the Core stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private CoreStandIn core;
    private MainActivity activity;

    @Before public void start() throws Exception {
        core = new CoreStandIn();
        activity = Host.paired(core);
        Host.until(activity, 20_000, () -> Host.shows(activity, "전체 5"));
        Host.tap(activity, "전체*");
        Host.run(activity, 300);
        Host.tap(activity, "README 정리");
        Host.until(activity, 10_000, () -> Host.shows(activity, "빌드 명령도 함께 적어 줘."));
    }

    @After public void stop() throws Exception { core.close(); }

    /**
     * The same button stops a run: its content description reads 응답 중단 while a reply runs and 메시지
     * 전송 again afterwards.
     */
    private SendButton sendButton() { return Host.find(activity.getWindow().getDecorView(), SendButton.class, null); }

    private void send(String text) {
        Host.type(activity, text);
        sendButton().performClick();
        Host.run(activity, 200);
    }

    /** Lets real time pass for the network threads while the main looper's clock stands still. */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the session up by title in /v1/sync, then returns Core's full view of it, including
     * messages and jobs.
     */
    private JSONObject snapshot() throws Exception {
        JSONArray threads = Host.client(activity).get("/v1/sync").body.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if ("README 정리".equals(threads.getJSONObject(i).optString("title"))) {
                return Host.client(activity).get("/v1/threads/" + threads.getJSONObject(i).getString("id")).body;
            }
        }
        throw new AssertionError("no session");
    }

    @Test
    public void sentMessageIsAnsweredOnceAndTheDraftSurvivesARestart() throws Exception {
        // Twenty lines of 긴 글 plus 끝 make 21 lines, and the reply reports 줄 21개.
        send("긴 글\n".repeat(20) + "끝");
        Host.until(activity, 15_000, () -> Host.shows(activity, "*줄 21개*"));
        send("첫 줄 hello\n둘째 줄");
        // The reply counts words and lines: 첫 줄 hello 둘째 줄 is 5 words over 2 lines.
        Host.until(activity, 15_000, () -> Host.shows(activity, "스탠드인 응답 (실제 모델이 아닙니다) · 단어 5개 · 줄 2개"));
        assertTrue(Host.shows(activity, "첫 줄 hello"));
        View scroll = Host.find(activity.getWindow().getDecorView(), TextView.class, "첫 줄 hello");
        while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
        // The scroll view can scroll up but not down, so it sits at the bottom.
        assertTrue("the view follows the newest message", scroll.canScrollVertically(-1) && !scroll.canScrollVertically(1));
        int copies = 0;
        JSONArray messages = snapshot().getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).getString("text").equals("첫 줄 hello\n둘째 줄")) copies++;
        assertEquals(1, copies);
        SharedPreferences composer = activity.getSharedPreferences("composer", 0);
        // Once Core answers, every send has settled; only pending_new_thread may remain.
        for (String key : composer.getAll().keySet()) assertFalse(key, key.startsWith("pending_") && !key.equals("pending_new_thread"));
        Host.type(activity, "아직 보내지 않은 글");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(again, 3500);
        Host.tap(again, "README 정리");
        Host.run(again, 500);
        // Unsent text typed in the composer is restored when a new activity opens the same
        // session.
        assertEquals("아직 보내지 않은 글", ((EditText) again.getWindow().getDecorView().findViewWithTag("composer")).getText().toString());
    }

    @Test
    public void approvalLetsTheRunFinishAndDenialEndsIt() throws Exception {
        send("run tests");
        Host.until(activity, 10_000, () -> Host.shows(activity, "명령 실행 승인"));
        Host.tap(activity, "이번만 승인");
        Host.until(activity, 15_000, () -> Host.shows(activity, "*승인됨: run tests*"));
        send("실행 deploy");
        Host.until(activity, 10_000, () -> Host.shows(activity, "명령 실행 승인"));
        Host.tap(activity, "거부");
        Host.until(activity, 15_000, () -> Host.shows(activity, "*거부됨*"));
        assertFalse(Host.shows(activity, "*승인됨: 실행 deploy*"));
    }

    @Test
    public void stopEndsARunningTurn() throws Exception {
        send("long task");
        // Waits until a run is in progress, shown by the stop description, before pressing again
        // to stop it.
        Host.until(activity, 10_000, () -> "응답 중단".contentEquals(sendButton().getContentDescription()));
        sendButton().performClick();
        Host.until(activity, 10_000, () -> {
            try {
                JSONArray jobs = snapshot().getJSONArray("jobs");
                // The newest job must reach status cancelled on Core.
                return "cancelled".equals(jobs.getJSONObject(jobs.length() - 1).getString("status"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Host.until(activity, 10_000, () -> "메시지 전송".contentEquals(sendButton().getContentDescription()));
        // The two-word reply never arrives, so the run was stopped before it answered.
        assertFalse(Host.shows(activity, "*단어 2개*"));
    }

    @Test
    public void completionCueFiresOncePerFinishedRunOnlyWhenOn() throws Exception {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        send("조용히");
        Host.until(activity, 15_000, () -> Host.shows(activity, "*단어 1개*"));
        Host.run(activity, 1500);
        // The completion cue is off by default, so a finished run posts no notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        activity.onBackPressed();
        Host.tap(activity, "설정");
        // Turns the cue on in settings, then returns to the session.
        Host.tap(activity, "실행이 끝나면 알림");
        Host.tap(activity, "닫기");
        Host.tap(activity, "README 정리");
        Host.run(activity, 500);
        send("알려 줘");
        Host.until(activity, 15_000, () -> Host.shows(activity, "*단어 2개*"));
        Host.run(activity, 2500);
        // With the cue on, one finished run posts exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void relayConnectionSendsThroughCheckedText() throws Exception {
        // Disconnects and reconnects through the relay, then repeats a send to show that relay
        // traffic reaches Core and is answered.
        activity.onBackPressed();
        Host.tap(activity, "설정");
        Host.tap(activity, "연결 해제");
        Host.tap(activity, "Relay로 연결");
        core.waitFor("connect: ", 20_000);
        core.command("approve");
        Host.until(activity, 20_000, () -> Host.shows(activity, "전체 5"));
        Host.tap(activity, "전체*");
        Host.tap(activity, "README 정리");
        Host.until(activity, 10_000, () -> Host.shows(activity, "빌드 명령도 함께 적어 줘."));
        send("릴레이로 보냄");
        Host.until(activity, 15_000, () -> Host.shows(activity, "*단어 2개*"));
        assertTrue(Host.shows(activity, "릴레이로 보냄"));
    }

    @Test
    public void journalAndReceiptRulesHoldTheSendToOneMessage() {
        // Uses its own preferences file so the rules run without touching the composer's stored
        // records.
        PendingCommandJournal journal = new PendingCommandJournal(new AndroidPendingStore(activity.getSharedPreferences("rules", 0)));
        // An enqueue that carries a draft is refused, while one with a null draft is accepted.
        assertFalse(journal.enqueueMessage("t", "a", "A", "draft", null));
        assertTrue(journal.enqueueMessage("t", "a", "A", null, null));
        // A second message is accepted, but pending_t still holds A, so B waits behind it.
        assertTrue(journal.enqueueMessage("t", "b", "B", "", "[]"));
        assertEquals("A", journal.get("pending_t"));
        // Advancing with an id other than the head changes nothing; advancing with A moves B to
        // the head.
        assertFalse(journal.advanceMessage("t", "stale"));
        assertTrue(journal.advanceMessage("t", "A"));
        assertEquals("B", journal.get("pending_t"));
        journal.remember("draft_t", "typed meanwhile");
        // With text typed into draft_t meanwhile, restoring B's text is refused.
        assertFalse(journal.restoreMessage("t", "B", "B text", "[]"));
        // A receipt counts only for status 202 with the same thread and id on both sides; status
        // 200 or a different id fails.
        assertTrue(MessageOutbox.receipt(202, "t", "a", "t", "a", "m1", "user", "queued"));
        assertFalse(MessageOutbox.receipt(200, "t", "a", "t", "a", "m1", "user", "queued"));
        assertFalse(MessageOutbox.receipt(202, "t", "a", "t", "other", "m1", "user", "queued"));
    }

    @Test
    public void sendToASessionDeletedMeanwhileGivesTheTextBack() throws Exception {
        // The clock stands still from here, so the view's timed re-read cannot see the deletion before the send does.
        String id = snapshot().getJSONObject("thread").getString("id");
        idle(500);
        Host.client(activity).mutate("DELETE", "/v1/threads/" + id, null, CoreClient.actionKey());
        Host.type(activity, "사라진 세션에");
        sendButton().performClick();
        EditText draft = activity.getWindow().getDecorView().findViewWithTag("composer");
        // Idles in 50 ms steps for up to 10 s until the send to the missing session puts the text
        // back into the draft.
        for (long end = System.currentTimeMillis() + 10_000; !"사라진 세션에".equals(draft.getText().toString()); idle(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        SharedPreferences composer = activity.getSharedPreferences("composer", 0);
        // The failed send leaves no pending_ record other than pending_new_thread.
        for (String key : composer.getAll().keySet()) assertFalse(key, key.startsWith("pending_") && !key.equals("pending_new_thread"));
    }
}
