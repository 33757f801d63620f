/*
 * Keeps a foreground notification and a partial wake lock alive while outgoing messages are sent.
 * The static begin() and end() coordinate with a single live instance through the shared requested
 * flag. begin() either extends the running service or starts it in the foreground, and
 * onStartCommand() extends it only if the request is still set. extend() re-arms the wake lock and
 * a hard stop after MAX_MS. end() clears the flag and schedules a stop 600 ms later, which a new
 * begin() in the meantime cancels.
 */
package ai.arde.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Foreground service holding a wake lock while outgoing messages are being sent. */
public final class SendSessionService extends Service {
  private static final String CHANNEL = "outgoing_messages";
  /**
   * Upper bound of five minutes on the wake lock and on the service lifetime per extend() call.
   */
  private static final long MAX_MS = 5L * 60L * 1000L;
  /**
   * Set in onCreate() and cleared in onDestroy() only by the same instance, so a late destroy
   * can't wipe a newer one.
   */
  private static SendSessionService live;
  /**
   * True while some caller still wants the session; it is checked when the service starts and when
   * the idle stop runs.
   */
  private static boolean requested;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wake;
  private final Runnable stopIdle = () -> {
    // The flag is re-checked when this runs, so a begin() inside the 600 ms window keeps the
    // service.
    if (!requested) stopSelf();
  };
  private final Runnable expire = () -> {
    requested = false;
    stopSelf();
  };

  static void begin(Context context, boolean foreground) {
    if (live != null) {
      requested = true;
      live.extend();
      return;
    }
    // Without a live instance, only a foreground caller may start the service.
    if (!foreground) return;
    // Set before starting so onStartCommand sees the request.
    requested = true;
    try {
      context.startForegroundService(new Intent(context, SendSessionService.class));
    } catch (IllegalStateException | SecurityException ignored) {
      requested = false;
    }
  }

  static void end() {
    requested = false;
    if (live != null) live.handler.postDelayed(live.stopIdle, 600L);
  }

  @Override public void onCreate() {
    super.onCreate();
    live = this;
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "메시지 전송", NotificationManager.IMPORTANCE_LOW));
    // startForeground is called right away in onCreate, as startForegroundService requires.
    startForeground(10181, new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle("ARDE 메시지 전송 중")
        .setContentText("서버 접수를 확인하고 있습니다.")
        .setOngoing(true)
        .build());
    wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ARDE:outgoing");
    // Non-reference-counted, so repeated acquire() calls from extend() are freed by the single
    // release in onDestroy().
    wake.setReferenceCounted(false);
  }

  private void extend() {
    handler.removeCallbacks(stopIdle);
    handler.removeCallbacks(expire);
    if (wake != null) wake.acquire(MAX_MS);
    handler.postDelayed(expire, MAX_MS);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // If end() ran before the service started, the flag is already false and this start stops at
    // once.
    if (requested) extend();
    else stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public void onTimeout(int startId, int fgsType) {
    requested = false;
    stopSelf(startId);
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    // Drops any pending idle stop or expiry so they can't run against a destroyed instance.
    handler.removeCallbacksAndMessages(null);
    if (wake != null && wake.isHeld()) wake.release();
    if (live == this) live = null;
    super.onDestroy();
  }
}
