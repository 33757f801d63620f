/*
 * Lets only one refresh run at a time. begin returns 0 while one is active and records whether a
 * forced one was asked for, and finish reports that flag. invalidate makes every issued id stale.
 */
package ai.arde.mobile;

final class RefreshGate {
    private long active;
    private long sequence;
    private boolean forcePending;

    long begin(boolean forced) {
        if (active != 0) {
            forcePending |= forced;
            return 0;
        }
        active = ++sequence;
        return active;
    }

    boolean current(long id) { return id != 0 && id == active; }

    boolean finish(long id) {
        if (!current(id)) return false;
        active = 0;
        final boolean pending = forcePending;
        forcePending = false;
        return pending;
    }

    void invalidate() {
        active = 0;
        forcePending = false;
        sequence++;
    }
}
