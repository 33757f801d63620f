/*
 * Tracks whether a direct LAN route may be used, as a synchronized state machine keyed by a
 * generation counter. beginProbe hands out the current generation as a ticket, and finishProbe and
 * failed act only while that ticket is still current. networkChanged, failed and close bump the
 * generation, so older tickets go stale. A successful probe keeps the route usable for 30 s, a
 * failed probe allows a retry after 10 s, and a failed request after 5 s.
 */
package ai.arde.mobile;

/** Transport-only direct-route selection state. */
final class DirectRoutePolicy {
  private boolean ready;
  private boolean probing;
  private boolean closed;
  private boolean missed;
  private long generation;
  private long nextProbeAt;

  /** Starts at most one transport probe for the current network generation. */
  synchronized long beginProbe(long nowMillis) {
    // Returns -1 when the policy is closed, a probe is already running, or the backoff has not
    // elapsed.
    if (closed || probing || nowMillis < nextProbeAt) return -1L;
    probing = true;
    return generation;
  }

  synchronized boolean finishProbe(long ticket, boolean success, long nowMillis) {
    if (closed || !probing || ticket != generation) return false;
    probing = false;
    ready = success;
    missed = !success;
    nextProbeAt = nowMillis + (success ? 30000 : 10000);
    return success;
  }

  synchronized boolean probeInProgress() {
    return !closed && probing;
  }

  /** True while a probe runs that has not already missed in this generation. */
  synchronized boolean worthWaiting() {
    return !closed && probing && !missed;
  }

  /** Returns a ready LAN ticket only inside its current network/health generation. */
  synchronized long chooseDirect(long nowMillis) {
    return !closed && ready && nowMillis < nextProbeAt ? generation : -1L;
  }

  synchronized void failed(long ticket, long nowMillis) {
    if (closed || ticket != generation) return;
    // Bumping the generation makes a running probe's ticket stale, so its finishProbe returns
    // false.
    generation++;
    ready = false;
    probing = false;
    missed = true;
    nextProbeAt = nowMillis + 5000L;
  }

  synchronized void networkChanged() {
    if (closed) return;
    generation++;
    ready = false;
    probing = false;
    missed = false;
    // A zero time lets the next beginProbe start at once.
    nextProbeAt = 0L;
  }

  synchronized void close() {
    closed = true;
    ready = false;
    probing = false;
    generation++;
  }
}
