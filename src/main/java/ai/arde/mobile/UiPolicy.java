/*
 * Static predicates that decide what the UI may offer or accept: whether an HTTP status proves a
 * command was rejected for good, whether a catalog model or account can be chosen for a binding,
 * whether a job can still be cancelled, and whether a snapshot response may be applied. The
 * status strings are the host's vocabulary; any value not named here, including "" from
 * optString, gives false. Nothing here throws.
 */
package ai.arde.mobile;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure UI gating rules. */
final class UiPolicy {
    private UiPolicy() {}

    /**
     * True only for a 4xx other than 408 (timeout) and 429 (rate limit): those two, 0 (no
     * response), 2xx and every 5xx may hide a processed or retryable request.
     */
    static boolean definitiveFailure(int status) {
        return status >= 400 && status < 500 && status != 408 && status != 429;
    }

    static boolean selectableModel(String status) {
        return "available".equals(status);
    }

    /** A stale account is never selectable, whatever its state. */
    static boolean selectableAccount(String state, boolean stale) {
        return "ready".equals(state) && !stale;
    }

    /** cancel_requested and unknown are not cancellable; callers test them separately. */
    static boolean canCancel(String jobStatus) {
        return "queued".equals(jobStatus) || "running".equals(jobStatus);
    }

    /**
     * True when the response belongs to the newest request, parses as a JSON object and names
     * expectedId: thread.id for a {"thread": …} snapshot, else the top-level id. A missing or
     * empty id never matches; malformed JSON gives false.
     */
    static boolean applySnapshot(int sequence, int currentSequence, String json, String expectedId) {
        if (sequence != currentSequence || json == null) return false;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject thread = root.optJSONObject("thread");
            String id = (thread != null ? thread : root).optString("id");
            return !id.isEmpty() && id.equals(expectedId);
        } catch (JSONException malformed) {
            return false;
        }
    }
}
