/*
 * Shows a dialog for reading and changing a server-held policy that picks between the "replace"
 * and "keep" modes, and re-reads it every five seconds while the dialog is open. Reads and saves
 * run on the executor, and their results come back through the main handler into the shared
 * MacPolicyState, which decides whether a server value is newer, stale or conflicting. Before a
 * save is sent, its key, mode and expected revision are committed to SharedPreferences under the
 * scope. A save whose outcome was never confirmed is therefore restored when the dialog reopens
 * and resent with the same key. The busy flag keeps reads and saves from overlapping, and released
 * runs after dismissal once no request is still in flight.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class MacModelPolicyDialog {
    /**
     * Parses a server response and throws unless it has the expected account id and appliesTo
     * value, a valid mode, an integral revision and a boolean defaulted flag.
     */
    static final class Value {
        final String mode; final long revision; final boolean defaulted;
        Value(JSONObject parsed) throws Exception {
            JSONObject policy = parsed.getJSONObject("macModelPolicy");
            Object rev = policy.get("revision"); Object def = policy.get("defaulted");
            mode = policy.getString("mode");
            // The instanceof checks reject a revision sent as a string or a fractional number, and
            // a non-boolean defaulted, instead of coercing them.
            if (!"mac-studio".equals(policy.getString("accountId")) || !"next_preparation".equals(policy.getString("appliesTo")) || !MacPolicyState.validMode(mode) || !((rev instanceof Integer) || (rev instanceof Long)) || !(def instanceof Boolean)) throw new IllegalArgumentException("policy schema");
            revision = ((Number) rev).longValue(); defaulted = (Boolean) def;
            // A defaulted policy must be revision 0, so defaulted=true with revision 3 is
            // rejected, as is any negative revision.
            if (revision < 0 || (defaulted && revision != 0)) throw new IllegalArgumentException("policy schema");
        }
    }

    /**
     * Holds the last observed policy, the user's choice and the pending request, shared between UI
     * callbacks and request completions on the main thread.
     */
    final MacPolicyState state = new MacPolicyState();
    private final Activity activity; private final CoreClient client; private final Executor executor; private final Handler main;
    /**
     * connected is checked before a request starts, again on the worker thread and again when the
     * result arrives. pending keeps at most one unconfirmed save record per scope.
     */
    private final BooleanSupplier connected; private final String scope; private final SharedPreferences pending;
    /**
     * These views are created in show(), so paint, reload and save assume show has already run.
     */
    private AlertDialog dialog; private TextView current, notice; private RadioButton replace, keep; private Button save, refresh;
    /**
     * storageFailed is never reset, so once the pending record can't be read or written, saving
     * stays disabled for this dialog instance.
     */
    private boolean busy, closed, storageFailed; private Runnable released;

    MacModelPolicyDialog(Activity activity, CoreClient client, Executor executor, Handler main,
                         BooleanSupplier connected, String scope) {
        this.activity = activity; this.client = client; this.executor = executor; this.main = main; this.connected = connected; this.scope = scope;
        pending = activity.getSharedPreferences("mac_model_policy_pending", Activity.MODE_PRIVATE);
    }

    void show(Runnable released) {
        this.released = released;
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); int pad = dp(20); content.setPadding(pad, dp(12), pad, dp(12));
        current = label("서버 설정 확인 중", 14); content.addView(current);
        replace = choice("교체해서 사용"); keep = choice("여러 모델 유지"); content.addView(replace);
        content.addView(label("이전 모델을 내려 RAM을 확보합니다.", 12)); content.addView(keep); content.addView(label("여러 모델을 RAM에 함께 유지합니다.", 12));
        TextView scopeText = label("Mac 전체 대화에 적용 · 실행 중인 추론은 중단하지 않고 다음 모델 준비부터 적용합니다.", 12);
        scopeText.setPadding(0, dp(16), 0, 0); content.addView(scopeText);
        notice = label("", 13); notice.setPadding(0, dp(12), 0, dp(8)); content.addView(notice);
        LinearLayout actions = new LinearLayout(activity); save = Ui.textButton(activity, "저장", this::save); refresh = Ui.textButton(activity, "다시 확인", this::reload);
        actions.addView(save); actions.addView(refresh); content.addView(actions);
        // select ignores the click unless the state is fresh and no request is pending; paint then
        // restores the previous check marks.
        replace.setOnClickListener(v -> { state.select("replace"); paint(); });
        keep.setOnClickListener(v -> { state.select("keep"); paint(); });
        try {
            String stored = pending.getString(scope, null);
            if (stored != null) {
                JSONObject record = new JSONObject(stored); String key = record.getString("key"); String mode = record.getString("mode"); Object rev = record.get("expectedRevision");
                // The key must round-trip through UUID in canonical form and the revision must be
                // a non-negative integer. Any malformed record lands in the catch, which blocks
                // saving rather than sending something unknown.
                if (!UUID.fromString(key).toString().equals(key) || !MacPolicyState.validMode(mode) || !((rev instanceof Integer) || (rev instanceof Long)) || ((Number) rev).longValue() < 0) throw new IllegalArgumentException();
                // With pendingKey restored, the choices stay locked and the save button resends
                // this same request instead of starting a new one.
                state.pendingKey = key; state.pendingMode = mode; state.pendingRevision = ((Number) rev).longValue();
                notice.setText("이전 저장 결과 미확인 · 같은 요청으로 결과를 확인하세요.");
            }
        } catch (Exception ignored) { storageFailed = true; notice.setText("요청 기록을 읽지 못했습니다. 저장을 중단했습니다."); }
        ScrollView scroll = Ui.scroll(new ScrollView(activity)); scroll.addView(content);
        dialog = new Ui.DialogBuilder(activity).setTitle("Mac 모델 유지 방식").setView(scroll).setPositiveButton("닫기", null).show();
        // If a request is still in flight, released is deferred to that request's main-thread
        // completion, which sees closed and runs it there.
        dialog.setOnDismissListener(ignored -> { closed = true; main.removeCallbacks(poll); if (!busy) this.released.run(); });
        // poll.run reads immediately and schedules the next read.
        paint(); poll.run();
    }

    /**
     * Reschedules itself every 5000 ms. Because reload returns early while busy, a tick that falls
     * during a save is skipped, not queued.
     */
    private final Runnable poll = new Runnable() { public void run() { if (!closed) { reload(); main.postDelayed(this, 5_000); } } };
    /**
     * Converts dp to pixels; at density 2.0, dp(20) is 40.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    void pause() { main.removeCallbacks(poll); }
    /**
     * Removing callbacks first keeps resume from leaving two polling chains scheduled.
     */
    void resume() { if (!closed) { main.removeCallbacks(poll); poll.run(); } }
    /**
     * closed is set before dismiss, so the dismiss listener and any in-flight completion treat the
     * dialog as finished.
     */
    void destroy() { closed = true; main.removeCallbacks(poll); if (dialog != null) dialog.dismiss(); }

    private TextView label(String text, int size) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(Ui.INK); view.setTypeface(Ui.Fonts.get(400)); return view; }
    private RadioButton choice(String text) { RadioButton button = new RadioButton(activity); button.setText(text); button.setTextColor(Ui.INK); button.setTypeface(Ui.Fonts.get(400)); button.setMinHeight(dp(48)); button.setContentDescription(text); return button; }
    private static String name(String mode) { return "replace".equals(mode) ? "교체해서 사용" : "여러 모델 유지"; }
    private void paint() {
        current.setText(state.mode == null ? "서버 설정 미확인" : (state.fresh ? "현재 서버 설정: " : "마지막 확인: ") + name(state.mode) + (state.defaulted ? " · 기본값 (아직 저장 안 됨)" : " · 서버에 저장됨"));
        replace.setChecked("replace".equals(state.choice)); keep.setChecked("keep".equals(state.choice));
        // The choices need fresh state and no pending request. Save is also enabled for confirming
        // a pending request, even when the state is stale. Refresh ignores storageFailed.
        boolean controls = !busy && !storageFailed && connected.getAsBoolean(); replace.setEnabled(controls && state.fresh && state.pendingKey == null); keep.setEnabled(replace.isEnabled());
        save.setText(state.pendingKey == null ? "저장" : "저장 결과 확인"); save.setEnabled(controls && (state.pendingKey != null || state.canSave())); refresh.setEnabled(!busy && connected.getAsBoolean());
    }
    /**
     * commit() writes synchronously; a failed write throws so the caller never sends a request
     * without a durable record.
     */
    private void persist(String value) { SharedPreferences.Editor editor = pending.edit(); if (value == null) editor.remove(scope); else editor.putString(scope, value); if (!editor.commit()) throw new IllegalStateException("pending persistence"); }
    private void reload() { reload(null); }
    private void reload(String overrideNotice) {
        // When the connection is gone, the state is only marked stale and no request is made.
        if (closed || busy) return; if (!connected.getAsBoolean()) { state.fresh = false; notice.setText("연결이 바뀌었습니다. 다시 열어 확인하세요."); paint(); return; } busy = true; paint();
        executor.execute(() -> {
            Value value = null; Exception error = null; try { if (!connected.getAsBoolean()) throw new IllegalStateException(); value = new Value(MacModelPolicyApi.read(client)); } catch (Exception e) { error = e; }
            Exception failure = error; Value result = value; main.post(() -> {
                busy = false; if (closed) { released.run(); return; } if (!connected.getAsBoolean()) { state.fresh = false; notice.setText("연결이 바뀌었습니다. 다시 열어 확인하세요."); paint(); return; }
                // observe returns true only for a newer revision from elsewhere, and it clears the
                // choice; older revisions are ignored. An overrideNotice replaces whichever notice
                // was set.
                try { if (failure != null) throw failure; if (state.observe(result.mode, result.revision, result.defaulted)) notice.setText("다른 곳에서 설정이 바뀌었습니다. 최신 상태에서 다시 선택하세요."); else if (state.pendingKey == null && !state.supersededReceipt && state.choice != null) notice.setText("선택한 뒤 저장하세요. 모델 준비 상태와는 별개입니다."); if (overrideNotice != null) notice.setText(overrideNotice); } catch (Exception e) { state.fresh = false; notice.setText(errorText(e, false)); } paint();
            });
        });
    }
    private void save() {
        if (closed || busy || storageFailed || !connected.getAsBoolean()) return;
        // begin copies the current choice and the current revision as the expected base. If the
        // record can't be committed, reject clears the pending fields and nothing is sent.
        if (state.pendingKey == null) { if (!state.canSave()) return; state.begin(UUID.randomUUID().toString()); try { persist(new JSONObject().put("key", state.pendingKey).put("mode", state.pendingMode).put("expectedRevision", state.pendingRevision).toString()); } catch (Exception e) { state.reject(); storageFailed = true; notice.setText("요청 기록을 저장하지 못해 전송하지 않았습니다."); paint(); return; } }
        // A request that is already pending is resent with its stored key, mode and base
        // unchanged.
        busy = true; notice.setText("서버 저장 응답 확인 중…"); paint(); final String key = state.pendingKey; final String mode = state.pendingMode; final long base = state.pendingRevision;
        executor.execute(() -> {
            Value value = null; Exception error = null; try { if (!connected.getAsBoolean()) throw new IllegalStateException(); value = new Value(MacModelPolicyApi.save(client, mode, base, key)); } catch (Exception e) { error = e; }
            // A receipt must carry the pending mode and revision base+1 and must not be defaulted;
            // with base 4, only a revision 5 receipt is accepted. The pending record is cleared
            // before state.receipt runs. Failing to clear it sets storageFailed and is treated
            // like any other failure. The choice is emptied before the follow-up reload.
            Exception failure = error; Value result = value; main.post(() -> {
                // A confirmed receipt keeps its notice; other failures re-read the policy unless the server rejected the request outright (other than a conflict).
                boolean reload = false; String reloadNotice = null; try { if (failure != null) throw failure; if (!mode.equals(result.mode) || result.revision != base + 1 || result.defaulted || (result.revision == state.revision && (!result.mode.equals(state.mode) || result.defaulted != state.defaulted))) throw new IllegalArgumentException("receipt mismatch"); try { persist(null); } catch (Exception persistError) { storageFailed = true; throw persistError; } if (!state.receipt(result.mode, result.revision, result.defaulted)) throw new IllegalArgumentException("receipt mismatch"); notice.setText(state.supersededReceipt ? "이전 저장은 처리됐지만 다른 곳에서 설정이 변경됐습니다. 현재 서버 설정을 확인하세요." : "서버에 저장했습니다. 다음 모델 준비부터 적용합니다."); } catch (Exception e) { int status = RequestFailure.authenticatedStatus(e); boolean rejected = MacModelPolicyApi.definiteRejection(e); if (rejected) { try { persist(null); state.reject(); } catch (Exception ignored) { storageFailed = true; } } state.fresh = false; notice.setText(errorText(e, true)); reload = !rejected || status == 409; reloadNotice = state.pendingKey == null ? "다른 곳에서 설정이 바뀌었습니다. 다시 선택한 뒤 저장하세요." : "저장 결과 미확인 · 현재 설정만 조회했습니다. 같은 요청의 저장 결과를 확인하세요."; } finally { busy = false; if (!connected.getAsBoolean()) state.fresh = false; if (closed) released.run(); else paint(); } if (reload && !closed) { state.choice = null; reload(reloadNotice); }
            });
        });
    }
    /**
     * NotSent is checked first. 404, 405 and 501 mean the server lacks this setting, 401 and 403
     * mean an authentication problem, and 409 means a revision conflict. Any other failure gets a
     * save-specific or read-specific message.
     */
    private static String errorText(Exception e, boolean save) { int status = RequestFailure.authenticatedStatus(e); if (e instanceof RequestFailure.NotSent) return "요청을 보내지 않았습니다. 연결 또는 앱 업데이트를 확인하세요."; if (status == 404 || status == 405 || status == 501) return "서버 업데이트 필요 · 이 설정을 저장할 수 없습니다."; if (status == 401 || status == 403) return "연결 인증을 확인하세요. 저장 완료로 표시하지 않습니다."; if (status == 409) return "설정이 바뀌었습니다. 최신 상태를 확인하세요."; return save ? "저장 결과 미확인 · 다시 확인하거나 같은 요청의 결과를 확인하세요." : "서버 설정을 확인하지 못했습니다. 연결 또는 서버 업데이트를 확인하세요."; }
}
