/*
 * Decides whether a session's account and model binding may be changed, and classifies the
 * server's answer to a change request. Bindings are compared as a six-field identity array read
 * from JSON, with a pending binding standing in for the active one when present, and
 * bindingRevision orders versions. receipt and acceptProjection combine these to judge a response
 * and to decide whether an incoming conversation snapshot may replace the current one.
 */
package ai.arde.mobile;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * 세션 계정/모델 변경의 가능 여부와 결과를 판정하는 상태 모델.
 */
final class BindingChange {
    enum Result {
        APPLIED("계정·모델 설정 적용"),
        RESERVED("계정·모델 변경 예약 · 다음 응답부터 적용"),
        UNCHANGED("동일한 계정·모델 설정"),
        UNKNOWN("설정 변경 결과 미확인");

        final String label;

        Result(String label) {
            this.label = label;
        }
    }

    /**
     * Author markers returned by authorSource.
     */
    static final int AUTHOR_OWN = 0;
    static final int AUTHOR_CURRENT = 1;
    static final int AUTHOR_UNRECORDED = 2;

    private BindingChange() {}

    /**
     * 계정·모델 변경을 막는 사유를 반환한다. 막을 사유가 없으면 null.
     * 상태를 확정하지 못한 unknown도 막는다.
     */
    static String blockReason(
        String state, int runningJobs, int pendingApprovals,
        boolean undecidedMessage, boolean previousChangeUndecided, boolean requestInFlight,
        boolean disconnected
    ) {
        // Checks run in priority order and the first match wins; for example, a disconnected
        // client with running jobs sees only the reconnect message.
        if (disconnected) return "다시 연결한 뒤 계정·모델을 바꿀 수 있습니다.";
        if (requestInFlight) return "진행 중인 요청이 끝난 뒤 다시 시도하세요.";
        if (undecidedMessage) return "결과가 확정되지 않은 메시지가 있습니다. 먼저 전송 결과를 확인하세요.";
        if (previousChangeUndecided) return "이전 설정 변경의 결과가 확정되지 않았습니다. 먼저 결과를 확인하세요.";
        if ("running".equals(state)) return "AI가 응답하는 중에는 바꿀 수 없습니다. 응답이 끝나거나 중단된 뒤 다시 시도하세요.";
        if ("unknown".equals(state)) return "세션 상태가 확정되지 않았습니다. '대화 상태 확인' 후 다시 시도하세요.";
        if (runningJobs > 0) {
            return "진행 중인 작업 " + runningJobs + "개가 끝나거나 중단된 뒤 바꿀 수 있습니다.";
        }
        if (pendingApprovals > 0) {
            return "승인 대기 " + pendingApprovals + "건을 먼저 결정하세요.";
        }
        // Any state other than idle blocks here, including null or empty, which is shown as still
        // being checked.
        if (!"idle".equals(state)) {
            return "세션이 대기 상태일 때만 바꿀 수 있습니다. (현재: "
                + (state == null || state.isEmpty() ? "확인 중" : state) + ")";
        }
        return null;
    }

    /** 바인딩 식별값의 완전 일치. */
    static boolean sameBinding(String[] left, String[] right) {
        // Two nulls count as equal; one null never does.
        if (left == null || right == null) return left == right;
        if (left.length != right.length) return false;
        for (int i = 0; i < left.length; i++) {
            if (!Objects.equals(left[i], right[i])) return false;
        }
        return true;
    }

    /** identity뿐 아니라 revision까지 모두 같은지 비교한다. */
    static boolean stillCurrent(
        int pinnedRevision, String[] pinned, int currentRevision, String[] current
    ) {
        return pinnedRevision == currentRevision && sameBinding(pinned, current);
    }

    static String tier(String stored) {
        // Maps the stored default tier to an empty string, the value optString gives for a missing
        // serviceTier, so both compare as the same binding.
        return "default".equals(stored) ? "" : stored;
    }

    static String[] identity(JSONObject value) {
        if (value == null) return null;
        // Field order is fixed because sameBinding compares position by position.
        return new String[]{
            value.optString("accountId"),
            value.optString("modelId"),
            value.optString("effort"),
            value.optString("workspace"),
            value.optString("permissionMode"),
            tier(value.optString("serviceTier"))
        };
    }

    static JSONObject effective(JSONObject conversation) {
        if (conversation == null) return null;
        JSONObject pending = conversation.optJSONObject("pendingBinding");
        // A pending binding takes precedence over the current one.
        return pending != null ? pending : conversation.optJSONObject("binding");
    }

    /** RPC 응답을 낙관 판정하지 않고 기준 revision·응답 JSON과 조합한다. */
    static Result receipt(
        int code, String expectedConversation, int baselineRevision,
        JSONObject baseline, JSONObject response
    ) {
        // A non-200 code, missing baseline, negative baseline revision or response for another
        // conversation leaves the result unknown rather than assumed.
        if (code != 200 || baselineRevision < 0 || baseline == null || response == null
            || !expectedConversation.equals(response.optString("id"))) {
            return Result.UNKNOWN;
        }
        // The response's effective binding must equal the baseline identity, otherwise the result
        // is unknown.
        if (!sameBinding(identity(baseline), identity(effective(response)))) return Result.UNKNOWN;
        int revision = response.optInt("bindingRevision", -1);
        boolean pending = response.optJSONObject("pendingBinding") != null;
        // With baseline revision 3: revision 3 without pending is UNCHANGED, revision 4 is
        // RESERVED with a pending binding and APPLIED without one, and anything else, such as 5,
        // is UNKNOWN.
        if (revision == baselineRevision && !pending) return Result.UNCHANGED;
        if (revision != baselineRevision + 1) return Result.UNKNOWN;
        return pending ? Result.RESERVED : Result.APPLIED;
    }

    /**
     * 더 높은 revision을 받아들인다. 같은 revision이면 바인딩이 같고, 현재 쪽에만
     * 없는 pending을 새로 들이지 않을 때만 받아들인다.
     */
    static boolean acceptProjection(JSONObject current, JSONObject incoming) {
        int currentRevision = current.optInt("bindingRevision", 0);
        int incomingRevision = incoming.optInt("bindingRevision", 0);
        // Missing revisions count as 0; a lower incoming revision is always rejected.
        if (incomingRevision != currentRevision) {
            return incomingRevision > currentRevision;
        }
        // At equal revision, a current rev 2 without pending rejects an incoming rev 2 that has
        // pending, while an incoming snapshot that drops a pending binding is allowed.
        return sameBinding(identity(effective(current)), identity(effective(incoming)))
            && (current.optJSONObject("pendingBinding") != null
            || incoming.optJSONObject("pendingBinding") == null);
    }

    /** 목록에 없는 값은 첫 항목을 선택한다. */
    static int effortIndex(String raw, List<String> available) {
        // Null or unlisted values fall back to index 0.
        int index = raw == null ? -1 : available.indexOf(raw);
        return index >= 0 ? index : 0;
    }

    /** 목록에 없는 권한은 read-only로 낮추고, mid-access는 선택 없음(-1)으로 둔다. */
    static int permissionIndex(String raw, List<String> available) {
        int index = raw == null ? -1 : available.indexOf(raw);
        if (index >= 0) return index;
        if ("mid-access".equals(raw)) return -1;
        // Returns -1 if read-only is also absent from the list.
        return available.indexOf("read-only");
    }

    /** 메시지 작성자 표식: 자신, 현재 세션과 같은 identity, 기록 없음. */
    static int authorSource(boolean own, int identity, int currentIdentity) {
        if (own) return AUTHOR_OWN;
        // A non-positive identity is treated as the current author; otherwise it must equal a
        // non-negative current identity.
        if (identity <= 0) return AUTHOR_CURRENT;
        return currentIdentity >= 0 && currentIdentity == identity
            ? AUTHOR_CURRENT
            : AUTHOR_UNRECORDED;
    }
}
