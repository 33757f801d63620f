/*
 * The app's one activity: it applies the stored theme to Ui, owns the MobileConnection, shows the
 * launch animation, then the pairing screen or, with a stored connection, the session screen, and
 * joins the other parts to them. Network calls run on io and hand their results back through main;
 * every such continuation checks that the connection it started with is still the current one.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /** The live instance, for the installer status that UpdateInstallReceiver hands over. */
    private static MainActivity live;
    /** The newest installer status, kept while no activity is alive to show it. */
    private static int installerStatus = Integer.MIN_VALUE;

    /** Saved scroll offset of the briefing; BriefingScreen reads and writes it across rebuilds. */
    int briefingPosition;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();
    private SharedPreferences settings;
    private MobileConnection connection;
    private FrameLayout root;
    private LaunchLogoView launchLogo;
    private ConnectivityManager.NetworkCallback networkCallback;
    /** The text on the pairing screen: a problem, a progress line or the approval deadline. */
    private String pairingNotice = "";
    private boolean busy;

    /** The update UpdatePolicy accepted and the settings sheet offers, notes included; null when none. The briefing's notice row reads it. */
    UpdatePolicy.Release offeredUpdate;
    private enum UpdateStep { IDLE, CHECKING, OFFERED, DOWNLOADING, INSTALLING, WAITING, CONFIRM }
    private UpdateStep updateStep = UpdateStep.IDLE;
    /** The settings sheet's update line: the offer, a refusal, progress or the installer's outcome. */
    private String updateNotice = "";
    /** The open settings sheet's update rows, or null. */
    private LinearLayout updateBox;
    /** The running download; a result whose token is no longer this one is dropped. */
    private Object updateToken;
    private Future<?> updateJob;
    private UpdateClient updateTransfer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live = this;
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        applyTheme();
        connection = new MobileConnection(this);
        if (connection.profileProblem() != null) pairingNotice = connection.profileProblem();
        root = new FrameLayout(this);
        setContentView(root);
        launchLogo = new LaunchLogoView(this, () -> {
            root.removeView(launchLogo);
            launchLogo = null;
            render();
        });
        float scale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        PowerManager power = getSystemService(PowerManager.class);
        launchLogo.setReducedMotion(scale == 0f || power != null && power.isPowerSaveMode());
        root.addView(launchLogo, new FrameLayout.LayoutParams(-1, -1));
        watchNetwork();
        restoreUpdate();
        confirmInstall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        confirmInstall(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (launchLogo != null) launchLogo.resume();
    }

    @Override
    protected void onPause() {
        if (launchLogo != null) launchLogo.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (live == this) live = null;
        Ui.dismissAll();
        if (networkCallback != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        if (updateTransfer != null) updateTransfer.close();
        connection.destroy();
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A system night-mode change matters only when the theme follows the system.
        if ("system".equals(themeMode()) && Ui.DARK != systemDark()) {
            applyTheme();
            rebuild();
        }
    }

    // ---- theme

    private String themeMode() { return ThemePalette.mode(settings.getString("theme", null)); }

    private boolean systemDark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private void applyTheme() {
        Ui.apply(ThemePalette.dark(themeMode(), systemDark()));
        getWindow().setStatusBarColor(Ui.PAGE);
        getWindow().setNavigationBarColor(Ui.PAGE);
    }

    private void chooseTheme(String mode) {
        settings.edit().putString("theme", ThemePalette.mode(mode)).apply();
        applyTheme();
        rebuild();
    }

    /** Views read the colours when they are built, so a theme change builds the screen anew. */
    private void rebuild() {
        Ui.dismissAll();
        if (launchLogo == null) render();
    }

    // ---- screens

    private void render() {
        if (launchLogo != null) return;
        root.removeAllViews();
        root.setBackgroundColor(Ui.PAGE);
        root.addView(connection.client() == null ? pairingScreen() : sessionScreen(), new FrameLayout.LayoutParams(-1, -1));
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        column.setPadding(pad, pad, pad, pad);
        return column;
    }

    private LinearLayout header(String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(this, title, 22, Ui.INK, 600);
        Ui.heading(name);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.textButton(this, "설정", this::showSettings));
        return row;
    }

    private View pairingScreen() {
        LinearLayout column = column();
        column.addView(header("PC와 연결"));
        column.addView(Ui.supporting(this, "PC ARDE의 관리 및 연결 → 휴대폰 연결에서 연결 문자열을 복사해 붙여넣으세요."));
        EditText input = new EditText(this);
        input.setHint("연결 문자열");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTag("pairing");
        Ui.field(this, input);
        column.addView(input, new LinearLayout.LayoutParams(-1, -2));
        Button pair = Ui.textButton(this, "연결", () -> pair(input.getText().toString()));
        pair.setEnabled(!busy);
        column.addView(pair);
        if (connection.profile() != null) {
            Button relay = Ui.textButton(this, "Relay로 연결", this::connectRelay);
            relay.setEnabled(!busy);
            column.addView(relay);
        }
        TextView notice = Ui.label(this, pairingNotice);
        notice.setSingleLine(false);
        notice.setTag("notice");
        column.addView(notice);
        return Ui.scroll(wrap(column));
    }

    private ScrollView wrap(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        return scroll;
    }

    private View sessionScreen() {
        LinearLayout column = column();
        column.addView(header("세션"));
        return column;
    }

    private void showPairing(String notice) {
        pairingNotice = notice;
        busy = false;
        render();
    }

    // ---- J3: direct pairing

    private void pair(String text) {
        if (busy) return;
        busy = true;
        pairingNotice = "연결하는 중…";
        render();
        io.execute(() -> {
            String failure = null;
            Pairing pairing = null;
            try {
                pairing = Pairing.parse(text);
            } catch (Exception error) {
                // ProtocolRules and Pairing explain a malformed pairing text in words for the screen.
                failure = error.getMessage();
            }
            if (pairing != null) try {
                long ticket = connection.beginPairing();
                try {
                    connection.install(connection.requestPair(pairing, ticket), ticket);
                } catch (Exception error) {
                    connection.restorePrevious(ticket);
                    throw error;
                }
            } catch (Exception error) {
                failure = problem(error);
            }
            String result = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                if (result != null) showPairing(result);
                else showPairing("");
            });
        });
    }

    /** The user-facing text for a failed pairing or connect step. */
    private static String problem(Exception error) {
        if (error instanceof RequestFailure.Authenticated failed) {
            String guidance = ConnectErrorText.authenticatedGuidance(failed.status, failed.code);
            if (guidance != null) return guidance;
            if (failed.status == 401) return "PC가 이 휴대폰의 연결을 거절했습니다. 다시 연결해 주세요.";
            if (failed.status == 403 || failed.status == 404) return "페어링 코드가 맞지 않거나 만료되었습니다. PC에서 새 연결 문자열을 복사해 주세요.";
            return "PC가 요청을 처리하지 못했습니다. (" + failed.status + " " + failed.code + ")";
        }
        return "PC에 연결할 수 없습니다. PC ARDE가 켜져 있는지 확인해 주세요.";
    }

    // ---- J4: relay enrollment

    private static String deviceName() {
        String name = ("ARDE Android · " + Build.MANUFACTURER + " " + Build.MODEL)
                .replaceAll("[\\p{Cntrl}]", " ").trim();
        return name.length() > 80 ? name.substring(0, 80).trim() : name;
    }

    private void connectRelay() {
        if (busy || connection.profile() == null) return;
        busy = true;
        pairingNotice = "PC에 연결 요청을 보내는 중…";
        render();
        String nonce = UUID.randomUUID().toString();
        long ticket = connection.beginPairing();
        long anchor = SystemClock.elapsedRealtime();
        io.execute(() -> {
            try {
                CoreClient.Response response = connection.connect("/connect/start", nonce, deviceName(), ticket);
                while (response.status == 202) {
                    long expiresAt = response.body.getLong("expiresAt");
                    if (!ConnectDeadlinePolicy.validPendingExpiry(System.currentTimeMillis(), expiresAt)) {
                        throw new IllegalStateException("Invalid approval deadline");
                    }
                    String deadline = new SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(new Date(expiresAt));
                    relayStep(ticket, () -> {
                        pairingNotice = "PC ARDE에서 이 휴대폰을 승인해 주세요. " + deadline + "까지 기다립니다.";
                        render();
                    });
                    Thread.sleep(1000);
                    if (!ConnectDeadlinePolicy.mayReconcile(SystemClock.elapsedRealtime(), anchor)) {
                        throw new IllegalStateException("Approval wait ended");
                    }
                    response = connection.connect("/connect/status", nonce, null, ticket);
                }
                connection.installRelay(response.body.getString("deviceId"), response.body.getString("token"), ticket);
                relayStep(ticket, () -> showPairing(""));
            } catch (Exception error) {
                String text = switch (ConnectStatusPolicy.terminal(error)) {
                    case DENIED -> "PC에서 연결 요청을 거부했습니다.";
                    case EXPIRED -> "승인 시간이 지났습니다. 다시 연결해 주세요.";
                    case REVOKED -> "PC가 이 휴대폰의 연결을 해제했습니다.";
                    default -> error instanceof InterruptedException ? "" : problem(error);
                };
                try {
                    connection.restorePrevious(ticket);
                } catch (Exception ignored) {
                    // The stored record is unreadable; the screen stays on pairing.
                }
                relayStep(ticket, () -> showPairing(text));
            }
        });
    }

    /** Runs a relay enrollment step on the main thread only while the activity and its pairing are current. */
    private void relayStep(long ticket, Runnable step) {
        main.post(() -> {
            if (ConnectCallbackGate.mayApply(!isFinishing() && !isDestroyed(),
                    connection.profile() != null, connection.currentPairing(ticket))) step.run();
        });
    }

    // ---- J5 and J2: the settings sheet

    private void showSettings() {
        LinearLayout column = column();
        MobileConnection.Info info = connection.info();
        if (info != null && connection.client() != null) {
            column.addView(Ui.section(this, "연결"));
            TextView where = Ui.label(this, info.baseUrl + "\n기기 ID: " + info.deviceId);
            where.setSingleLine(false);
            column.addView(where);
            String scope = connection.messageScopeDescription();
            if (!scope.isEmpty()) column.addView(Ui.supporting(this, scope));
        }
        column.addView(Ui.section(this, "테마"));
        LinearLayout modes = new LinearLayout(this);
        String[][] choices = {{"dark", "어둡게"}, {"light", "밝게"}, {"system", "시스템"}};
        for (String[] choice : choices) {
            Button chip = Ui.chip(this, choice[1], () -> chooseTheme(choice[0]));
            Ui.styleChip(this, chip, choice[0].equals(themeMode()));
            modes.addView(chip, new LinearLayout.LayoutParams(0, -2, 1));
        }
        column.addView(modes);
        column.addView(Ui.section(this, "업데이트"));
        LinearLayout update = new LinearLayout(this);
        update.setOrientation(LinearLayout.VERTICAL);
        column.addView(update);
        updateBox = update;
        renderUpdate();
        AlertDialog[] shown = new AlertDialog[1];
        if (connection.client() != null) {
            column.addView(Ui.textButton(this, "연결 해제", () -> {
                shown[0].dismiss();
                disconnect("연결을 해제했습니다.");
            }));
        }
        shown[0] = new Ui.DialogBuilder(this).setTitle("설정").setView(Ui.scroll(wrap(column)))
                .setPositiveButton("닫기", null).show();
        shown[0].setOnDismissListener(dialog -> {
            if (updateBox == update) updateBox = null;
        });
    }

    private void disconnect(String notice) {
        connection.disconnect();
        showPairing(notice);
    }

    /** A 401 from Core ends the stored connection; the person pairs again. */
    void failed(Exception error) {
        if (RequestFailure.authenticatedStatus(error) == 401 || ConnectStatusPolicy.terminal(error) == ConnectStatusPolicy.Terminal.REVOKED) {
            disconnect("PC가 이 휴대폰의 연결을 해제했습니다. 다시 연결해 주세요.");
        }
    }

    private void watchNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                changed(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
            @Override public void onLost(Network network) { changed(false); }
            private void changed(boolean local) {
                CoreClient.localNetwork(local);
                CoreClient client = connection.client();
                if (client != null) client.networkChanged();
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback, main);
    }

    // ---- update confirmation (UpdateInstallReceiver)

    static void deliverInstallerStatus(int status) {
        installerStatus = status;
        if (live != null && !live.isDestroyed()) live.showInstallerStatus(status);
    }

    private void showInstallerStatus(int status) {
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            updateStep = UpdateStep.CONFIRM;
            updateNotice = "설치를 확인해 주세요.";
            renderUpdate();
            promptInstall();
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) offeredUpdate = null;
        updateStep = offeredUpdate != null ? UpdateStep.OFFERED : UpdateStep.IDLE;
        updateNotice = installerText(status);
        new File(getCacheDir(), UPDATE_FILE).delete();
        renderUpdate();
    }

    /** Sends the system's install prompt that UpdateInstallReceiver kept for the saved session. */
    private void promptInstall() {
        int session = UpdateInstallReceiver.state(this).getInt("session_id", -1);
        PendingIntent prompt = UpdateInstallReceiver.confirmation(this, session,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (prompt != null) prompt.send();
        } catch (PendingIntent.CanceledException ignored) {
            // The receiver cancelled it after a terminal result.
        }
    }

    /** After a restart: the confirmation still wanted, the committed session, or the last outcome. */
    private void restoreUpdate() {
        SharedPreferences state = UpdateInstallReceiver.state(this);
        if (state.getBoolean("pending_confirmation", false)) {
            updateStep = UpdateStep.CONFIRM;
            updateNotice = "설치를 확인해 주세요.";
        } else if (state.getInt("session_id", -1) >= 0) {
            // The result may still come; a new check stays possible in case it never does.
            updateNotice = "설치 결과를 기다리는 중입니다.";
        } else if (state.contains("last_status")) {
            updateNotice = installerText(state.getInt("last_status", PackageInstaller.STATUS_FAILURE));
        }
    }

    static String installerText(int status) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: return "업데이트를 설치했습니다.";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "업데이트 설치를 취소했습니다.";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "저장 공간이 부족해 업데이트를 설치하지 못했습니다.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "기기에서 업데이트 설치를 막았습니다.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "이 기기에 설치할 수 없는 업데이트입니다.";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "업데이트 파일이 올바르지 않습니다.";
            default: return "업데이트를 설치하지 못했습니다.";
        }
    }

    private void confirmInstall(Intent intent) {
        if (intent == null || !UpdateInstallReceiver.CONFIRM_ACTION.equals(intent.getAction())) return;
        SharedPreferences state = UpdateInstallReceiver.state(this);
        String nonce = state.getString("nonce", "");
        if (nonce.isEmpty() || !nonce.equals(intent.getStringExtra("nonce"))
                || state.getInt("session_id", -1) != intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)) return;
        Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (prompt != null) startActivity(prompt);
    }

    // ---- J24: check for, download and install an app update (settings sheet)

    private static final String UPDATE_FILE = "update.apk";

    private void renderUpdate() {
        LinearLayout box = updateBox;
        if (box == null) return;
        box.removeAllViews();
        if (!updateNotice.isEmpty()) {
            TextView line = Ui.supporting(this, updateNotice);
            line.setTag("update");
            box.addView(line);
        }
        boolean connected = connection.client() != null;
        if (updateStep == UpdateStep.IDLE && connected) {
            box.addView(Ui.textButton(this, "업데이트 확인", this::checkUpdate));
        } else if (updateStep == UpdateStep.OFFERED && connected) {
            box.addView(Ui.textButton(this, "내려받아 설치", this::downloadUpdate));
        } else if (updateStep == UpdateStep.DOWNLOADING) {
            box.addView(Ui.textButton(this, "취소", this::cancelUpdate));
        } else if (updateStep == UpdateStep.CONFIRM) {
            box.addView(Ui.textButton(this, "설치 확인", this::promptInstall));
        }
    }

    private void showUpdate(UpdateStep step, String notice) {
        updateStep = step;
        updateNotice = notice;
        renderUpdate();
    }

    /** GET /updates/android through CoreClient, then UpdatePolicy's verdict for this app on this device. */
    private void checkUpdate() {
        CoreClient client = connection.client();
        if (client == null || updateStep != UpdateStep.IDLE) return;
        long ticket = connection.ticket();
        offeredUpdate = null;
        showUpdate(UpdateStep.CHECKING, "업데이트를 확인하는 중…");
        io.execute(() -> {
            UpdatePolicy.Release release = null;
            String notice = "업데이트를 확인할 수 없습니다.";
            JSONObject manifest = null;
            Exception failure = null;
            try {
                manifest = client.get("/updates/android").body;
            } catch (Exception error) {
                failure = error;
            }
            if (manifest != null) try {
                String signer = signerDigest();
                if (signer == null) throw new IllegalArgumentException("이 앱의 서명 인증서를 읽을 수 없습니다.");
                release = release(manifest, installedVersionCode(), Build.VERSION.SDK_INT, signer);
                notice = "새 버전: " + release.versionName + (release.releaseNotes.isEmpty() ? "" : "\n" + release.releaseNotes);
            } catch (IllegalArgumentException refused) {
                // UpdatePolicy says why in Korean; the path check's English message means a bad manifest.
                String reason = refused.getMessage();
                notice = reason != null && reason.chars().anyMatch(c -> c > 127) ? reason : "업데이트 정보가 올바르지 않습니다.";
            } catch (Exception malformed) {
                notice = "업데이트 정보가 올바르지 않습니다.";
            }
            UpdatePolicy.Release accepted = release;
            String text = notice;
            Exception problem = failure;
            main.post(() -> {
                if (isDestroyed() || updateStep != UpdateStep.CHECKING) return;
                if (!connection.current(client, ticket)) {
                    showUpdate(UpdateStep.IDLE, "");
                    return;
                }
                offeredUpdate = accepted;
                showUpdate(accepted != null ? UpdateStep.OFFERED : UpdateStep.IDLE, text);
                if (problem != null) failed(problem);
            });
        });
    }

    /** The manifest's keys are UpdatePolicy.Release's parameter names; the policy throws its reason when it refuses. */
    static UpdatePolicy.Release release(JSONObject manifest, long installedVersionCode, int deviceSdk,
                                        String signerCertSha256) throws JSONException {
        return new UpdatePolicy.Release(manifest.getLong("versionCode"), manifest.getString("versionName"),
                manifest.getString("packageId"), manifest.getString("sha256"), manifest.getLong("size"),
                manifest.getString("signerCertSha256"), manifest.getString("releaseNotes"),
                manifest.getString("publishedAt"), manifest.getString("downloadPath"), manifest.getInt("minSdk"),
                installedVersionCode, deviceSdk, signerCertSha256);
    }

    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /** SHA-256 of the one certificate this app is signed with, or null. */
    private String signerDigest() {
        try {
            Signature[] signers;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signers = info.signingInfo == null || info.signingInfo.hasMultipleSigners() ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signers == null || signers.length != 1) return null;
            return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * A patch against the installed APK when Core serves one, else the whole file: UpdateClient with
     * the CoreClient as owner on a relay connection, CoreClient.downloadAndroidApk on a direct one.
     * Then the file goes into a PackageInstaller session.
     */
    private void downloadUpdate() {
        UpdatePolicy.Release release = offeredUpdate;
        CoreClient client = connection.client();
        if (release == null || client == null || updateStep != UpdateStep.OFFERED) return;
        long needed = UpdatePolicy.requiredFreeBytes(release.size);
        if (getCacheDir().getUsableSpace() < needed) {
            showUpdate(UpdateStep.OFFERED, "저장 공간이 부족합니다. " + (needed + (1 << 20) - 1 >> 20) + " MB가 비어 있어야 합니다.");
            return;
        }
        long installed;
        try {
            installed = installedVersionCode();
        } catch (PackageManager.NameNotFoundException impossible) {
            return;
        }
        ConnectProfile profile = connection.profile();
        MobileConnection.Info info = connection.info();
        UpdateClient transfer = profile != null && info != null && profile.relayUrl.equals(info.baseUrl)
                ? new UpdateClient(profile, client) : null;
        // downloadPatch reads its destination as the base and writes its base: the installed APK in, the cache file out.
        File apk = new File(getApplicationInfo().sourceDir), file = new File(getCacheDir(), UPDATE_FILE);
        Object token = new Object();
        int[] shown = {-1};
        ApkPatch.Progress progress = (done, total) -> {
            int percent = (int) (100 * done / Math.max(1, total));
            if (percent == shown[0]) return;
            shown[0] = percent;
            main.post(() -> {
                if (updateToken == token && updateStep == UpdateStep.DOWNLOADING) showUpdate(UpdateStep.DOWNLOADING, "내려받는 중… " + percent + "%");
            });
        };
        updateToken = token;
        updateTransfer = transfer;
        showUpdate(UpdateStep.DOWNLOADING, "내려받는 중…");
        updateJob = io.submit(() -> {
            String problem = "업데이트를 내려받지 못했습니다.";
            Exception error = null;
            try {
                if (file.exists() && !file.delete()) throw new IllegalStateException("Cannot remove the old update");
                if (transfer == null) {
                    client.downloadAndroidApk(release.downloadPath, file, release.size, release.sha256, done -> progress.received(done, release.size));
                } else if (!transfer.downloadPatch(release, installed, apk, file, progress)) {
                    transfer.download(release, file, done -> progress.received(done, release.size));
                }
                main.post(() -> {
                    if (updateToken == token) showUpdate(UpdateStep.INSTALLING, "설치를 준비하는 중…");
                });
                problem = "업데이트를 설치하지 못했습니다.";
                install(file, release);
            } catch (Exception thrown) {
                error = thrown;
            }
            Exception failure = error;
            String text = problem;
            main.post(() -> {
                if (isDestroyed() || updateToken != token) return;
                updateToken = null;
                updateJob = null;
                updateTransfer = null;
                if (failure != null) {
                    showUpdate(UpdateStep.OFFERED, text);
                    failed(failure);
                } else if (updateStep == UpdateStep.INSTALLING) {
                    showUpdate(UpdateStep.WAITING, "설치 결과를 기다리는 중입니다.");
                }
            });
        });
    }

    private void cancelUpdate() {
        if (updateStep != UpdateStep.DOWNLOADING) return;
        updateToken = null;
        if (updateTransfer != null) updateTransfer.close();
        if (updateJob != null) updateJob.cancel(true);
        updateTransfer = null;
        updateJob = null;
        showUpdate(UpdateStep.OFFERED, "내려받기를 취소했습니다.");
    }

    /**
     * Writes the file into a PackageInstaller session, checking its SHA-256 on the way, saves the
     * session id and a nonce for UpdateInstallReceiver, and commits with a mutable broadcast to it.
     */
    private void install(File file, UpdatePolicy.Release release) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(release.size);
        int id = installer.createSession(params);
        SharedPreferences state = UpdateInstallReceiver.state(this);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, release.size)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                }
                session.fsync(out);
            }
            if (!hex(digest.digest()).equals(release.sha256)) throw new IllegalStateException("APK SHA-256 mismatch");
            String nonce = UUID.randomUUID().toString();
            if (!state.edit().clear().putInt("session_id", id).putString("nonce", nonce).commit()) {
                throw new IllegalStateException("Cannot save the install session");
            }
            PendingIntent result = PendingIntent.getBroadcast(this, id,
                    new Intent(this, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.RESULT_ACTION).putExtra("nonce", nonce),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(result.getIntentSender());
        } catch (Exception failure) {
            if (state.getInt("session_id", -1) == id) state.edit().remove("session_id").remove("nonce").commit();
            installer.abandonSession(id);
            throw failure;
        }
    }

    // ---- members the briefing, the token screen and the usage table call

    boolean briefingVisible() { return false; }

    void updateBriefingUsage() {}

    String displayName(JSONObject thread) {
        String title = thread.optString("title").trim();
        return title.isEmpty() ? "제목 없는 세션" : title;
    }

    String sessionIdentity(JSONObject thread) {
        JSONObject binding = thread.optJSONObject("binding");
        return SessionIdentity.accountLabel(binding == null ? null : binding.optString("accountId"))
                + " · " + SessionIdentity.modelLabel(binding == null ? null : binding.optString("modelId"));
    }

    /** The provider key of a thread: its account id's first part, e.g. "codex" for "codex-mimi". */
    String providerOf(JSONObject thread) {
        JSONObject binding = thread == null ? null : thread.optJSONObject("binding");
        String account = binding == null ? "" : binding.optString("accountId");
        int dash = account.indexOf('-');
        return dash < 0 ? account : account.substring(0, dash);
    }

    View providerLogo(String provider, String accountId) {
        String key = provider == null || provider.isEmpty() ? accountId == null ? "" : accountId : provider;
        if (key.contains("-")) key = key.substring(0, key.indexOf('-'));
        int id = getResources().getIdentifier("logo_" + key, "drawable", getPackageName());
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getDrawable(id != 0 ? id : getResources().getIdentifier("logo_other", "drawable", getPackageName())));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(key);
        return logo;
    }

    Drawable icon(String name, int color, int sizeDp) {
        Drawable icon = getDrawable(getResources().getIdentifier("ic_" + name, "drawable", getPackageName())).mutate();
        icon.setTint(color);
        int size = Ui.dp(this, sizeDp);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    /** A dot whose colour tells failure, a needed action or a calm session apart. */
    View sessionMark(boolean attention, boolean calm, boolean failure) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(failure ? Ui.ERROR : attention ? Ui.WARN : calm ? Ui.ACCENT : Ui.MUTED);
        int size = Ui.dp(this, 8);
        dot.setSize(size, size);
        ImageView mark = new ImageView(this);
        mark.setImageDrawable(dot);
        mark.setScaleType(ImageView.ScaleType.CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return mark;
    }

    /** Shortens a usage-window label: "weekly" reads 주간, "5h" stays. */
    static String compactLimit(String label) {
        String lower = label.trim().toLowerCase(Locale.ROOT);
        if (lower.contains("week")) return "주간";
        if (lower.contains("month")) return "월간";
        if (lower.contains("day") || lower.contains("daily")) return "일간";
        return lower.length() > 8 ? label.trim().substring(0, 8) : label.trim();
    }

    static String compactAccountLabel(JSONObject account) {
        String label = SessionIdentity.accountLabel(account.optString("id"));
        return label.length() > 12 ? label.substring(0, 11) + "…" : label;
    }
}
