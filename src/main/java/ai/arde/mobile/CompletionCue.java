/*
 * Tracks one thread at a time, and observe returns true only when that thread goes from running to
 * idle with a completed revision it has not seen. A disabled preference, a null thread or a switch
 * to another thread resets or re-seeds the state without reporting.
 */
package ai.arde.mobile;

/** Pure per-thread state machine for the optional one-shot completion notification. */
final class CompletionCue {
    private String thread;
    private String completed = "";
    private boolean active;

    void reset() {
        thread = null;
        completed = "";
        active = false;
    }

    /**
     * Example: on the same thread, a running sighting sets active; then idle, status completed and
     * revision r2 while completed holds r1 returns true and stores r2, and a repeat idle r2
     * returns false.
     */
    boolean observe(String candidateThread, String completedRevision, String semanticStatus,
            String activityState, boolean preferenceEnabled) {
        if (!preferenceEnabled || candidateThread == null) {
            reset();
            return false;
        }
        String revision = completedRevision == null ? "" : completedRevision;
        boolean persistedCompletion = "completed".equals(semanticStatus) && !revision.isEmpty();
        boolean stillRunning = "running".equals(activityState);
        if (!candidateThread.equals(thread)) {
            thread = candidateThread;
            // A first sighting records any existing completion as already seen, so opening a
            // thread that has already finished never fires the cue.
            completed = persistedCompletion ? revision : "";
            active = stillRunning;
            return false;
        }
        if (stillRunning) {
            active = true;
            return false;
        }
        boolean transitioned = active && "idle".equals(activityState)
                && persistedCompletion && !revision.equals(completed);
        active = false;
        if (persistedCompletion) completed = revision;
        return transitioned;
    }
}
