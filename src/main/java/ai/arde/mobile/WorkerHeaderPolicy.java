/*
 * Stateless predicates over session ids, status strings and counters that decide how a worker
 * header is shown and whether a selection is unchanged.
 */
package ai.arde.mobile;

final class WorkerHeaderPolicy {
    private WorkerHeaderPolicy() { }

    /**
     * True only when the selected id is a real id (not null, empty or the text "null"), it has a
     * real parent that differs from itself, and it equals parentId.
     */
    static boolean directChild(String selectedId, String selectedParentId, String parentId) {
        return selectedId != null && !selectedId.isEmpty() && !"null".equals(selectedId)
                && selectedParentId != null && !selectedParentId.isEmpty() && !"null".equals(selectedParentId)
                && !selectedId.equals(selectedParentId)
                && selectedId.equals(parentId);
    }

    static boolean active(String sessionStatus, int activeJobs) {
        return "running".equals(sessionStatus) || "queued".equals(sessionStatus)
                || "cancel_requested".equals(sessionStatus) || activeJobs > 0;
    }

    /**
     * Because && binds tighter than ||, this reads as approvals > 0, or a status outside the
     * listed idle, finished and active ones; a null status, or one such as "failed", counts as
     * needing attention.
     */
    static boolean attention(String sessionStatus, int pendingApprovals) {
        return pendingApprovals > 0 || !"idle".equals(sessionStatus)
                && !"completed".equals(sessionStatus) && !"cancelled".equals(sessionStatus)
                && !"archived".equals(sessionStatus) && !"running".equals(sessionStatus)
                && !"queued".equals(sessionStatus) && !"cancel_requested".equals(sessionStatus);
    }

    /**
     * Needs a non-null origin thread, so a missing origin never matches.
     */
    static boolean sameSelection(String originThreadId, int originVersion,
            String currentThreadId, int currentVersion) {
        return originThreadId != null && originThreadId.equals(currentThreadId)
                && originVersion == currentVersion;
    }
}
