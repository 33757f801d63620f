/*
 * Polls the token-usage endpoints for whichever screen is showing: surface 1 loads the report,
 * surface 2 the daily list, and 0 means nothing is shown. refresh runs one read at a time on a
 * single background thread and posts complete back to the main looper. complete applies the
 * result, schedules the next tick and runs changed. A connection ticket makes sure results from an
 * earlier connection are dropped.
 */
package ai.arde.mobile;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TokenUsageFeed {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::refresh;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final MobileConnection connection;
    private final Reader reader;
    private final DayReader dayReader;
    private final Runnable changed;
    private CoreClient.ReadScope pending;
    /**
     * ticket is the connection ticket the cached data belongs to; nextRead is the uptime at which
     * tick should next run.
     */
    private long ticket = Long.MIN_VALUE, nextRead;
    private int surface, misses;
    TokenUsage report;
    UsageDays days; boolean missing, failed, dayMissing, dayFailed;

    interface Reader {
        TokenUsage load(CoreClient.ReadScope scope, String path) throws Exception;
    }
    interface DayReader {
        UsageDays load(CoreClient.ReadScope scope, String path) throws Exception;
    }

    TokenUsageFeed(
            final MobileConnection connection, final Runnable changed,
            final Reader reader, final DayReader dayReader) {
        this.connection = connection;
        this.changed = changed;
        this.reader = reader;
        this.dayReader = dayReader;
    }

    boolean resetIfNeeded(final boolean authenticatedMutation) {
        // Nothing is cleared while the same connection is live and no authenticated change
        // happened; otherwise cached data and error flags are dropped.
        if (ticket == connection.ticket() && !authenticatedMutation
                && connection.client() != null) return false;
        stop();
        ticket = connection.ticket();
        report = null; days = null; missing = dayMissing = false;
        failed = dayFailed = false; misses = 0;
        return true;
    }

    void show(final int next) {
        if (next == surface) return;
        stop();
        if (next == 0) return;
        // Reopening a screen that already has data hides an old failure until the next result
        // arrives.
        if (next == 1 && report != null) failed = false;
        if (next == 2 && days != null) dayFailed = false;
        surface = next; misses = 0; refresh();
    }

    void stop() {
        surface = 0; main.removeCallbacks(tick);
        if (pending != null) { pending.close(); pending = null; }
    }

    void destroy() {
        stop(); io.shutdownNow(); days = null; report = null;
    }

    boolean loading() { return pending != null; }

    void refresh() {
        final var daily = surface == 2;
        // Returns early when nothing is shown, when the report endpoint is known to be absent, or
        // when a read is already running.
        if (surface == 0 || !daily && missing || pending != null) return;
        final var current = connection.client();
        if (current == null || ticket != connection.ticket()) return;
        main.removeCallbacks(tick);
        // Polls once a minute by default; complete may shorten the wait after a miss.
        nextRead = SystemClock.uptimeMillis() + 60_000;
        // pending identifies this read, so complete can discard the result of a read that stop
        // cancelled.
        final var scope = pending = current.readScope();
        io.execute(() -> {
            try (scope) {
                if (daily) {
                    final var response = dayReader.load(scope, "/v1/token-usage/days");
                    main.post(() -> complete(scope, null, response, false));
                } else {
                    final var response = reader.load(scope, "/v1/token-usage");
                    main.post(() -> complete(scope, response, null, false));
                }
            } catch (final Exception error) {
                // A 404 marks the endpoint as absent instead of counting it as a passing failure.
                final var absent = RequestFailure.authenticatedStatus(error) == 404;
                main.post(() -> complete(scope, null, null, absent));
            }
        });
    }

    private void complete(
            final CoreClient.ReadScope scope, final TokenUsage loaded,
            final UsageDays daily, final boolean absent) {
        if (scope != pending) return;
        pending = null;
        if (ticket != connection.ticket()) return;
        // misses counts consecutive reads with no data. The first miss retries after 2 s and the
        // second after 10 s; from the third on, the one-minute wait stands. A failure is flagged
        // only from the second miss.
        misses = loaded == null && daily == null ? misses + 1 : 0;
        if (misses > 0 && misses < 3) nextRead =
                SystemClock.uptimeMillis() + (misses == 1 ? 2_000 : 10_000);
        if (surface == 2) {
            dayMissing = absent;
            dayFailed = absent || misses > 1;
            if (daily != null) days = daily;
        } else {
            missing = absent;
            failed = !absent && misses > 1;
            if (loaded != null || absent) report = loaded;
        }
        // An absent report endpoint stops polling, while the daily list keeps polling even when
        // absent.
        if (!absent || surface == 2) main.postAtTime(tick, nextRead);
        changed.run();
    }
}
