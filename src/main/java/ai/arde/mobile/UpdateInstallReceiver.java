/*
 * Acts on PackageInstaller status broadcasts for the single install session saved in the
 * update_state preferences. A broadcast counts only if its session id and nonce match the saved
 * ones. A pending-user-action status is wrapped in an activity PendingIntent that carries the
 * system prompt, and pending_confirmation is saved. Any other status cancels that PendingIntent,
 * clears the saved state, keeps last_status and is passed to MainActivity.
 */
package ai.arde.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Receives the PackageInstaller status for an APK install session.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
  static final String RESULT_ACTION = "ai.arde.mobile.INSTALL_RESULT";
  static final String CONFIRM_ACTION = "ai.arde.mobile.INSTALL_CONFIRM";
  static final String STATE_NAME = "update_state";

  static SharedPreferences state(Context context) {
    return context.getSharedPreferences(STATE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Request code and action match the PendingIntent built in onReceive, and extras play no part in
   * matching, so FLAG_NO_CREATE can look it up without making a new one.
   */
  static PendingIntent confirmation(Context context, int sessionId, int flags) {
    return PendingIntent.getActivity(context, sessionId,
        new Intent(context, MainActivity.class).setAction(CONFIRM_ACTION),
        flags);
  }

  @Override
  public void onReceive(Context context, Intent received) {
    if (received == null || !RESULT_ACTION.equals(received.getAction())) return;
    SharedPreferences prefs = state(context);
    int sessionId = prefs.getInt("session_id", -1);
    String expected = prefs.getString("nonce", "");
    // Foreign or stale broadcasts, or ones that arrive with no saved session or nonce, are dropped
    // without touching saved state.
    if (sessionId < 0 || expected.isEmpty() ||
        sessionId != received.getIntExtra(
            PackageInstaller.EXTRA_SESSION_ID, -1) ||
        !expected.equals(received.getStringExtra("nonce"))) {
      return;
    }
    // A missing status becomes MIN_VALUE and is handled as a terminal result.
    int status = received.getIntExtra(PackageInstaller.EXTRA_STATUS,
        Integer.MIN_VALUE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // API 33 and later require the typed getter; older releases use the untyped one.
      Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
          received.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) :
          received.getParcelableExtra(Intent.EXTRA_INTENT);
      if (prompt == null) {
        failSession(context, prefs, sessionId);
        return;
      }
      // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for the same session
      // with this prompt.
      PendingIntent confirm = PendingIntent.getActivity(context, sessionId,
          new Intent(context, MainActivity.class)
              .setAction(CONFIRM_ACTION)
              .putExtra("nonce", expected)
              .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
              .putExtra(Intent.EXTRA_INTENT, prompt),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // commit is synchronous; if the flag cannot be stored, the PendingIntent is cancelled and
      // the session abandoned.
      if (!prefs.edit()
          .putBoolean("pending_confirmation", true)
          .commit()) {
        confirm.cancel();
        failSession(context, prefs, sessionId);
        return;
      }
      // Publish only after the confirmation state is saved.
      MainActivity.deliverInstallerStatus(status);
      return;
    }

    PendingIntent confirm = confirmation(context, sessionId,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    if (confirm != null) confirm.cancel();
    // Clear the saved session after every terminal result.
    prefs.edit().clear().putInt("last_status", status).commit();
    MainActivity.deliverInstallerStatus(status);
  }

  /**
   * Abandons the session, resets saved state, and reports STATUS_FAILURE_INVALID both in
   * last_status and to MainActivity.
   */
  private static void failSession(Context context,
                                  SharedPreferences prefs,
                                  int sessionId) {
    try {
      context.getPackageManager().getPackageInstaller()
          .abandonSession(sessionId);
    } catch (Exception ignored) {
      // Abandoning is best-effort cleanup; the saved state is still cleared.
    }
    prefs.edit()
        .clear()
        .putInt("last_status", PackageInstaller.STATUS_FAILURE_INVALID)
        .commit();
    MainActivity.deliverInstallerStatus(PackageInstaller.STATUS_FAILURE_INVALID);
  }
}
