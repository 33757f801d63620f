/*
 * The phone's part for the tests and the launcher: Robolectric runs MainActivity's main looper,
 * while this class draws the window as a screen would (Robolectric draws nothing by itself, and the
 * launch animation advances on its frames), lets real time pass for the network threads, and finds,
 * taps and types into views by what they show.
 */
package ai.arde.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

final class Host {
    private static Bitmap frame;

    /** Runs the looper for about ms of clock and real time, drawing a frame every 100 ms. */
    static void run(Activity activity, long ms) {
        for (long spent = 0; spent < ms; spent += 100) step(activity);
    }

    /** Runs until the condition holds; fails after timeoutMs of real time. */
    static void until(Activity activity, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                try {
                    screenshot(activity, new File(System.getProperty("java.io.tmpdir"), "arde-timeout.png"));
                } catch (Exception ignored) {
                    // The picture only helps a reader; the failure stands without it.
                }
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            step(activity);
        }
    }

    private static void step(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        draw(activity.getWindow().getDecorView());
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void draw(View window) {
        int w = Math.max(1, window.getWidth()), h = Math.max(1, window.getHeight());
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
    }

    /** Writes what is on top, the shown dialog or else the activity's window, as a PNG. */
    static void screenshot(Activity activity, File file) throws Exception {
        draw(top(activity));
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The first shown view of that type whose text equals text, starts with it when text ends in
     * "*", or contains it when text also begins with "*" (any text when null).
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        return type.cast(first(view, v -> type.isInstance(v) && (text == null || matches(((TextView) v).getText().toString(), text))));
    }

    /** The first shown view, depth first, that passes the test. */
    private static View first(View view, Predicate<View> test) {
        if (view.isShown() && test.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view itself or its nearest parent that passes the test, or null. */
    private static View up(View view, Predicate<View> test) {
        while (view != null && !test.test(view)) view = view.getParent() instanceof View parent ? parent : null;
        return view;
    }

    private static boolean matches(String shown, String text) {
        if (!text.endsWith("*")) return shown.equals(text);
        String part = text.substring(text.startsWith("*") ? 1 : 0, text.length() - 1);
        return text.startsWith("*") ? shown.contains(part) : shown.startsWith(part);
    }

    /** The shown dialog's window, else the activity's: what a person sees on top. */
    static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static boolean shows(Activity activity, String text) {
        return find(top(activity), TextView.class, text) != null;
    }

    /** Starts the app, waits out the launch animation and pairs it with the stand-in's pairing text. */
    static MainActivity paired(CoreStandIn core) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(activity, 3500);
        type(activity, core.pairingJson());
        tap(activity, "연결");
        until(activity, 20_000, () -> activity.getWindow().getDecorView().findViewWithTag("pairing") == null);
        return activity;
    }

    /** A client on the app's stored direct connection, for a test that acts as the PC or checks Core's state. */
    static CoreClient client(Activity activity) throws Exception {
        org.json.JSONObject stored = new SecureSession(activity).load();
        return new CoreClient(stored.getString("baseUrl"), stored.getString("fingerprint"), stored.getString("token"));
    }

    /** The first shown view whose content description matches text, as find matches shown text. */
    static View described(View view, String text) {
        return first(view, v -> v.getContentDescription() != null && matches(v.getContentDescription().toString(), text));
    }

    /** Taps the view showing text (or, without one, described by it), or its nearest clickable parent. */
    static boolean tap(Activity activity, String text) {
        View view = find(top(activity), TextView.class, text);
        if (view == null) view = described(top(activity), text);
        if (view != null && view.getParent() instanceof AbsListView list) {
            // A list row is chosen through its list, as a finger on it would.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        view = up(view, View::isClickable);
        if (view == null) return false;
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Presses long on the view showing text, or its nearest long-clickable parent; false when none shows. */
    static boolean longTap(Activity activity, String text) {
        View view = up(find(top(activity), TextView.class, text), View::isLongClickable);
        if (view == null) return false;
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** A finger drags across the view from right to left (dx < 0) or left to right, as a swipe. */
    static void swipe(Activity activity, View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f, x = dx < 0 ? view.getWidth() * 0.9f : view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        run(activity, 600);
    }

    static void type(Activity activity, String text) {
        find(top(activity), EditText.class, null).setText(text);
    }
}
