/*
 * Static checks that bound how long after an anchor a response may still be reconciled and how far
 * ahead a pending approval expiry may lie.
 */
package ai.arde.mobile;

/** Bounds for reconciling responses and accepting pending approval deadlines. */
final class ConnectDeadlinePolicy {
    static final long RECONCILE_MS = 600_000L;

    static boolean mayReconcile(long nowElapsed, long anchorElapsed) {
        // An anchor of zero or less means none was set, so reconciling is refused.
        return anchorElapsed > 0 && nowElapsed <= anchorElapsed + RECONCILE_MS;
    }

    // A small extra bound tolerates independent Android and host wall clocks.
    private static final long HOST_CLOCK_TOLERANCE_MS = 60_000L;

    static boolean validPendingExpiry(long nowMs, long approvalExpiryMs) {
        // Accepts expiries strictly after now and at most 660 000 ms ahead.
        return approvalExpiryMs > nowMs
                && approvalExpiryMs <= nowMs + RECONCILE_MS + HOST_CLOCK_TOLERANCE_MS;
    }
}
