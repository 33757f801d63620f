/*
 * Supplies a current time that follows the wall clock until a clock-skew rejection from the server
 * teaches it a server time. From then on it advances that server time with the elapsed clock.
 * localExpiry turns a server-signed expiry into a wall-clock deadline by carrying over the
 * remaining time.
 */
package ai.arde.mobile;

import java.util.function.LongSupplier;

/** Converts signed approval deadlines into local deadlines with a server anchor. */
final class ConnectClock {
    private final LongSupplier wall;
    private final LongSupplier elapsed;
    private boolean learned;
    private long serverAnchor;
    private long elapsedAnchor;

    ConnectClock(LongSupplier wall, LongSupplier elapsed) {
        this.wall = wall;
        this.elapsed = elapsed;
    }

    synchronized long now() {
        // max(0, ...) keeps the learned time from going back if an elapsed reading is ever below
        // the anchor.
        return learned ? serverAnchor + Math.max(0, elapsed.getAsLong() - elapsedAnchor) : wall.getAsLong();
    }

    synchronized boolean learnRejected(int status, String code, long serverNow, long rttMs) {
        if (status != 422 || !"clock_skew".equals(code)
                || serverNow < 1_577_836_800_000L || serverNow > 4_102_444_800_000L
                || rttMs < 0 || rttMs > 36_000) return false;
        // Adds half the round trip, capped at 5 s, to estimate the time since the server stamped
        // serverNow; e.g. an 800 ms round trip adds 400 ms.
        serverAnchor = serverNow + Math.min(rttMs / 2, 5_000);
        elapsedAnchor = elapsed.getAsLong();
        learned = true;
        return true;
    }

    synchronized long localExpiry(long signedExpiry) {
        if (!learned) return signedExpiry;
        // e.g. a signed expiry 300 000 ms after the learned server time becomes wall now plus 300
        // 000; a remaining time below zero or above 660 000 ms is rejected.
        long remaining = signedExpiry - now();
        if (remaining < 0 || remaining > 660_000) throw new IllegalArgumentException("Invalid approval expiry");
        return wall.getAsLong() + remaining;
    }
}
