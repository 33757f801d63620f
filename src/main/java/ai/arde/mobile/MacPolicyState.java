/*
 * Tracks the last observed server policy, the user's choice and at most one unconfirmed save. A
 * revision of -1 means nothing has been observed yet, revisions only move forward, and a pending
 * key locks the choice until a receipt or rejection clears it.
 */
package ai.arde.mobile;

import java.util.UUID;

final class MacPolicyState {
    String mode; long revision = -1; boolean defaulted; boolean fresh;
    String choice, pendingKey, pendingMode; long pendingRevision; boolean supersededReceipt;
    static boolean validMode(String value) { return "replace".equals(value) || "keep".equals(value); }
    /**
     * Returns true only for a newer revision after an earlier observation; with 3 known and 5
     * seen, the choice is cleared. An equal revision with different content throws.
     */
    boolean observe(String nextMode, long nextRevision, boolean nextDefaulted) {
        if (!validMode(nextMode) || nextRevision < 0 || (nextDefaulted && nextRevision != 0)) throw new IllegalArgumentException("policy schema");
        if (nextRevision < revision) return false;
        if (nextRevision == revision && (!nextMode.equals(mode) || defaulted != nextDefaulted)) throw new IllegalArgumentException("policy revision conflict");
        boolean remoteChange = revision >= 0 && nextRevision > revision; boolean initial = revision < 0; mode = nextMode; revision = nextRevision; defaulted = nextDefaulted; fresh = true;
        // The first observation preselects the server mode unless a restored request is pending.
        if (remoteChange) choice = null; else if (initial && pendingKey == null) choice = mode; return remoteChange;
    }
    void select(String value) { if (fresh && pendingKey == null && validMode(value)) choice = value; }
    boolean canSave() { return fresh && validMode(choice) && pendingKey == null; }
    void begin(String key) { if (!canSave() || !UUID.fromString(key).toString().equals(key)) throw new IllegalStateException(); pendingKey = key; pendingMode = choice; pendingRevision = revision; }
    boolean receipt(String receiptMode, long receiptRevision, boolean receiptDefaulted) {
        if (pendingKey == null || !receiptMode.equals(pendingMode) || receiptRevision != pendingRevision + 1 || receiptDefaulted) return false;
        // If the state is already at revision 4 when a receipt for revision 3 (base 2) arrives,
        // observe ignores it and the choice is cleared.
        supersededReceipt = receiptRevision < revision; observe(receiptMode, receiptRevision, receiptDefaulted); pendingKey = null; pendingMode = null; choice = supersededReceipt ? null : mode; return true;
    }
    /**
     * Marks the state stale, so a fresh read is needed before choosing again.
     */
    void reject() { pendingKey = null; pendingMode = null; choice = null; fresh = false; }
}
