/*
 * Runs one speech-to-text capture at a time for a Host that owns the draft text. It merges the
 * transcript into the draft only if the conversation, the draft and the selection still match a
 * snapshot taken at start. start() takes the snapshot into pending, asks for the microphone
 * permission if needed, and otherwise calls begin(); onRequestPermissionsResult resumes the same
 * path after the prompt. Every way out (result, error, timeout, pause, draft change or destroy)
 * goes through release(), which bumps generation so that late callbacks from an old recognizer are
 * ignored. The timeout runs on the main looper, so calls and callbacks are expected there too.
 */
package ai.arde.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

final class VoiceInputController {
    static final int REQUEST_CODE = 7433;
    static final int PERMISSION_CODE = 7434;
    /**
     * Saved-state key that is true when a capture or permission prompt was in flight, which lets a
     * recreated controller tell the user the capture ended.
     */
    private static final String KEY_ACTIVE = "voice.inlineInterrupted";

    interface Host {
        String threadId();
        String draft();
        int selectionVersion();
        void setDraft(String draft);
        void notice(String text);
        default void onVoiceState(boolean listening) { }
        default void onVoiceLevel(float level) { }
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Acts only while a capture is pending; each stage re-arms it with its own delay, so a
     * recognizer that never calls back still ends in fail().
     */
    private final Runnable timeout = () -> { if (this.pending != null) fail("음성 인식이 응답하지 않습니다. 키보드로 입력하거나 다시 시도해 주세요."); };
    private SpeechRecognizer recognizer;
    private VoiceDraft pending;
    /**
     * Incremented by begin() and release(); each listener keeps the value it started with and
     * ignores callbacks once the two differ.
     */
    private int generation;
    /**
     * stopping records that stopListening() was sent, so a later onReadyForSpeech does not show
     * the listening state again and stop() is not repeated.
     */
    private boolean active, permissionPending, destroyed, stopping;
    private boolean restoredNotice;

    VoiceInputController(Activity activity, Host host, Bundle state) {
        this.activity = activity;
        this.host = host;
        // A bundle holding either this key as true or a "voice.thread" key produces the
        // interrupted notice.
        restoredNotice = state != null
                && (state.getBoolean(KEY_ACTIVE) || state.containsKey("voice.thread"));
        // Posted rather than called directly, so the host gets the notice after construction
        // finishes; it is skipped if destroy() ran in between.
        if (restoredNotice) main.post(() -> {
            if (!destroyed) host.notice("음성 입력이 중단되었습니다. 초안은 유지됩니다. 다시 눌러 시작해 주세요.");
        });
    }

    void saveState(Bundle state) { state.putBoolean(KEY_ACTIVE, pending != null || permissionPending); }
    boolean isActive() { return active; }
    boolean isPending() { return pending != null; }

    void start() {
        if (destroyed) return;
        if (pending != null) {
            host.notice("음성 인식을 처리하고 있습니다. 잠시 기다려 주세요.");
            return;
        }
        String thread = host.threadId();
        if (thread == null || thread.isEmpty()) {
            host.notice("대화를 선택한 뒤 음성을 입력해 주세요.");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            host.notice("음성 인식 서비스가 없습니다. 키보드의 마이크나 직접 입력을 이용해 주세요.");
            return;
        }
        // The snapshot is taken before the permission check so that a grant arriving later can be
        // compared with the draft and selection as they were when start was pressed.
        pending = new VoiceDraft(thread, host.draft(), host.selectionVersion());
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            try {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_CODE);
            } catch (RuntimeException unavailable) {
                fail("마이크 권한을 요청할 수 없습니다. 키보드로 입력해 주세요.");
            }
            return;
        }
        begin();
    }

    /**
     * True only while a snapshot exists, VoiceDraft reports no change, and the host's thread,
     * draft text and selection version all equal the snapshot; any difference means the transcript
     * could land in the wrong place.
     */
    private boolean originMatches() {
        return pending != null && !pending.changed()
                && pending.threadId().equals(host.threadId())
                && pending.original().equals(host.draft())
                && pending.selectionVersion() == host.selectionVersion();
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != PERMISSION_CODE) return false;
        // A result that arrives with no prompt outstanding, for example after cancel(), is still
        // claimed as handled but changes nothing.
        if (destroyed || !permissionPending) return true;
        permissionPending = false;
        boolean granted = false;
        // Granted only if some RECORD_AUDIO entry is granted; null or mismatched arrays leave
        // granted false and lead to fail().
        for (int index = 0; permissions != null && results != null
                && index < permissions.length && index < results.length; index++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[index])
                    && results[index] == PackageManager.PERMISSION_GRANTED) granted = true;
        }
        if (!granted) {
            fail("마이크 권한이 없어 음성을 입력하지 않았습니다. 키보드로 입력해 주세요.");
        } else if (!originMatches()) {
            fail("초안이나 세션이 바뀌었습니다. 음성 입력을 다시 시작해 주세요.");
        } else {
            begin();
        }
        return true;
    }

    private void begin() {
        // Checked again because begin() may run after a permission prompt during which the draft
        // or thread changed.
        if (!originMatches() || destroyed) {
            cancel();
            return;
        }
        // token identifies this attempt; release() or a later begin() makes it stale.
        final int token = ++generation;
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new RecognitionListener() {
                private boolean current() {
                    return !destroyed && token == generation && pending != null;
                }
                @Override public void onReadyForSpeech(Bundle params) {
                    if (!current() || stopping) return;
                    if (!originMatches()) { cancel(); return; }
                    active = true;
                    host.onVoiceState(true);
                    host.onVoiceLevel(0f);
                    // Once the service is ready it gets 60 seconds of listening, replacing the
                    // 15-second start-up limit.
                    armTimeout(60_000L);
                }
                @Override public void onBeginningOfSpeech() { }
                @Override public void onRmsChanged(float rmsdB) {
                    if (!current() || !active) return;
                    // Maps decibels to 0..1 as (rmsdB + 2) / 12, clamped: -2 gives 0, 4 gives 0.5,
                    // and 10 or more gives 1; NaN and infinities give 0.
                    host.onVoiceLevel(Float.isNaN(rmsdB) || Float.isInfinite(rmsdB)
                            ? 0f : Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
                }
                @Override public void onBufferReceived(byte[] buffer) { }
                @Override public void onEndOfSpeech() {
                    if (!current()) return;
                    // Hides the listening state but keeps pending, and allows 12 seconds for
                    // results to arrive.
                    quiet();
                    armTimeout(12_000L);
                }
                @Override public void onError(int error) {
                    if (!current()) return;
                    fail(errorText(error));
                }
                @Override public void onResults(Bundle results) {
                    if (!current()) return;
                    // Kept before release(), which sets pending to null.
                    VoiceDraft origin = pending;
                    ArrayList<String> values = null;
                    try { values = results == null ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); }
                    catch (RuntimeException invalidBundle) { values = null; }
                    // Released before merging, so the recognizer is torn down and generation
                    // advanced whether or not a usable transcript arrived.
                    release();
                    String transcript = null;
                    // The first non-blank entry wins; with EXTRA_MAX_RESULTS set to 1 there is
                    // normally only one.
                    if (values != null) for (Object value : values) {
                        if (value instanceof String && !((String) value).trim().isEmpty()) {
                            transcript = (String) value;
                            break;
                        }
                    }
                    if (transcript == null) {
                        host.notice("인식된 말이 없습니다. 다시 말하거나 키보드로 입력해 주세요.");
                        return;
                    }
                    // accept checks the snapshot against the current host state and returns null
                    // when the merge is refused.
                    String merged = origin.accept(host.threadId(), host.draft(),
                            host.selectionVersion(), transcript);
                    if (merged == null) {
                        host.notice("초안이나 세션이 바뀌어 음성 결과를 넣지 않았습니다.");
                    } else {
                        host.setDraft(merged);
                    }
                }
                @Override public void onPartialResults(Bundle partialResults) { }
                @Override public void onEvent(int eventType, Bundle params) { }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            recognizer.startListening(intent);
            // Start-up limit: if onReadyForSpeech does not arrive within 15 seconds, the timeout
            // fails the capture.
            armTimeout(15_000L);
        } catch (RuntimeException startFailure) {
            fail("음성 인식을 시작하지 못했습니다. 키보드로 입력해 주세요.");
        }
    }

    private void armTimeout(long milliseconds) {
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, milliseconds);
    }

    void stop() {
        // During a permission prompt there is no recognizer yet, so stopping means abandoning the
        // capture.
        if (permissionPending) { cancel(); return; }
        if (recognizer == null || pending == null || stopping) return;
        stopping = true;
        quiet();
        try {
            // Asks for final results instead of dropping the audio; onResults, onError or the
            // 12-second timeout then finishes the capture.
            recognizer.stopListening();
            armTimeout(12_000L);
        } catch (RuntimeException failure) {
            fail("음성 인식을 마치지 못했습니다. 다시 시도해 주세요.");
        }
    }

    void cancel() { release(); }
    /**
     * Notifies only when a capture was actually pending. The permission prompt itself pauses the
     * activity, so a capture waiting for its answer is kept for onRequestPermissionsResult.
     */
    void onPause() {
        if (pending != null && !permissionPending) {
            release();
            host.notice("음성 입력을 중단했습니다. 초안은 유지됩니다.");
        }
    }
    void destroy() {
        destroyed = true;
        release();
    }

    void onDraftChanged(String previous, String current) {
        if (pending == null) return;
        // observeDraft lets the snapshot record the edit; if the snapshot then no longer matches,
        // the capture is dropped with a notice.
        pending.observeDraft(previous, current);
        if (!originMatches()) {
            release();
            host.notice("초안이나 세션이 바뀌어 음성 입력을 중단했습니다.");
        }
    }

    /**
     * Claims results for REQUEST_CODE without acting on them.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE;
    }

    private void quiet() {
        active = false;
        host.onVoiceLevel(0f);
        host.onVoiceState(false);
    }

    /**
     * Resets all per-capture state before touching the old recognizer, so callbacks it fires
     * during cancel or destroy find current() false. Exceptions from cancel and destroy are
     * swallowed so that cleanup always completes.
     */
    private void release() {
        generation++;
        main.removeCallbacks(timeout);
        SpeechRecognizer stale = recognizer;
        recognizer = null;
        pending = null;
        permissionPending = false;
        stopping = false;
        quiet();
        if (stale != null) {
            try { stale.cancel(); } catch (RuntimeException ignored) { }
            try { stale.destroy(); } catch (RuntimeException ignored) { }
        }
    }

    /**
     * After destroy() the state is still cleared but no notice is shown.
     */
    private void fail(String message) {
        release();
        if (!destroyed) host.notice(message);
    }

    /**
     * Both network errors share one message, and speech timeout and no-match share the text that
     * onResults uses for an empty result; every other code gets a generic message.
     */
    private static String errorText(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
                return "음성 인식 연결을 확인해 주세요. 초안은 유지됩니다.";
            case SpeechRecognizer.ERROR_AUDIO:
                return "마이크를 사용할 수 없습니다. 다른 앱의 사용 여부를 확인하거나 키보드로 입력해 주세요.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "인식된 말이 없습니다. 다시 말하거나 키보드로 입력해 주세요.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "음성 인식 서비스가 사용 중입니다. 잠시 뒤 다시 시도해 주세요.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "마이크 권한을 확인한 뒤 다시 시도해 주세요. 키보드 입력도 가능합니다.";
            default:
                return "음성 인식에 실패했습니다. 초안은 유지됩니다. 다시 시도하거나 키보드로 입력해 주세요.";
        }
    }
}
