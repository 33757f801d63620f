/*
 * Drives the phone app's message composer end to end against one CoreStandIn server shared by
 * every test in the class. It covers attaching a picked file, saving a received attachment,
 * opening and saving an artifact, settling sends cut off by a restart, confirming a stored message
 * that names no connection, and dictation. Each test steers MainActivity through the Host helpers
 * and answers system pickers with files from a fresh temporary folder. It then checks what Core
 * holds through a CoreClient rebuilt from the phone's stored connection. The last two tests call
 * AttachmentTransfer directly, to show that a misplaced chunk or a changed saved copy is refused
 * and leaves no file behind.
 */
package ai.arde.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The composer against the Core stand-in: attach, save, artifacts, unsettled sends, dictation; and the transfer rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
    /**
     * Started once before the first test and closed after the last, so tests find sessions by
     * title and messages by text rather than relying on fixed ids.
     */
    private static CoreStandIn core;
    private File folder; // the host's document folder for this test

    @BeforeClass public static void start() throws Exception { core = new CoreStandIn(); }
    @AfterClass public static void stop() throws Exception { core.close(); }

    @Before public void documents() throws Exception {
        // A new temporary folder for each test, so picker answers such as saved.diff or
        // report-copy.bin cannot meet a file left by an earlier test.
        folder = Files.createTempDirectory("documents").toFile();
        Host.documents();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend only on the length: every call with
        // 300_000 yields the same bytes, and each test compares against its own array.
        new Random(size).nextBytes(data);
        return data;
    }

    private static String sha256(byte[] data) throws Exception {
        // Hex-encoded through the app's own AttachmentTransfer.hex, so the expected digest has the
        // same text form as the sha256 field Core returns.
        return AttachmentTransfer.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** The phone's stored connection, read anew, for what the test checks on Core. */
    private static CoreClient client(Activity activity) { return new MobileConnection(activity).client(); }

    /**
     * Returns the id of the first session in /v1/sync whose title matches exactly; when none
     * matches it fails the test instead of returning null.
     */
    private static String threadId(CoreClient client, String title) throws Exception {
        JSONArray threads = client.get("/v1/sync").body.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (title.equals(threads.getJSONObject(i).optString("title"))) return threads.getJSONObject(i).getString("id");
        }
        throw new AssertionError("no session " + title);
    }

    /**
     * Returns the user message whose text matches exactly, or null when there is none; a second
     * match fails at once, which is how the tests prove that a send reached Core only once.
     */
    private static JSONObject userMessage(CoreClient client, String thread, String text) throws Exception {
        JSONArray messages = client.get("/v1/threads/" + thread).body.getJSONArray("messages");
        JSONObject found = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.optString("role")) && text.equals(message.optString("text"))) {
                assertNull("sent twice", found);
                found = message;
            }
        }
        return found;
    }

    /** Opens a session from the 전체 tab. */
    private static void open(MainActivity activity, String title) {
        Host.tap(activity, "전체*");
        // Host.tap is retried until it succeeds or 20 s pass, and the method returns only once a
        // view tagged composer exists, so callers can type straight away.
        Host.until(activity, 20_000, () -> Host.tap(activity, title));
        Host.until(activity, 5_000, () -> activity.getWindow().getDecorView().findViewWithTag("composer") != null);
    }

    /** Taps the view whose content description is exactly description. */
    private static void press(Activity activity, String description) {
        Host.described(Host.top(activity), description).performClick();
        Host.run(activity, 100);
    }

    /** Waits for the app to start a system picker and answers it as the host would, with the folder's file name. */
    private Intent answerPicker(Activity activity, String action, String name) {
        // Waits up to 20 s for an activity started for result, answers it with the named file from
        // this test's folder, checks the requested action, and then runs the app 100 ms so the
        // result is handled. It returns the started intent so that callers can check extras such
        // as EXTRA_TITLE.
        Host.until(activity, 20_000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent started = Host.pick(activity, new File(folder, name));
        assertEquals(action, started.getAction());
        Host.run(activity, 100);
        return started;
    }

    @Test
    public void attachedFileReachesTheStandInWholeThroughTheRelayAndTheReplyNamesIt() throws Exception {
        // With the 262_144-byte chunks used elsewhere in this class, 600_000 bytes is two full
        // chunks plus 75_712 bytes.
        byte[] original = bytes(600_000); // three chunks
        Files.write(new File(folder, "notes.bin").toPath(), original);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(activity, 3500);
        Host.tap(activity, "Relay로 연결");
        // Relay pairing: wait for Core to log the connect request, approve it, and wait until the
        // pairing view is gone.
        core.waitFor("connect: ", 20_000);
        core.command("approve");
        Host.until(activity, 20_000, () -> activity.getWindow().getDecorView().findViewWithTag("pairing") == null);
        open(activity, "README 정리");
        press(activity, "첨부");
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, "notes.bin");
        Host.until(activity, 10_000, () -> Host.shows(activity, "notes.bin ·\u00a0585.9\u00a0KB"));
        Host.type(activity, "이 파일을 봐 주세요");
        press(activity, "메시지 전송");
        // The reply names the file and its exact byte count, so the wait also shows that the
        // upload completed.
        Host.until(activity, 30_000, () -> Host.shows(activity, "*첨부: notes.bin (600000 B)*"));

        CoreClient client = client(activity);
        JSONObject sent = userMessage(client, threadId(client, "README 정리"), "이 파일을 봐 주세요")
                .getJSONArray("attachments").getJSONObject(0);
        assertEquals(600_000, sent.getLong("size"));
        assertEquals(sha256(original), sent.getString("sha256"));
        // The staged row and the private copy are gone once Core holds the message.
        assertFalse(Host.shows(activity, "notes.bin ·\u00a0585.9\u00a0KB"));
        // list() is only non-null while the attachments directory exists, so this check also needs
        // the directory to remain after its files are removed.
        assertEquals(0, new File(activity.getFilesDir(), "attachments").list().length);
    }

    @Test
    public void savedAttachmentHasTheOriginalBytes() throws Exception {
        byte[] original = bytes(300_000);
        // The attachment is uploaded straight through the Core API rather than the app, so that
        // this test covers only the download and save path.
        MainActivity activity = Host.paired(core);
        CoreClient client = client(activity);
        String thread = threadId(client, "테스트 목록 검토");
        String base = "/v1/threads/" + thread + "/attachments";
        // Each mutate gets a new action key. Creating the attachment with name and size returns
        // the id that the chunk, complete and message calls use.
        String id = client.mutate("POST", base, new JSONObject().put("name", "report.bin").put("size", original.length),
                CoreClient.actionKey()).body.getJSONObject("attachment").getString("id");
        // Offsets 0 and 262_144; the second chunk is cut short by Math.min to 300_000 - 262_144 =
        // 37_856 bytes.
        for (int at = 0; at < original.length; at += 262_144) {
            client.mutate("POST", base + "/" + id + "/chunks", new JSONObject().put("offset", at).put("dataBase64",
                    Base64.getEncoder().encodeToString(Arrays.copyOfRange(original, at, Math.min(original.length, at + 262_144)))), CoreClient.actionKey());
        }
        // Completion carries the whole file's SHA-256; only then is the id attached to a message.
        client.mutate("POST", base + "/" + id + "/complete", new JSONObject().put("sha256", sha256(original)), CoreClient.actionKey());
        client.mutate("POST", "/v1/threads/" + thread + "/messages", new JSONObject().put("text", "보고서")
                .put("causationId", CoreClient.actionKey()).put("attachments", new JSONArray().put(id)), CoreClient.actionKey());

        open(activity, "테스트 목록 검토");
        // The save row appears only once the session's messages are loaded, so the tap is retried.
        Host.until(activity, 20_000, () -> Host.tap(activity, "저장 · report.bin"));
        Intent picker = answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, "report-copy.bin");
        // The create-document picker proposes the attachment's own name, even though the host
        // answers with another one.
        assertEquals("report.bin", picker.getStringExtra(Intent.EXTRA_TITLE));
        Host.until(activity, 20_000, () -> Host.shows(activity, "첨부 파일을 저장했습니다.*"));
        // Byte-for-byte equality, not just a size or hash match.
        assertArrayEquals(original, Files.readAllBytes(new File(folder, "report-copy.bin").toPath()));
    }

    @Test
    public void artifactOpensWithItsDiffLinesColouredAndSavesWhole() throws Exception {
        MainActivity activity = Host.paired(core);
        open(activity, "테스트 목록 검토");
        // Core answers this text with a diff artifact in which each line is upper-cased, as the
        // saved output checked below shows.
        Host.type(activity, "diff please\nSecond line");
        press(activity, "메시지 전송");
        Host.until(activity, 30_000, () -> Host.tap(activity, "산출물 · message.diff"));
        Host.until(activity, 10_000, () -> Host.shows(activity, "message.diff"));
        // The body is found by its first numbered line, so the artifact view prefixes each line
        // with a number.
        TextView body = Host.find(Host.top(activity), TextView.class, "*1  --- a/message.txt*");
        Spanned text = (Spanned) body.getText();
        // Removed and added lines take the Ui diff backgrounds, while the --- header line has
        // none, so background() returns 0 for it.
        assertEquals(Ui.DIFF_DEL_BG, background(text, "-diff please"));
        assertEquals(Ui.DIFF_ADD_BG, background(text, "+DIFF PLEASE"));
        assertEquals(0, background(text, "--- a/message.txt"));
        Host.type(activity, "second");
        // Typing "second" into the open artifact view must show the count 2건.
        assertTrue(Host.shows(activity, "2건"));

        Host.tap(activity, "전체 저장");
        Intent picker = answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, "saved.diff");
        assertEquals("message.diff", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Saving reports through a toast, so the wait reads the latest toast rather than the
        // screen.
        Host.until(activity, 10_000, () -> "산출물을 저장했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        String saved = new String(Files.readAllBytes(new File(folder, "saved.diff").toPath()), UTF_8);
        // startsWith pins the headers, the hunk range and the first changed lines in UTF-8;
        // passing saved as the message prints the whole file on failure.
        assertTrue(saved, saved.startsWith("--- a/message.txt\n+++ b/message.txt\n@@ -1,2 +1,2 @@\n-diff please\n+DIFF PLEASE\n-Second line\n"));
    }

    /** The background colour over the first occurrence of line, or 0. */
    private static int background(Spanned text, String line) {
        // Uses the first occurrence only. If line is absent, at is -1 and the span query runs from
        // -1.
        int at = text.toString().indexOf(line);
        BackgroundColorSpan[] spans = text.getSpans(at, at + line.length(), BackgroundColorSpan.class);
        // Only the first span found in the range is read.
        return spans.length == 0 ? 0 : spans[0].getBackgroundColor();
    }

    @Test
    public void unsettledSendsAreSettledAfterARestart() throws Exception {
        MainActivity paired = Host.paired(core);
        CoreClient client = client(paired);
        String readme = threadId(client, "README 정리"), review = threadId(client, "테스트 목록 검토");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = first.get();
        Host.run(before, 3500);
        open(before, "README 정리");
        Host.type(before, "답이 사라진 메시지");
        // The send reaches Core, but the app ends before it reads the answer.
        Host.described(before.getWindow().getDecorView(), "메시지 전송").performClick();
        long end = System.currentTimeMillis() + 20_000;
        // Polls Core directly in real time, for up to 20 s, until the first message exists.
        while (userMessage(client, readme, "답이 사라진 메시지") == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Destroying the first activity here leaves its pending record for the READ ME session in
        // composer preferences.
        first.pause().stop().destroy();
        // Another one was stored as posted (the record send() writes), but never reached Core.
        SharedPreferences composer = paired.getSharedPreferences("composer", Context.MODE_PRIVATE);
        // Field for field, the record send() stores, including the current connection's
        // messageScope, so only the restart logic decides its fate.
        String lost = new JSONObject().put("id", CoreClient.actionKey()).put("text", "닿지 않은 메시지")
                .put("scope", new MobileConnection(paired).messageScope()).put("binding", new JSONArray())
                .put("attachments", new JSONArray()).put("started", true).toString();
        // An empty draft and an empty file list, so any text found in the draft afterwards can
        // only have come from the record.
        composer.edit().putString("pending_" + review, lost).putString("draft_" + review, "").putString("files_" + review, "[]").commit();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(again, 3500);
        Host.tap(again, "브리핑*");
        // The briefing tab must list a 요청 확인 · 2 entry before the records can be settled.
        Host.until(again, 20_000, () -> Host.tap(again, "요청 확인 · 2"));
        // Both pending keys must be cleared; the record that reached Core is dropped without a
        // resend, which userMessage would catch as a duplicate.
        Host.until(again, 20_000, () -> composer.getString("pending_" + readme, null) == null
                && composer.getString("pending_" + review, null) == null);
        assertNotNull(userMessage(client, readme, "답이 사라진 메시지"));
        assertEquals("닿지 않은 메시지", composer.getString("draft_" + review, null));
        open(again, "테스트 목록 검토");
        assertTrue(Host.shows(again, "닿지 않은 메시지"));
    }

    @Test
    public void storedMessageOfAnotherConnectionIsSentOnlyOnceConfirmed() throws Exception {
        MainActivity activity = Host.paired(core);
        CoreClient client = client(activity);
        String thread = threadId(client, "Mina 작업자");
        // Stored by an older version, without the connection it was meant for.
        String stored = new JSONObject().put("id", CoreClient.actionKey()).put("text", "예전에 쓴 메시지")
                .put("binding", new JSONArray()).put("attachments", new JSONArray()).put("started", false).toString();
        activity.getSharedPreferences("composer", Context.MODE_PRIVATE).edit().putString("pending_" + thread, stored).commit();
        open(activity, "Mina 작업자");
        Host.until(activity, 5_000, () -> Host.shows(activity, "저장된 메시지 보내기"));
        assertTrue(Host.shows(activity, "이 메시지를 지금 연결된 PC로 보낼까요?*"));
        Host.tap(activity, "취소");
        Host.run(activity, 1000);
        assertNull(userMessage(client, thread, "예전에 쓴 메시지"));
        // Opened again, it asks again; confirmed, it goes to the connected PC.
        activity.onBackPressed();
        open(activity, "Mina 작업자");
        Host.until(activity, 5_000, () -> Host.tap(activity, "보내기"));
        // Once sent, the pending key is removed, and Core holds the text exactly once.
        Host.until(activity, 20_000, () -> activity.getSharedPreferences("composer", Context.MODE_PRIVATE).getString("pending_" + thread, null) == null);
        assertNotNull(userMessage(client, thread, "예전에 쓴 메시지"));
    }

    @Test
    public void dictatedTextLandsInTheDraftAndIsRefusedOnceTheDraftChanged() throws Exception {
        MainActivity activity = Host.paired(core);
        // Installs the recognizer that the dictation button uses.
        Host.recognizer(activity);
        open(activity, "README 정리");
        Host.type(activity, "초안");
        Host.tap(activity, "음성");
        // The first tap asks for the microphone with VoiceInputController's request code before
        // listening.
        assertEquals(VoiceInputController.PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.grantMicrophone(activity); // the prompt pauses the app; the grant still starts listening
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnRmsChanged(6f);
        Host.run(activity, 100);
        // After ready and a loudness change, a VoiceWaveView is on screen; after the result it is
        // removed again.
        assertNotNull(Host.find(activity.getWindow().getDecorView(), VoiceWaveView.class, null));
        shadowOf(recognizer).triggerOnResults(results("받아쓴 문장"));
        Host.run(activity, 100);
        // Dictated text is added to the typed draft with a single space between them: 초안 + 받아쓴 문장.
        EditText draft = Host.find(activity.getWindow().getDecorView(), EditText.class, "초안 받아쓴 문장");
        assertEquals("초안 받아쓴 문장".length(), draft.getSelectionStart()); // typing goes on after it
        assertNull(Host.find(activity.getWindow().getDecorView(), VoiceWaveView.class, null));

        // A second capture: the draft changes while it listens, so its text does not land.
        Host.tap(activity, "음성");
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(second).triggerOnReadyForSpeech(new Bundle());
        // Typing while the second capture listens changes the draft, so its late result is dropped
        // with the toast below, and the edited draft stays.
        Host.type(activity, "고친 초안");
        shadowOf(second).triggerOnResults(results("늦은 문장"));
        Host.run(activity, 100);
        assertEquals("초안이나 세션이 바뀌어 음성 입력을 중단했습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.shows(activity, "고친 초안"));
    }

    /**
     * Wraps one recognition result in the bundle shape that onResults expects.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    @Test
    public void chunkFromAnotherOffsetIsRefusedAndNothingIsKept() throws Exception {
        byte[] data = bytes(300_000);
        String sha = sha256(data);
        File target = new File(folder, "fetched");
        // The second range comes back one byte early.
        IOException refused = assertThrows(IOException.class, () -> AttachmentTransfer.fetch((offset, length) -> {
            // The first range, at offset 0, is correct; every later range starts one byte before
            // the offset asked for.
            int at = (int) (offset == 0 ? 0 : offset - 1);
            return new AttachmentTransfer.Chunk(at, at + length, data.length, sha, Arrays.copyOfRange(data, at, at + length));
        }, target, data.length, sha, null));
        assertEquals("첨부 다운로드 응답 검증에 실패했습니다.", refused.getMessage());
        // The refusal also removes the partly written target, so no file is kept.
        assertFalse(target.exists());
    }

    @Test
    public void savedCopyWhoseHashDiffersIsRefusedAndRemoved() throws Exception {
        byte[] data = bytes(1000);
        File source = new File(folder, "cache"), target = new File(folder, "copy");
        Files.write(source.toPath(), data);
        AttachmentTransfer.SaveFailure failure = assertThrows(AttachmentTransfer.SaveFailure.class,
                () -> AttachmentTransfer.store(source, data.length, sha256(data), new AttachmentTransfer.Destination() {
                    @Override public OutputStream open() throws Exception { return new FileOutputStream(target); }
                    @Override public InputStream read() throws Exception {
                        byte[] stored = Files.readAllBytes(target.toPath());
                        // Flipping one bit keeps the size at 1000 but changes the digest, so only
                        // the hash check can catch it.
                        stored[500] ^= 1; // the storage changed one bit
                        return new ByteArrayInputStream(stored);
                    }
                    @Override public boolean deleteCreated() { return target.delete(); }
                }));
        assertEquals("저장된 파일 크기 또는 SHA-256 검증에 실패했습니다.", failure.getMessage());
        // removed reports that deleteCreated() succeeded, and the file is indeed gone.
        assertTrue(failure.removed);
        assertFalse(target.exists());
    }
}
