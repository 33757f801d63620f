/*
 * Holds a pending confirmation's thread, key, scope and ticket; allows passes only while active,
 * with under three unsent messages, a null or empty send key, thread and key matching per
 * MessageOutbox.same, an equal ticket and a scope matching per MessageScope.matches.
 */
package ai.arde.mobile;

final class LegacyScopeConfirmation {
    private final String thread;
    private final String key;
    private final String scope;
    private final long ticket;

    LegacyScopeConfirmation(String thread, String key, String scope, long ticket) {
        this.thread = thread;
        this.key = key;
        this.scope = scope;
        this.ticket = ticket;
    }

    static boolean eligible(int unsentCount, String activeSendKey) {
        return unsentCount < 3 && (activeSendKey == null || activeSendKey.isEmpty());
    }

    boolean allows(
            boolean active,
            String currentThread,
            String currentKey,
            int unsentCount,
            String activeSendKey,
            String currentScope,
            long currentTicket) {
        return active
                && eligible(unsentCount, activeSendKey)
                && MessageOutbox.same(thread, key, currentThread, currentKey)
                && ticket == currentTicket
                && MessageScope.matches(scope, currentScope);
    }

    String scope() {
        return scope;
    }
}
