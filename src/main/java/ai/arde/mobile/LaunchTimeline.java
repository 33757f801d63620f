/*
 * Timing math for the launch animation: sheet slows elapsed time by 2.3, capped at 1100; progress
 * is a clamped 0..1 ramp; light ramps up then down.
 */
package ai.arde.mobile;

final class LaunchTimeline {
    static final long TOTAL_MS = 3000, SHEET_MS = 1100;

    static long sheet(long elapsed) { return Math.min(SHEET_MS, Math.round(elapsed / 2.3)); }
    static float progress(long elapsed, long start, long duration) {
        return Math.max(0f, Math.min(1f, (float) (elapsed - start) / duration));
    }

    static float light(long elapsed, long start, long peak, long end) {
        return progress(elapsed, start, peak - start) * (1f - progress(elapsed, peak, end - peak));
    }
}
