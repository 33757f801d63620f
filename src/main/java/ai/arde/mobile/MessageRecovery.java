/*
 * Helps settle an outgoing message after an uncertain send. closedFailure recognizes the two error
 * outcomes that end a send for good. find looks in a thread snapshot for the server's copy of a
 * local message.
 */
package ai.arde.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageRecovery {
    private MessageRecovery() {}

    /** 404 and 410 are explicitly closed outcomes, not interchangeable failures. */
    static boolean closedFailure(int status, String code) {
        // Status and code must both match, so a 404 with any other code is not closed.
        return status == 404 && "not_found".equals(code) ||
                status == 410 && "thread_archived".equals(code);
    }

    static boolean accepted(JSONObject snapshot, String threadId, String localId) {
        return find(snapshot, threadId, localId) != null;
    }

    /**
     * Finds the host's user message in the snapshot whose causation id matches
     * the local message id.
     */
    static JSONObject find(JSONObject snapshot, String threadId, String localId) {
        JSONObject thread = snapshot == null ? null : snapshot.optJSONObject("thread");
        // The snapshot must be for the requested thread, and threadId must be non-null. The first
        // message that passes MessageOutbox.matchesMessage is returned.
        if (thread == null || !threadId.equals(thread.optString("id")) ||
                localId == null || localId.isEmpty()) {
            return null;
        }
        JSONArray messages = snapshot.optJSONArray("messages");
        if (messages == null) return null;
        for (int index = 0; index < messages.length(); index += 1) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && MessageOutbox.matchesMessage(
                    threadId, localId, message.optString("threadId"), message.optString("causationId"),
                    message.optString("id"), message.optString("role"))) return message;
        }
        return null;
    }
}
