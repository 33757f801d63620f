/*
 * Puts a wall-clock limit on an HttpURLConnection by scheduling one task on a shared single daemon
 * timer thread, which disconnects the connection when time runs out. Callers poll check(), or pass
 * a caught exception through failure(), so that an I/O error caused by the forced disconnect is
 * reported as RequestFailure.Deadline. The finished flag makes expiry and close() exclusive:
 * whichever sets it first wins.
 */
package ai.arde.mobile;

import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class SocketDeadline implements AutoCloseable {
    private static final ScheduledThreadPoolExecutor TIMER = timer();

    private static ScheduledThreadPoolExecutor timer() {
        final var executor = new ScheduledThreadPoolExecutor(1, task -> {
            final var thread = new Thread(task, "arde-request-deadline");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled deadlines leave the queue at once instead of waiting there until their delay
        // ends.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private final AtomicBoolean finished = new AtomicBoolean();
    private final ScheduledFuture<?> task;
    private volatile boolean expired;

    SocketDeadline(final HttpURLConnection connection, final long timeoutMs) {
        task = TIMER.schedule(() -> {
            if (!finished.compareAndSet(false, true)) return;
            expired = true;
            connection.disconnect();
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    void check() throws RequestFailure.Deadline {
        if (expired) throw new RequestFailure.Deadline();
    }

    Exception failure(final Exception error) {
        return expired ? new RequestFailure.Deadline() : error;
    }

    @Override public void close() {
        finished.compareAndSet(false, true);
        task.cancel(false);
    }
}
