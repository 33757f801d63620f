/*
 * Keeps the in-memory set of outgoing messages currently being sent, keyed by thread and local id.
 * It also holds the static rules that match a local message to the server's record of it. start
 * and finish bracket a send, and invalidate forgets all sends at once. state prefers the in-flight
 * mark over the stored status.
 */
package ai.arde.mobile;

import java.util.HashSet;
import java.util.Set;

/** Tracks in-flight outbound messages and their recovery state. */
final class MessageOutbox {
    private final Set<String> active = new HashSet<>();

    private static String identity(String threadId, String localId) { return threadId + "/" + localId; }
    void start(String threadId, String localId) { active.add(identity(threadId, localId)); }
    void invalidate() { active.clear(); }
    void finish(String threadId, String localId) { active.remove(identity(threadId, localId)); }
    boolean sending(String threadId, String localId) { return active.contains(identity(threadId, localId)); }

    State state(String threadId, String localId, String status) {
        if (sending(threadId, localId)) return State.SENDING;
        if ("queued".equals(status)) return State.QUEUED;
        return "failed".equals(status) ? State.FAILED : State.UNKNOWN;
    }

    static boolean same(String expectedThread, String expectedId, String actualThread, String actualId) {
        // Requires a non-empty expected id, so two missing ids never count as a match.
        return expectedThread != null && expectedId != null && !expectedId.isEmpty() &&
                expectedThread.equals(actualThread) && expectedId.equals(actualId);
    }

    static boolean matchesMessage(String localThreadId, String localMessageId,
            String authoritativeThreadId, String authoritativeCausationId,
            String authoritativeMessageId, String authoritativeRole) {
        // The server's causation id must equal the local id, and a match also needs a server
        // message id and the "user" role.
        return same(localThreadId, localMessageId, authoritativeThreadId, authoritativeCausationId) &&
                authoritativeMessageId != null && !authoritativeMessageId.isEmpty() &&
                "user".equals(authoritativeRole);
    }

    static boolean receipt(int status, String localThreadId, String localMessageId,
            String authoritativeThreadId, String authoritativeCausationId,
            String authoritativeMessageId, String authoritativeRole, String lifecycle) {
        // Only a 202 with lifecycle "queued" counts as a receipt.
        return status == 202 && "queued".equals(lifecycle) &&
                matchesMessage(localThreadId, localMessageId, authoritativeThreadId,
                        authoritativeCausationId, authoritativeMessageId, authoritativeRole);
    }

    static boolean canRestore(String remoteStatus, boolean sending, String serverId, int imageCount) {
        // Only failed or queued messages that are not sending, have no server id and carry no
        // images can be restored.
        return ("failed".equals(remoteStatus) || "queued".equals(remoteStatus)) && !sending &&
                (serverId == null || serverId.isEmpty()) && imageCount == 0;
    }

    static boolean definitive(int status) { return UiPolicy.definitiveFailure(status); }
    static boolean neverPosted(int status, Object started) {
        // Only an explicit Boolean.FALSE counts; null or any other object gives false.
        return status >= 4 && Boolean.FALSE.equals(started);
    }

    enum State { QUEUED, SENDING, UNKNOWN, FAILED }
}
