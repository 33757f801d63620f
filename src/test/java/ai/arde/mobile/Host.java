/*
 * The phone's part for the tests and the launcher: Robolectric runs MainActivity's main looper,
 * while this class draws the window as a screen would (Robolectric draws nothing by itself, and the
 * launch animation advances on its frames), lets real time pass for the network threads, and finds,
 * taps and types into views by what they show.
 */
package ai.arde.mobile;

import static org.robolectric.Shadows.shadowOf;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSpeechRecognizer;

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

    /** Writes what is on top, the shown dialog or else the activity's window, as a PNG (whole, so a reader never sees half). */
    static void screenshot(Activity activity, File file) throws Exception {
        draw(top(activity));
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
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

    /** The latest dialog while it shows, else null. */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown dialog's window, else the activity's: what a person sees on top. */
    static View top(Activity activity) {
        Dialog dialog = shownDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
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

    /**
     * Taps the view showing text (or, without one, described by it), or its nearest clickable parent;
     * a row of a shown spinner whose item shows text is chosen as a finger on its opened dropdown would.
     */
    static boolean tap(Activity activity, String text) {
        Spinner spinner = (Spinner) first(top(activity), v -> v instanceof Spinner shown && row(shown, text) >= 0);
        if (spinner != null) {
            spinner.setSelection(row(spinner, text));
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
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

    /** The position of the first enabled row of the spinner whose dropdown item shows text, or -1. */
    private static int row(Spinner spinner, String text) {
        BaseAdapter rows = (BaseAdapter) spinner.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.isEnabled(i) && rows.getDropDownView(i, null, spinner) instanceof TextView item
                    && matches(item.getText().toString(), text)) return i;
        }
        return -1;
    }

    /** Puts text into the first shown text field; false when none shows. */
    static boolean type(Activity activity, String text) {
        EditText field = find(top(activity), EditText.class, null);
        if (field == null) return false;
        field.setText(text);
        return true;
    }

    /** The phone's back key: it closes the dialog on top when one shows, else goes to the activity. */
    static void back(Activity activity) {
        Dialog dialog = shownDialog();
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the phone's other parts: its document storage, recognizer and installer

    static final String DOCUMENTS = "ai.arde.test.documents";

    /**
     * The host's document storage: content://DOCUMENTS/document/<path> names that file of this
     * machine; the provider answers its name and size, the resolver opens the file.
     */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Sets up the document storage, where the picker and DocumentsContract find it. */
    static void documents() {
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = DOCUMENTS;
        provider.providerInfo.packageName = RuntimeEnvironment.getApplication().getPackageName();
        provider.providerInfo.name = Documents.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
    }

    /** The document that is this file: read when the app opens it, written when it creates it. */
    static Uri document(File file) {
        Uri uri = DocumentsContract.buildDocumentUri(DOCUMENTS, file.getAbsolutePath());
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException missing) {
                throw new UncheckedIOException(missing);
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException missing) {
                throw new UncheckedIOException(missing);
            }
        });
        return uri;
    }

    /** Whether the started intent is the document picker: opening a file or creating one. */
    static boolean picker(Intent started) {
        return Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction()) || Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction());
    }

    /** Answers the document picker the app started with file, as a person choosing it would; null when none waits. */
    static Intent pick(Activity activity, File file) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (!picker(started.intent)) continue;
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document(file)));
            shadowOf(Looper.getMainLooper()).idle();
            return started.intent;
        }
        return null;
    }

    /** The phone's speech recognition service, so that the app finds a recognizer. */
    static void recognizer(Context context) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "ai.arde.test.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    /**
     * The person allows the microphone when the app has asked for it and has not had it yet. As on
     * a phone, the prompt pauses the app, and the answer comes before the app resumes.
     */
    static void grantMicrophone(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || !Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO)
                || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        phone.callActivityOnPause(activity);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // PERMISSION_GRANTED is 0
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        phone.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest recognizer hears text: it is ready, then gives text as its result; false when there is none. */
    static boolean hear(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) return false;
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** What the package manager says of the installed app: the stand-in's signer, a version code and, given one, its APK. */
    static void installed(Activity activity, long versionCode, Path apk) throws IOException {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("ARDE stand-in signer".getBytes(UTF_8))});
        info.signingInfo = signing;
        info.setLongVersionCode(versionCode);
        if (apk == null) return;
        File copy = new File(activity.getFilesDir(), "installed.apk");
        Files.copy(apk, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.getApplicationInfo().sourceDir = copy.getPath();
    }

    /** The action of the installer's prompt that asks the person to confirm an install. */
    static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

    /**
     * The phone's installer answers the install session the app committed (Robolectric's installer
     * sends the app's broadcast bare) with status and, when it asks the person, the prompt.
     */
    static void installer(Context context, Intent committed, int status, Intent prompt) {
        Intent answer = new Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, UpdateInstallReceiver.state(context).getInt("session_id", -1));
        if (prompt != null) answer.putExtra(Intent.EXTRA_INTENT, prompt);
        context.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
