/*
 * The app's one activity: it applies the stored theme to Ui, owns the MobileConnection, shows the
 * launch animation, then the pairing screen or, with a stored connection, the session screen, and
 * joins the other parts to them. Network calls run on io and hand their results back through main;
 * every such continuation checks that the connection it started with is still the current one.
 */
package ai.arde.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen is built into the root FrameLayout by render(), which reads only fields. A missing
 * client gives the pairing screen, a selected thread gives the session view, and anything else
 * gives the tabbed session list. A self-rescheduling poll on the main Handler drives list syncs
 * and snapshot reads, and each kind passes through its own RefreshGate. Outgoing messages are
 * written to the composer preferences before any request, so post, settled, refused and settle can
 * carry a send through a failure or a restart. A separate update path fetches a manifest,
 * downloads an APK into the cache and commits a PackageInstaller session; the installer's outcome
 * comes back through the static live reference.
 */
public class MainActivity extends Activity {
    /** The live instance, for the installer status that UpdateInstallReceiver hands over. */
    private static MainActivity live;

    /** Saved scroll offset of the briefing; BriefingScreen reads and writes it across rebuilds. */
    int briefingPosition;

    /**
     * Every io result is posted here, and the poll is scheduled here too, so removeCallbacks(poll)
     * on this handler is what stops polling.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A cached pool gives each concurrent job its own thread, so a long approval wait or
     * permission switch does not hold up syncs. shutdownNow in onDestroy interrupts running work,
     * which ends the sleeps in those loops.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Holds the theme mode, the chosen tab under "segment" and the completion_cue switch.
     */
    private SharedPreferences settings;
    /**
     * Created once in onCreate; client() returning null means no usable pairing, and render then
     * shows the pairing screen.
     */
    private MobileConnection connection;
    private FrameLayout root;
    private LaunchLogoView launchLogo;
    /**
     * Kept so onDestroy can unregister the same callback that watchNetwork registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /** The text on the pairing screen: a problem, a progress line or the approval deadline. */
    private String pairingNotice = "";
    /**
     * Stops a second pair or relay attempt while one runs and disables both buttons; showPairing
     * clears it when the attempt ends.
     */
    private boolean busy;
    /** Composer and outbox state: the journal, drafts and staged files share this one file. */
    private SharedPreferences composer;
    /**
     * Reads and writes its entries through the composer preferences, so keys such as
     * "pending_<thread>" are visible both here and through composer.getString.
     */
    private PendingCommandJournal journal;
    /**
     * Records when each thread was opened; it is pruned to the synced threads after every sync and
     * delete.
     */
    private BriefingReads reads;
    /**
     * Set by onResume and cleared by onPause. render starts the poll only while it is true, and
     * post passes it to SendSessionService.begin.
     */
    private boolean resumed;

    // The session screen. threads holds the synced list by id in the order Core gave it; seq is
    // the sync cursor, null before the first full sync.
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    private Long seq;
    /**
     * The last catalog answer. It is fetched along with the first sync and refreshed on demand,
     * and disconnect clears it. The pickers load it when it is null and then try again.
     */
    private JSONObject catalog;
    /**
     * Lets at most one list sync run at a time; an answer whose gate id is no longer current is
     * dropped.
     */
    private final RefreshGate listGate = new RefreshGate();
    /**
     * Keys of the lane groups the person has opened. Tapping a group header removes its key when
     * present and adds it otherwise.
     */
    private final Set<String> expandedLanes = new HashSet<>();
    /**
     * One of the BriefingModel.ORDER values, persisted under "segment" and restored in onCreate.
     */
    private int segment;
    /**
     * The id of the open thread; null shows the tabbed list. onBackPressed and disconnect clear
     * it.
     */
    private String selected;
    /**
     * The supporting line under the session screen's header; say() sets it and renders.
     */
    private String notice = "";
    private SessionTabs tabs;
    private FrameLayout listHost;
    private BriefingScreen briefing;
    private LinearLayout briefingContent;
    /**
     * Reschedules itself every 1000 ms while a thread is open and every 3000 ms on the list.
     * render and onPause remove it before anything restarts it, so a render does not start a
     * second chain.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            refreshSessions(false);
            if (selected != null) loadSnapshot();
            main.postDelayed(this, selected != null ? 1000 : 3000);
        }
    };

    // The session view: the shown snapshot, its presentation, and the send state.
    private final RecentConversations recent = new RecentConversations();
    /**
     * Messages the host confirmed, keyed by connection ticket and thread. They are shown as "전송됨"
     * bubbles until the snapshot lists their ids.
     */
    private final ReceiptOverlay receipts = new ReceiptOverlay();
    /**
     * Tracks posts in flight by thread and local id, so settle and unsettled leave a message alone
     * while it is still being sent.
     */
    private final MessageOutbox outbox = new MessageOutbox();
    /**
     * Decides from the last job and the thread status whether a completion should play the motion
     * and post a notification.
     */
    private final CompletionCue cue = new CompletionCue();
    /**
     * Lets at most one snapshot read run at a time, in the same way listGate does for syncs.
     */
    private final RefreshGate snapshotGate = new RefreshGate();
    /**
     * Open or closed state of folded messages by MessageDensity.key, kept here so a rebuilt
     * conversation reopens the same folds.
     */
    private final Map<String, Boolean> folds = new HashMap<>();
    private JSONObject snapshot;
    private ConversationPresentation presentation;
    /**
     * Bumped when another thread is opened and when the session view closes. loadSnapshot compares
     * it so an answer begun on an earlier visit, even of the same thread, is dropped.
     */
    private int selectionVersion;
    /**
     * Content key of the last built conversation. showConversation skips the rebuild while the key
     * matches, and threadScreen sets it to null to force one.
     */
    private String shownStamp;
    private LinearLayout conversation;
    private LinearLayout workers;
    private ScrollView conversationScroll;
    private AccentMotionView motion;
    private TextView jobsLine;
    private EditText draft;
    private SendButton sendButton;
    /**
     * Posts in flight across all threads. Each post increments it, and SendSessionService.end runs
     * when it drops back to zero.
     */
    private int sending;
    /**
     * True while an interrupt request runs; it disables the stop button and is part of the
     * conversation stamp.
     */
    private boolean interrupting;
    /**
     * True while a binding change or permission switch runs. blockReason refuses further changes
     * while it holds, and showConversation leaves jobsLine to the switch's progress text.
     */
    private boolean changing;
    private Button bindingLabel;
    private Button effortButton;
    private FastBoltView bolt;
    private PermissionGlyph glyph;
    /** The open Mac model policy dialog, until it is released. */
    private MacModelPolicyDialog macPolicy;
    private TokenUsageScreen tokens;
    private Attachments attachments;
    private VoiceInputController voice;
    private VoiceWaveView wave;
    /** An artifact waiting for the create-document picker of "전체 저장". */
    private byte[] artifactToSave;
    /**
     * Request code that tells the create-document result apart from the attachment and voice
     * results in onActivityResult.
     */
    private static final int ARTIFACT_SAVE = 7443;

    /** The update UpdatePolicy accepted and the settings sheet offers, notes included; null when none. The briefing's notice row reads it. */
    UpdatePolicy.Release offeredUpdate;
    /**
     * renderUpdate offers a button for IDLE, OFFERED, DOWNLOADING and CONFIRM; CHECKING,
     * INSTALLING and WAITING show only the notice.
     */
    private enum UpdateStep { IDLE, CHECKING, OFFERED, DOWNLOADING, INSTALLING, WAITING, CONFIRM }
    private UpdateStep updateStep = UpdateStep.IDLE;
    /** The settings sheet's update line: the offer, a refusal, progress or the installer's outcome. */
    private String updateNotice = "";
    /** The open settings sheet's update rows, or null. */
    private LinearLayout updateBox;
    /** The running download; a result whose token is no longer this one is dropped. */
    private Object updateToken;
    /**
     * The submitted download job, kept so cancelUpdate can interrupt it with cancel(true).
     */
    private Future<?> updateJob;
    /**
     * Non-null only for a relay download; cancelUpdate and onDestroy close it to end the transfer.
     */
    private UpdateClient updateTransfer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live = this;
        // Three preference files keep theme, composer and read state apart; "briefing_reads" goes
        // straight to BriefingReads below.
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        composer = getSharedPreferences("composer", MODE_PRIVATE);
        journal = new PendingCommandJournal(new AndroidPendingStore(composer));
        reads = new BriefingReads(getSharedPreferences("briefing_reads", MODE_PRIVATE), System.currentTimeMillis());
        // Restores the last tab. BriefingModel.restore is given the stored value and falls back to
        // the briefing when nothing was saved.
        segment = BriefingModel.restore(settings.getInt("segment", BriefingModel.BRIEF));
        // Applied before any view is built, because views take their colours when they are
        // created.
        applyTheme();
        attachments = new Attachments(this, composer, io, new Attachments.Host() {
            @Override public String thread() { return selected; }
            @Override public CoreClient client() { return connection.client(); }
            @Override public boolean busy() { return sending > 0; }
            @Override public void notice(String value) { Toast.makeText(MainActivity.this, value, Toast.LENGTH_SHORT).show(); }
            @Override public void saveResult(String value) {
                new Ui.DialogBuilder(MainActivity.this).setTitle("첨부 저장").setMessage(value).setPositiveButton("확인", null).show();
            }
            @Override public void changed() { updateSendButton(); }
        });
        // savedInstanceState lets the voice controller take back state that onSaveInstanceState
        // stored through voice.saveState.
        voice = new VoiceInputController(this, new VoiceInputController.Host() {
            @Override public String threadId() { return selected; }
            @Override public String draft() { return draft == null ? "" : draft.getText().toString(); }
            @Override public int selectionVersion() { return selectionVersion; }
            @Override public void setDraft(String text) {
                if (draft == null) return;
                draft.setText(text);
                draft.setSelection(text.length());
            }
            @Override public void notice(String text) { Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show(); }
            @Override public void onVoiceState(boolean listening) {
                if (wave == null) return;
                wave.setListening(listening);
                wave.setVisibility(listening ? View.VISIBLE : View.GONE);
            }
            @Override public void onVoiceLevel(float level) { if (wave != null) wave.setLevel(level); }
        }, savedInstanceState);
        connection = new MobileConnection(this);
        // The last argument builds a TokenUsage from a scope's answer body at the current time;
        // threads::containsKey tells the token screen which threads can be opened.
        tokens = new TokenUsageScreen(this, connection, this::render, threads::containsKey, this::openThread,
                (scope, path) -> new TokenUsage(scope.get(path).body, System.currentTimeMillis()));
        // A stored profile that could not be used puts its problem on the pairing screen from the
        // start.
        if (connection.profileProblem() != null) pairingNotice = connection.profileProblem();
        root = new FrameLayout(this);
        setContentView(root);
        // While this view exists, render returns early, so no screen appears until the animation
        // calls back, removes the view and renders for the first time.
        launchLogo = new LaunchLogoView(this, () -> {
            root.removeView(launchLogo);
            launchLogo = null;
            render();
        });
        // An animator scale of zero, or power-save mode, asks the logo for reduced motion; a
        // missing PowerManager counts as not saving.
        float scale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        PowerManager power = getSystemService(PowerManager.class);
        launchLogo.setReducedMotion(scale == 0f || power != null && power.isPowerSaveMode());
        root.addView(launchLogo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        watchNetwork();
        restoreUpdate();
        // A launch by the installer's confirmation intent opens the system prompt at once; any
        // other intent is ignored there.
        confirmInstall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on, and the confirmation check
        // sees it.
        setIntent(intent);
        confirmInstall(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // During the launch animation only the animation resumes; otherwise a connected activity
        // polls at once instead of waiting a full interval.
        if (launchLogo != null) launchLogo.resume();
        else if (connection.client() != null) poll.run();
        if (macPolicy != null) macPolicy.resume();
        attachments.saver.resume();
        tokens.resume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Stops the poll chain so nothing refreshes in the background; onResume starts it again.
        main.removeCallbacks(poll);
        if (launchLogo != null) launchLogo.pause();
        if (macPolicy != null) macPolicy.pause();
        attachments.saver.pause();
        tokens.pause();
        voice.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        voice.saveState(state);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ordered claims: the artifact save first, then attachments, which returns true for the
        // requests it owns, and whatever remains goes to voice.
        if (request == ARTIFACT_SAVE) saveArtifact(result, data);
        else if (!attachments.result(request, result, data)) voice.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        voice.onRequestPermissionsResult(request, permissions, results);
    }

    @Override
    public void onBackPressed() {
        // An open token screen takes the back press first; otherwise closing a thread comes before
        // leaving the activity.
        if (tokens.back()) return;
        if (selected != null) {
            selected = null;
            // Bumping the version makes any snapshot read still in flight fail its sameSelection
            // check.
            selectionVersion++;
            snapshot = null;
            // Nulling the view fields turns updateSendButton, showConversation and showBinding
            // into no-ops until a thread screen is built again.
            conversation = null;
            draft = null;
            sendButton = null;
            glyph = null;
            render();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points here, matching the set in onCreate.
        if (live == this) live = null;
        if (macPolicy != null) macPolicy.destroy();
        attachments.saver.destroy();
        tokens.destroy();
        voice.destroy();
        Ui.dismissAll();
        // networkCallback stays null when no ConnectivityManager was found, so nothing is
        // unregistered then.
        if (networkCallback != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        if (updateTransfer != null) updateTransfer.close();
        connection.destroy();
        // shutdownNow interrupts io work still running; their main posts check isDestroyed before
        // touching views.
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

    /**
     * Only the night bits of uiMode are compared, so other configuration bits do not change the
     * answer.
     */
    private boolean systemDark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private void applyTheme() {
        // ThemePalette.dark turns the stored mode and the system setting into a single dark flag;
        // for "system" the flag follows systemDark.
        Ui.apply(ThemePalette.dark(themeMode(), systemDark()));
        // Platform widgets built with the activity (radio buttons, fields, spinners) take their tints from its theme.
        setTheme(Ui.DARK ? R.style.ArdeTheme : android.R.style.Theme_Material_Light_NoActionBar);
        // The status and navigation bars take the page colour so they match the rebuilt screen.
        getWindow().setStatusBarColor(Ui.PAGE);
        getWindow().setNavigationBarColor(Ui.PAGE);
    }

    private void chooseTheme(String mode) {
        // The mode is normalised by ThemePalette.mode before it is stored, so themeMode reads the
        // same value back.
        settings.edit().putString("theme", ThemePalette.mode(mode)).apply();
        applyTheme();
        rebuild();
    }

    /** Views read the colours when they are built, so a theme change builds the screen anew. */
    private void rebuild() {
        Ui.dismissAll();
        // During the launch animation render is deferred; the animation's callback renders later
        // with the new colours.
        if (launchLogo == null) render();
    }

    // ---- screens

    private void render() {
        // Nothing is drawn while the launch animation is still shown; its callback calls render
        // again.
        if (launchLogo != null) return;
        root.removeAllViews();
        root.setBackgroundColor(Ui.PAGE);
        boolean connected = connection.client() != null;
        // The token screen is bound first, so a screen built below sees whether the briefing is
        // visible.
        tokens.bind(briefingVisible(), false);
        // Without a client the pairing screen wins; with one, a selected thread shows its session
        // view, and otherwise the session list shows.
        root.addView(!connected ? pairingScreen() : selected != null ? threadScreen() : sessionScreen(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The poll is removed before it restarts, so each render leaves exactly one chain when
        // connected and resumed.
        main.removeCallbacks(poll);
        if (connected && resumed) poll.run();
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The same 20 dp padding goes on every side; the session screens override it afterwards.
        int pad = Ui.dp(this, 20);
        column.setPadding(pad, pad, pad, pad);
        return column;
    }

    private LinearLayout header(String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(this, title, 22, Ui.INK, 600);
        Ui.heading(name);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Every header ends with the settings button, so sessionScreen inserts its own button
        // before it.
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
        column.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The input is read when the button is tapped, not when the screen is built.
        Button pair = Ui.textButton(this, "연결", () -> pair(input.getText().toString()));
        // Both buttons are disabled while busy, and pair and connectRelay also return early then.
        pair.setEnabled(!busy);
        column.addView(pair);
        // The relay option appears only when a connect profile is stored.
        if (connection.profile() != null) {
            Button relay = Ui.textButton(this, "Relay로 연결", this::connectRelay);
            relay.setEnabled(!busy);
            column.addView(relay);
        }
        // pairingNotice carries errors, progress and the approval deadline across the re-renders
        // that pair and connectRelay cause.
        TextView notice = Ui.label(this, pairingNotice);
        notice.setSingleLine(false);
        notice.setTag("notice");
        column.addView(notice);
        return Ui.scroll(wrap(column));
    }

    private ScrollView wrap(View content) {
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches short content to the full height of the scroll view.
        scroll.setFillViewport(true);
        scroll.addView(content);
        return scroll;
    }

    // ---- the session screen with its tabs, lists and briefing

    private View sessionScreen() {
        LinearLayout column = column();
        // Side padding is dropped here because the header, tabs and pager each set their own.
        column.setPadding(0, Ui.dp(this, 20), 0, 0);
        LinearLayout top = header("세션");
        top.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 8), 0);
        // Index 1 places the new-session button between the title and the settings button.
        top.addView(Ui.textButton(this, "새 세션", this::newSession), 1);
        column.addView(top);
        if (!notice.isEmpty()) {
            TextView line = Ui.supporting(this, notice);
            line.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
            line.setTag("notice");
            column.addView(line);
        }
        tabs = new SessionTabs(this);
        // One button per label; tab i stands for BriefingModel.ORDER[i]. Counts and styling are
        // set later in showList, not here.
        for (int i = 0; i < BriefingScreen.LABELS.length; i++) {
            int index = i;
            Button tab = new Button(this);
            tab.setOnClickListener(v -> showSegment(BriefingModel.ORDER[index]));
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams strip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        strip.leftMargin = strip.rightMargin = Ui.dp(this, 16);
        column.addView(tabs, strip);
        listHost = new FrameLayout(this);
        briefing = new BriefingScreen(this);
        briefingContent = new LinearLayout(this);
        briefingContent.setOrientation(LinearLayout.VERTICAL);
        briefing.addView(briefingContent);
        column.addView(new SessionPager(this, listHost, new SessionPager.Tabs() {
            // Swipes stay within ORDER: at the first tab has(-1) is false, and at the last has(1)
            // is false.
            @Override public boolean has(int step) { return position() + step >= 0 && position() + step < BriefingModel.ORDER.length; }
            @Override public void go(int step) { showSegment(BriefingModel.ORDER[position() + step]); }
        }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Fills the pager with the current tab's content and sets the tab counts.
        showList();
        return column;
    }

    private int position() {
        // A segment missing from ORDER maps to the first position.
        for (int i = 0; i < BriefingModel.ORDER.length; i++) if (BriefingModel.ORDER[i] == segment) return i;
        return 0;
    }

    private void showSegment(int next) {
        // Tapping the shown tab does nothing; leaving the briefing lets it save its state through
        // leave().
        if (next == segment) return;
        if (segment == BriefingModel.BRIEF) briefing.leave();
        segment = next;
        // Stored at once, so a restart reopens the same tab.
        settings.edit().putInt("segment", segment).apply();
        // Rebinding tells the token screen whether the briefing is still visible after the switch.
        tokens.bind(briefingVisible(), false);
        showList();
    }

    /** Threads of a tab: 전체 all, 현재 those not archived, 대기 those that wait for the person. */
    private List<JSONObject> sessions(int of) {
        // Any value other than 0, 1 and 3 gives an empty list.
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject thread : threads.values()) {
            boolean archived = SessionClosure.archived(thread.optString("status"));
            // For example, an archived thread counts only under 0; a live thread with a pending
            // question counts under 0, 1 and 3.
            if (of == 0 || of == 1 && !archived || of == 3 && !archived && waiting(thread)) list.add(thread);
        }
        return list;
    }

    private boolean waiting(JSONObject thread) {
        JSONObject summary = thread.optJSONObject("summary");
        String status = thread.optString("status");
        // Without a summary, approvals and questions count as zero.
        int approvals = summary == null ? 0 : summary.optInt("pendingApprovals");
        int questions = summary == null ? 0 : summary.optInt("pendingQuestions");
        // A stored pending_<id> entry, meaning an unsettled send, is passed to needsAttention
        // along with the status and the approval count.
        return questions > 0 || UiFormat.needsAttention(status, journal.get("pending_" + thread.optString("id")) != null, approvals);
    }

    /**
     * A fresh array in the map's order, which is the order the host first sent each thread.
     */
    private JSONArray threadArray() { return new JSONArray(threads.values()); }

    private Set<String> pendingThreads() {
        Set<String> pending = new HashSet<>();
        // A thread is pending when the journal still holds its pending_<id> message.
        for (String id : threads.keySet()) if (journal.get("pending_" + id) != null) pending.add(id);
        return pending;
    }

    /** Re-renders the shown tab and the tab counts from the synced threads. */
    private void showList() {
        // Nothing to draw before the session screen exists or while a thread is open.
        if (listHost == null || selected != null) return;
        int unsettled = unsettled().size();
        // The last argument only says whether any send is unsettled: 0 when none, 1 otherwise.
        BriefingModel model = briefing.model(threadArray(), pendingThreads(), reads, unsettled == 0 ? 0 : 1);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            Button tab = (Button) tabs.getChildAt(i);
            // Tab 0 shows the briefing model's count; every other tab shows the number of threads
            // its filter keeps. The count travels as the button's tag.
            tab.setTag(i == 0 ? model.count : sessions(BriefingModel.ORDER[i]).size());
            BriefingScreen.styleFilter(this, tab, i, segment);
        }
        tabs.requestLayout();
        tabs.invalidate();
        if (segment == BriefingModel.BRIEF && tokens.isOpen()) {
            // Shown, the token screen refills itself from its feed; a list refresh keeps it (and its scroll).
            if (listHost.getChildCount() > 0 && listHost.getChildAt(0).getTag() == tokens) return;
            LinearLayout screen = new LinearLayout(this);
            screen.setOrientation(LinearLayout.VERTICAL);
            screen.setTag(tokens);
            // Its divider and date cells run past a 16dp side padding, so it takes back the pager's gutter.
            int gutter = Ui.dp(this, 16);
            screen.setPadding(gutter, 0, gutter, 0);
            // Children are allowed to draw outside the host and its parent, so the negative
            // margins below are not clipped.
            listHost.setClipChildren(false);
            ((FrameLayout) listHost.getParent()).setClipChildren(false);
            tokens.render(screen);
            FrameLayout.LayoutParams bleed = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // With a 16 dp gutter the screen grows 32 dp wider than the host, and its 16 dp
            // padding puts the content back where the pager's gutter would have placed it.
            bleed.leftMargin = bleed.rightMargin = -gutter;
            listHost.removeAllViews();
            listHost.addView(screen, bleed);
            return;
        }
        if (segment == BriefingModel.BRIEF) {
            // The same briefing view is re-added only after it was detached, so a refresh keeps it
            // in place.
            if (briefing.getParent() == null) {
                listHost.removeAllViews();
                listHost.addView(briefing, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            UpdatePolicy.Release update = offeredUpdate;
            // For example, versionName "1.2" with notes "minor" reads "새 버전 1.2 · minor"; empty
            // notes drop the separator.
            String offer = update == null ? "" : "새 버전 " + update.versionName + (update.releaseNotes.isEmpty() ? "" : " · " + update.releaseNotes);
            briefing.show(briefingContent, model, catalog, tokens, unsettled, this::settleAll, this::openThread, this::showLimits,
                    offer, line -> {
                        TextView text = Ui.label(this, offer);
                        text.setSingleLine(false);
                        line.addView(text);
                        line.addView(Ui.textButton(this, "업데이트 보기", this::showSettings));
                    });
            return;
        }
        // Session tabs are rebuilt in full on each refresh.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        List<JSONObject> shown = sessions(segment);
        YunaLanes.render(shown, expandedLanes, selected, new YunaLanes.Rows() {
            @Override public void header(YunaLanes.Group group, boolean expanded) {
                LinearLayout row = Ui.listRow(MainActivity.this);
                row.addView(Ui.text(MainActivity.this, (expanded ? "▾ " : "▸ ") + "YUNA · " + group.name, 15, Ui.INK, 600), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(Ui.text(MainActivity.this, group.status(), 12, Ui.MUTED, 400));
                Ui.onTap(row, () -> {
                    // remove returns false when the key is absent, and the key is then added, so a
                    // tap toggles the group.
                    if (!expandedLanes.remove(group.key)) expandedLanes.add(group.key);
                    showList();
                });
                list.addView(row);
            }
            @Override public void session(JSONObject thread, boolean lane) {
                list.addView(sessionRow(thread, lane));
            }
        });
        // An empty filter shows a placeholder instead of a blank list.
        if (shown.isEmpty()) list.addView(Ui.emptyState(this, "세션 없음", "", null));
        listHost.removeAllViews();
        listHost.addView(Ui.scroll(wrap(list)), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private View sessionRow(JSONObject thread, boolean lane) {
        String id = thread.optString("id");
        LinearLayout row = Ui.listRow(this);
        // Lane rows are indented 24 dp so they read as part of their group.
        row.setPadding(Ui.dp(this, lane ? 24 : 0), Ui.dp(this, 8), 0, Ui.dp(this, 8));
        JSONObject binding = thread.optJSONObject("binding");
        // The logo key is the provider part of the account id; the account id is passed as a
        // fallback.
        row.addView(providerLogo(providerOf(thread), binding == null ? null : binding.optString("accountId")),
                new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Ui.dp(this, 12), 0, 0, 0);
        text.addView(Ui.single(Ui.text(this, displayName(thread), 15, Ui.INK, 500)));
        JSONObject summary = thread.optJSONObject("summary");
        // The last message preview is shortened through BriefingModel.preview and omitted when
        // empty.
        String preview = summary == null ? "" : BriefingModel.preview(summary.optString("lastMessagePreview"));
        text.addView(Ui.single(Ui.text(this, sessionIdentity(thread) + " · " + thread.optString("status")
                + (preview.isEmpty() ? "" : " · " + preview), 12, Ui.MUTED, 400)));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Ui.onTap(row, () -> openThread(id));
        // A long press opens the archive and delete menu; returning true consumes the press.
        row.setOnLongClickListener(v -> {
            sessionMenu(id);
            return true;
        });
        return row;
    }

    /** Applies a sync answer: a full list replaces, a later one merges changes and drops deletions. */
    private void applySync(JSONObject body, boolean full) {
        // A full sync replaces the whole list, so threads the host no longer sends disappear.
        if (full) threads.clear();
        JSONArray changed = body.optJSONArray("threads");
        for (int i = 0; changed != null && i < changed.length(); i++) {
            JSONObject thread = changed.optJSONObject(i);
            // Keyed by id; re-putting an existing id updates it but keeps its place in the
            // LinkedHashMap order.
            if (thread != null) threads.put(thread.optString("id"), thread);
        }
        JSONArray deleted = body.optJSONArray("deleted");
        for (int i = 0; deleted != null && i < deleted.length(); i++) threads.remove(deleted.optString(i));
        // The cursor moves only when the answer carries one; otherwise the next sync reuses the
        // old value.
        if (body.has("seq")) seq = body.optLong("seq");
        // Read marks for threads that are gone are dropped.
        reads.prune(threadArray());
    }

    /** One sync at a time through listGate; the catalog comes along until it is loaded. */
    private void refreshSessions(boolean forced) {
        CoreClient client = connection.client();
        if (client == null) return;
        // begin returns 0 when the gate refuses a new sync; the poll tries again on its next run.
        long id = listGate.begin(forced);
        if (id == 0) return;
        long ticket = connection.ticket();
        // The cursor is captured now. A null cursor asks for a full list, and the answer is
        // applied as full.
        Long after = seq;
        // The catalog rides along with a sync only until a first copy is loaded.
        boolean needCatalog = catalog == null;
        io.execute(() -> {
            JSONObject body = null, loaded = null;
            Exception failure = null;
            try {
                body = client.get(ProtocolRules.syncPath(after, null)).body;
                if (needCatalog) loaded = client.get("/v1/catalog").body;
            } catch (Exception error) {
                failure = error;
            }
            JSONObject synced = body, fresh = loaded;
            Exception problem = failure;
            main.post(() -> {
                // Currency is read before finish releases the gate. An answer from a replaced gate
                // id or an earlier connection is dropped.
                boolean current = listGate.current(id) && connection.current(client, ticket);
                boolean again = listGate.finish(id);
                if (!current || isDestroyed()) return;
                if (problem != null) {
                    // A failed sync changes nothing; failed disconnects only on a 401 or a revoked
                    // connection.
                    failed(problem);
                    return;
                }
                applySync(synced, after == null);
                if (fresh != null) catalog = fresh;
                tokens.updateLinks();
                // The briefing may hold the refresh back, for example while the person is using
                // it; it then runs showList itself later.
                if (!briefing.defer(this::showList)) showList();
                // When finish reports that another sync was asked for meanwhile, one more runs
                // now.
                if (again) refreshSessions(false);
            });
        });
    }

    private void loadCatalog(String path, Runnable done) {
        CoreClient client = connection.client();
        if (client == null) return;
        // done runs after success and failure alike, so busy buttons reset. Callers that retry
        // check catalog first, so a failed load does not loop. If the connection changed, done is
        // never called.
        background(client, () -> client.get(path).body, (fresh, problem) -> {
            if (problem != null) failed(problem);
            else catalog = fresh;
            done.run();
        });
    }

    /** Runs work on io and hands its answer, or its failure, to done on main while the connection that started it holds. */
    private <T> void background(CoreClient client, Callable<T> work, BiConsumer<T, Exception> done) {
        // The ticket is taken on the calling thread, so work started for one connection cannot
        // reach done after a new pairing.
        long ticket = connection.ticket();
        io.execute(() -> {
            T answer = null;
            Exception failure = null;
            try {
                answer = work.call();
            } catch (Exception error) {
                failure = error;
            }
            T result = answer;
            Exception problem = failure;
            main.post(() -> {
                // A dropped answer reaches neither done nor failed.
                if (connection.current(client, ticket) && !isDestroyed()) done.accept(result, problem);
            });
        });
    }

    // ---- the session view

    private View threadScreen() {
        // A thread missing from the list gives an empty object, so the title falls back to the
        // untitled name.
        JSONObject thread = threads.getOrDefault(selected, new JSONObject());
        LinearLayout column = column();
        column.setPadding(0, Ui.dp(this, 12), 0, 0);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.iconButton(this, icon("arrow_left", Ui.INK, 20), "뒤로", false, this::onBackPressed),
                new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        TextView title = Ui.single(Ui.text(this, displayName(thread), 18, Ui.INK, 600));
        Ui.heading(title);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Captured so the menu acts on this thread even if the selection changes before the tap.
        String id = selected;
        JSONObject summary = thread.optJSONObject("summary");
        String result = summary == null ? "" : summary.optString("lastResultPreview");
        // The summary button appears only when the host sent a last result preview.
        if (!result.isEmpty()) top.addView(Ui.textButton(this, "요약", () -> ArtifactViewer.showSummary(this, displayName(thread), result)));
        top.addView(Ui.textButton(this, "⋯", () -> sessionMenu(id)));
        column.addView(top);
        workers = new LinearLayout(this);
        workers.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        // Worker chips sit in a horizontal scroll above the conversation, and showWorkers fills
        // them.
        column.addView(Ui.scroll(horizontal(workers)));
        FrameLayout stage = new FrameLayout(this);
        // The stage stacks the brand background, the scrolling conversation and the accent motion
        // on top of each other.
        stage.addView(new ChatBrandBackground(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        conversation = new LinearLayout(this);
        conversation.setOrientation(LinearLayout.VERTICAL);
        conversation.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        conversationScroll = Ui.scroll(new ScrollView(this));
        conversationScroll.addView(conversation);
        stage.addView(conversationScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        motion = new AccentMotionView(this);
        stage.addView(motion, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        column.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        jobsLine = Ui.supporting(this, "");
        jobsLine.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        column.addView(jobsLine);
        column.addView(bindingBar());
        column.addView(composer());
        // Clearing the stamp forces the first showConversation to build the bubbles.
        shownStamp = null;
        showConversation();
        return column;
    }

    private HorizontalScrollView horizontal(View content) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    private View composer() {
        // The thread is captured so the draft listener keeps writing under this thread's key even
        // after the selection moves.
        String thread = selected;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 8));
        draft = new EditText(this);
        draft.setHint("메시지");
        draft.setTag("composer");
        draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        draft.setMaxLines(6);
        Ui.field(this, draft);
        // The stored draft for this thread is put back when the view is built.
        String stored = composer.getString("draft_" + thread, "");
        draft.setText(stored == null ? "" : stored);
        draft.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                // The draft is kept per session, so it survives a restart.
                composer.edit().putString("draft_" + thread, text.toString()).commit();
                // The voice controller is told of each edit with the thread it belongs to.
                voice.onDraftChanged(thread, text.toString());
                updateSendButton();
            }
        });
        ClipGlyph clip = new ClipGlyph(this);
        clip.setBounds(0, 0, Ui.dp(this, 24), Ui.dp(this, 24));
        row.addView(Ui.iconButton(this, clip, "첨부", false, attachments::pick), new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        row.addView(draft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.textButton(this, "음성", () -> {
            if (voice.isActive()) voice.stop();
            else voice.start();
        }));
        sendButton = new SendButton(this);
        // One button sends or stops: an empty composer on a running session means stop.
        sendButton.setOnClickListener(v -> {
            if (stopOffered()) interrupt();
            else send();
        });
        row.addView(sendButton, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        updateSendButton();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        wave = new VoiceWaveView(this);
        wave.setColor(Ui.ACCENT);
        wave.setVisibility(View.GONE);
        box.addView(wave, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 32)));
        LinearLayout staged = new LinearLayout(this);
        staged.setOrientation(LinearLayout.VERTICAL);
        staged.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 4), 0);
        ScrollView stagedScroll = new ScrollView(this);
        stagedScroll.addView(staged);
        box.addView(stagedScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Staged attachment rows are mounted into their own scroll box above the input row.
        attachments.mount(staged);
        box.addView(row);
        return box;
    }

    private JSONObject shownThread() {
        // The snapshot's copy of the thread is preferred, since it is refreshed more often than
        // the synced list.
        JSONObject thread = snapshot == null ? null : snapshot.optJSONObject("thread");
        return thread != null ? thread : threads.getOrDefault(selected, new JSONObject());
    }

    private boolean running() {
        return live(shownThread().optString("status"));
    }

    /** Queued, running or being stopped. */
    private static boolean live(String status) {
        return UiPolicy.canCancel(status) || "cancel_requested".equals(status);
    }

    /** The statuses of the shown snapshot's jobs that can still be stopped or are stopping. */
    private List<String> activeJobs() {
        List<String> active = new ArrayList<>();
        JSONArray jobs = snapshot == null ? null : snapshot.optJSONArray("jobs");
        for (int i = 0; jobs != null && i < jobs.length(); i++) {
            // Each job counts when live() accepts its status, so jobs that are already stopping
            // are included.
            String status = jobs.optJSONObject(i).optString("status");
            if (live(status)) active.add(status);
        }
        return active;
    }

    /** Whether any job of the shown snapshot can still be stopped. */
    private boolean cancellable() {
        JSONArray jobs = snapshot == null ? null : snapshot.optJSONArray("jobs");
        for (int i = 0; jobs != null && i < jobs.length(); i++) {
            if (UiPolicy.canCancel(jobs.optJSONObject(i).optString("status"))) return true;
        }
        return false;
    }

    /** A running session with an empty composer offers stop instead of send. */
    private boolean stopOffered() {
        return running() && draft.getText().toString().trim().isEmpty();
    }

    private void updateSendButton() {
        if (sendButton == null) return;
        // With an empty draft, a session that is not running gives a disabled send button.
        boolean empty = draft.getText().toString().trim().isEmpty();
        boolean stop = stopOffered();
        // When stop is offered, the button is enabled only if some job can still be cancelled and
        // no interrupt is running; otherwise it is enabled when the draft has text. Sending or
        // interrupting marks it busy.
        sendButton.state(!empty, stop, sending > 0 || interrupting, stop ? cancellable() && !interrupting : !empty);
    }

    private void openThread(String id) {
        // Opening a thread marks it read first, so the briefing stops flagging it.
        reads.mark(id, System.currentTimeMillis());
        if (segment == BriefingModel.BRIEF && briefing != null) briefing.leave();
        // The version changes only for a different thread, so reopening the same thread from a
        // chip keeps an in-flight read valid.
        if (!id.equals(selected)) selectionVersion++;
        selected = id;
        // A cached snapshot for this connection and thread is shown at once, before any network
        // read.
        RecentConversations.Entry entry = recent.get(connection.ticket(), id);
        snapshot = entry == null ? null : entry.snapshot;
        presentation = entry == null ? null : entry.presentation;
        render();
        // A fresh read is made only when needsRead finds the cache missing or older than the
        // thread's updatedAt.
        if (RecentConversations.needsRead(entry, threads.getOrDefault(id, new JSONObject()).optString("updatedAt"), false, System.currentTimeMillis())) {
            loadSnapshot();
        }
        // Stored sends are checked only while no post is in flight, so a message is not settled
        // while its own post runs.
        if (sending == 0) settle(id);
    }

    /** Reads the shown session's snapshot; one read at a time, applied only to the same selection. */
    private void loadSnapshot() {
        CoreClient client = connection.client();
        String thread = selected;
        if (client == null || thread == null) return;
        // A read already running makes begin return 0; the poll will ask again.
        long id = snapshotGate.begin(false);
        if (id == 0) return;
        long ticket = connection.ticket();
        // The version is captured with the thread id so sameSelection can reject an answer meant
        // for another visit.
        int version = selectionVersion;
        io.execute(() -> {
            CoreClient.Response response = null;
            Exception failure = null;
            try {
                response = client.get("/v1/threads/" + thread);
            } catch (Exception error) {
                failure = error;
            }
            CoreClient.Response answer = response;
            Exception problem = failure;
            main.post(() -> {
                // Currency is read before finish releases the gate, the same order refreshSessions
                // uses.
                boolean current = snapshotGate.current(id);
                snapshotGate.finish(id);
                if (!current || !connection.current(client, ticket) || isDestroyed()
                        || !WorkerHeaderPolicy.sameSelection(thread, version, selected, selectionVersion)) return;
                if (problem != null) {
                    // A thread the host no longer serves is closed and dropped from the list; say
                    // then renders the list because selected is null.
                    if (SessionClosure.unavailable(RequestFailure.authenticatedStatus(problem), code(problem))) {
                        selected = null;
                        threads.remove(thread);
                        say("세션을 더 이상 열 수 없습니다.");
                    } else failed(problem);
                    return;
                }
                accept(thread, answer.body, ticket);
            });
        });
    }

    private void accept(String thread, JSONObject incoming, long ticket) {
        JSONObject fresh = incoming.optJSONObject("thread");
        // An answer without a thread object changes nothing.
        if (fresh == null) return;
        // BindingChange.acceptProjection decides whether the incoming thread may replace the one
        // shown; a refused answer is ignored.
        if (snapshot != null && !BindingChange.acceptProjection(snapshot.optJSONObject("thread"), fresh)) return;
        snapshot = incoming;
        presentation = ConversationPresentation.prepare(incoming);
        // The cache entry is keyed by ticket, so openThread after a new pairing does not reuse it.
        recent.put(ticket, thread, incoming, presentation, System.currentTimeMillis());
        // The list entry takes the fresher thread too, so the tab counts follow the open session.
        threads.put(thread, fresh);
        JSONArray jobs = incoming.optJSONArray("jobs");
        // Without jobs the cue sees empty ids and statuses.
        JSONObject last = jobs == null || jobs.length() == 0 ? new JSONObject() : jobs.optJSONObject(jobs.length() - 1);
        // Only the last job is judged; the completion_cue setting is passed in as well.
        if (cue.observe(thread, last.optString("id"), last.optString("status"), fresh.optString("status"), settings.getBoolean("completion_cue", false))) {
            motion.playComplete();
            notifyCompletion(displayName(fresh));
        }
        showConversation();
    }

    private void notifyCompletion(String title) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with an existing id leaves it in place, so calling this on every
        // completion is harmless.
        manager.createNotificationChannel(new NotificationChannel("completion", "응답 완료", NotificationManager.IMPORTANCE_DEFAULT));
        // A fixed id of 1 makes each completion replace the previous notification.
        manager.notify(1, new Notification.Builder(this, "completion").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("응답이 끝났습니다").setContentText(title).setAutoCancel(true).build());
    }

    /** Builds the messages, tool history, pending sends and approvals of the shown snapshot. */
    private void showConversation() {
        if (conversation == null || selected == null) return;
        // For example, contentStamp "c7" with nothing pending, no sends and no interrupt gives
        // "c7||0|false"; a change to any part forces a rebuild.
        String stamp = (presentation == null ? "" : presentation.contentStamp) + "|" + composer.getString("pending_" + selected, "")
                + "|" + sending + "|" + interrupting;
        // The button, worker chips and binding bar update even when the bubbles are unchanged.
        updateSendButton();
        showWorkers();
        showBinding();
        if (stamp.equals(shownStamp)) return;
        shownStamp = stamp;
        // Whether the view was at the bottom is read before the rebuild, so only a reader already
        // there is carried along.
        boolean bottom = !conversationScroll.canScrollVertically(1);
        conversation.removeAllViews();
        String thread = selected;
        Set<String> ids = new HashSet<>();
        JSONArray messages = snapshot == null ? null : snapshot.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            ids.add(message.optString("id"));
            conversation.addView(bubble(thread, message, null));
        }
        // Confirmed messages not yet in the snapshot are shown from their stored receipts.
        for (String receipt : receipts.missing(connection.ticket(), thread, ids, true)) {
            try {
                conversation.addView(bubble(thread, new JSONObject(receipt), "전송됨"));
            } catch (JSONException ignored) {
                // A receipt is stored from an answer that parsed; nothing to show otherwise.
            }
        }
        String pending = composer.getString("pending_" + thread, null);
        if (pending != null) {
            try {
                JSONObject local = new JSONObject(pending);
                // The outbox state picks the label. Anything that is neither sending, queued nor
                // failed reads "전송 확인 필요", meaning its outcome is still unknown.
                MessageOutbox.State state = outbox.state(thread, local.optString("id"), local.optString("status"));
                conversation.addView(bubble(thread, new JSONObject().put("role", "user").put("text", local.optString("text")),
                        state == MessageOutbox.State.SENDING ? "전송 중" : state == MessageOutbox.State.QUEUED ? "대기 중"
                                : state == MessageOutbox.State.FAILED ? "실패" : "전송 확인 필요"));
            } catch (JSONException ignored) {
                // A malformed record shows nothing; recovery handles it.
            }
        }
        JSONArray approvals = snapshot == null ? null : snapshot.optJSONArray("approvals");
        for (int i = 0; approvals != null && i < approvals.length(); i++) {
            JSONObject approval = approvals.optJSONObject(i);
            // Only approvals whose status is "pending" get a card.
            if ("pending".equals(approval.optString("status"))) conversation.addView(approvalCard(thread, approval));
        }
        List<String> jobs = activeJobs();
        if (!changing) jobsLine.setText(jobs.isEmpty() ? "" : "작업 · " + String.join(", ", jobs)); // a permission switch shows its progress there
        // The new content's height is known only once it is laid out, so the view follows it then.
        if (bottom) conversationScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                conversationScroll.scrollTo(0, conversation.getHeight());
            }
        });
    }

    private View bubble(String thread, JSONObject message, String state) {
        boolean user = "user".equals(message.optString("role"));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 12);
        box.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
        // Only user messages get a filled background.
        if (user) box.setBackground(Ui.shape(this, Ui.SELECTED, 0, 12));
        String text = message.optString("text");
        List<Markup.Block> blocks = Markup.readingBlocks(text);
        // The key combines thread, id, role and text, so a message with changed text is folded
        // afresh.
        String key = MessageDensity.key(thread, message.optString("id"), message.optString("role"), text);
        // User and assistant messages use different fold rules; an assistant's status is
        // considered too.
        boolean fold = user ? MessageDensity.shouldFoldUser(text) : MessageDensity.shouldFold(message.optString("status"), text);
        if (fold) {
            // The first visible blocks form the preview and the rest the hidden part. For example,
            // with visible 2 out of 5 blocks, blocks 0 and 1 show and 2 to 4 fold.
            int visible = Markup.visibleBlocks(blocks, MessageDensity.PREVIEW_BLOCKS, MessageDensity.PREVIEW_CHARS);
            box.addView(new Fold(blocks(blocks.subList(0, visible)), blocks(blocks.subList(visible, blocks.size())), "메시지 전체",
                    folds.getOrDefault(key, false), open -> folds.put(key, open)));
        } else {
            box.addView(blocks(blocks));
        }
        if (state != null) box.addView(Ui.text(this, state, 12, Ui.MUTED, 400));
        JSONArray files = message.optJSONArray("attachments");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file != null) box.addView(Ui.textButton(this, "저장 · " + file.optString("name"), () -> attachments.save(file)));
        }
        // Artifacts go only under assistant messages that the presentation owns, and are matched
        // by turnId.
        JSONArray artifacts = snapshot == null || user || presentation == null || !presentation.owns(message) ? null : snapshot.optJSONArray("artifacts");
        for (int i = 0; artifacts != null && i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.optJSONObject(i);
            if (artifact.optString("turnId").equals(message.optString("turnId"))) {
                box.addView(Ui.textButton(this, "산출물 · " + artifact.optString("name"), () -> openArtifact(thread, artifact)));
            }
        }
        // The tool history is attached under the same condition, so it appears once per owned
        // turn.
        if (!user && presentation != null && presentation.owns(message)) {
            View tools = toolHistory(presentation.tools(message.optString("turnId")));
            if (tools != null) box.addView(tools);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, 8);
        box.setLayoutParams(params);
        return box;
    }

    /** Markdown blocks as text views, inline marks through RichText. */
    private LinearLayout blocks(List<Markup.Block> blocks) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (Markup.Block block : blocks) {
            // A numbered block uses its info as the number, so info 3 gives "3. ".
            String prefix = block.type == Markup.BULLET ? "• " : block.type == Markup.NUMBERED ? block.info + ". " : "";
            boolean heading = block.type == Markup.HEADING || block.type == Markup.SUBHEADING;
            // Code keeps its raw text; every other block goes through RichText for inline marks.
            TextView view = Ui.text(this, block.type == Markup.CODE ? block.text : TextUtils.concat(prefix, RichText.spans(block.text)),
                    heading ? 16 : 15, block.type == Markup.QUOTE ? Ui.MUTED : Ui.INK, heading ? 600 : 400);
            if (block.type == Markup.CODE) {
                view.setTypeface(Ui.mono());
                view.setBackground(Ui.shape(this, Ui.CODE_BG, 0, 4));
            }
            view.setTextIsSelectable(true);
            // Quotes and bullets are indented 12 dp; other blocks sit flush.
            view.setPadding(Ui.dp(this, block.type == Markup.QUOTE || block.type == Markup.BULLET ? 12 : 0), Ui.dp(this, 2), 0, Ui.dp(this, 2));
            column.addView(view);
        }
        return column;
    }

    /** A turn's tool events: a started row and its completed row of the same run show as one. */
    private View toolHistory(List<JSONObject> events) {
        // A turn without tool events adds nothing to its bubble.
        if (events.isEmpty()) return null;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        List<JSONObject> shown = new ArrayList<>();
        // A later event of the same run replaces the last earlier one in place. For example, A
        // started, B started, A completed gives two rows: A completed, then B started.
        for (JSONObject event : events) {
            JSONObject paired = null;
            for (JSONObject earlier : shown) {
                if (ToolHistoryPolicy.sameRun(earlier.optString("capability"), earlier.optString("action"), earlier.optString("key"),
                        earlier.optString("runId"), event.optString("capability"), event.optString("action"),
                        event.optString("key"), event.optString("runId"))) paired = earlier;
            }
            if (paired != null) shown.set(shown.indexOf(paired), event);
            else shown.add(event);
        }
        for (JSONObject event : shown) {
            TextView row = Ui.text(this, ("completed".equals(event.optString("kind")) ? "✓ " : "… ") + event.optString("title")
                    + (event.optString("detail").isEmpty() ? "" : " · " + event.optString("detail")), 13, Ui.MUTED, 400);
            body.addView(row);
        }
        // The fold's title counts the merged rows, not the raw events.
        return new Fold(Ui.text(this, "도구 " + shown.size(), 13, Ui.MUTED, 500), body, "도구 기록", false, open -> {});
    }

    /** The worker header: the parent and the sibling or child sessions of an orchestrated session. */
    private void showWorkers() {
        if (workers == null) return;
        workers.removeAllViews();
        JSONObject thread = shownThread();
        // A JSON null parent is treated as none.
        String parent = thread.isNull("parentThreadId") ? "" : thread.optString("parentThreadId");
        // The root of the group is the parent when there is one, else the shown thread itself.
        String rootId = parent.isEmpty() ? selected : parent;
        for (JSONObject other : threads.values()) {
            String id = other.optString("id");
            String otherParent = other.isNull("parentThreadId") ? "" : other.optString("parentThreadId");
            // Members are the parent, every thread whose parent is the root (siblings, or children
            // of a root) and whatever WorkerHeaderPolicy.directChild accepts.
            boolean member = id.equals(rootId) && !parent.isEmpty() || rootId.equals(otherParent)
                    || WorkerHeaderPolicy.directChild(selected, parent, otherParent);
            // The shown thread gets no chip of its own.
            if (!member || id.equals(selected)) continue;
            JSONObject summary = other.optJSONObject("summary");
            String status = other.optString("status");
            boolean active = WorkerHeaderPolicy.active(status, summary == null ? 0 : summary.optInt("activeJobs"));
            boolean attention = WorkerHeaderPolicy.attention(status, summary == null ? 0 : summary.optInt("pendingApprovals"));
            // Attention takes the "! " mark ahead of the active "● " mark.
            Button chip = Ui.chip(this, (attention ? "! " : active ? "● " : "") + displayName(other), () -> openThread(id));
            workers.addView(chip);
        }
    }

    // ---- the session's binding

    private View bindingBar() {
        JSONObject binding = BindingChange.effective(shownThread());
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        bindingLabel = Ui.textButton(this, sessionIdentity(shownThread()), this::switchModel);
        bindingLabel.setTag("binding");
        bar.addView(bindingLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // A one-slot array lets the click lambda reach the button it belongs to.
        CatalogRefreshButton[] refresh = new CatalogRefreshButton[1];
        refresh[0] = new CatalogRefreshButton(this, icon("refresh", Ui.INK, 20), () -> {
            refresh[0].setBusy(true);
            loadCatalog("/v1/catalog?usage=refresh", () -> refresh[0].setBusy(false));
        });
        bar.addView(refresh[0]);
        // "effort" is the placeholder label when the binding has no effort.
        effortButton = Ui.textButton(this, binding == null || binding.optString("effort").isEmpty() ? "effort" : binding.optString("effort"), this::switchEffort);
        bar.addView(effortButton);
        bolt = new FastBoltView(this);
        bolt.setOnClickListener(v -> toggleFast());
        bar.addView(bolt, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 48)));
        glyph = new PermissionGlyph(this);
        glyph.setOnClickListener(v -> nextPermission());
        bar.addView(glyph, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 48)));
        showBinding();
        return bar;
    }

    private void showBinding() {
        // A null glyph means no session view is built, so there is nothing to update.
        if (glyph == null) return;
        JSONObject binding = BindingChange.effective(shownThread());
        bindingLabel.setText(sessionIdentity(shownThread()));
        effortButton.setText(binding == null || binding.optString("effort").isEmpty() ? "effort" : binding.optString("effort"));
        bolt.setActive(fast(binding));
        bolt.setContentDescription(fast(binding) ? "Fast 켜짐, 눌러서 끄기" : "Fast 꺼짐, 눌러서 켜기");
        glyph.setMode(binding == null ? "" : binding.optString("permissionMode"));
    }

    private JSONObject account(String id) {
        // A linear search by id; a missing catalog or id gives null.
        JSONArray accounts = catalog == null ? null : catalog.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("id").equals(id)) return accounts.optJSONObject(i);
        }
        return null;
    }

    private JSONObject model(JSONObject account, String id) {
        JSONArray models = account == null ? null : account.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            if (models.optJSONObject(i).optString("id").equals(id)) return models.optJSONObject(i);
        }
        return null;
    }

    /** Why the account and model cannot change now, or null. */
    private String blockReason() {
        JSONObject thread = shownThread();
        JSONObject summary = thread.optJSONObject("summary");
        // Everything that can block a change is passed in: status, live jobs, approvals, a stored
        // send, a running change, a send in flight and a missing client.
        return BindingChange.blockReason(thread.optString("status"), activeJobs().size(), summary == null ? 0 : summary.optInt("pendingApprovals"),
                composer.getString("pending_" + selected, null) != null, changing, sending > 0, connection.client() == null);
    }

    /** Shows why the binding cannot change now; true when it cannot. */
    private boolean blocked() {
        String reason = blockReason();
        if (reason != null) new Ui.DialogBuilder(this).setTitle("바꿀 수 없음").setMessage(reason).setPositiveButton("확인", null).show();
        return reason != null;
    }

    private void switchModel() {
        // The blocking check runs before the catalog load, so a blocked session never starts one.
        if (blocked()) return;
        if (catalog == null) {
            // The retry runs only when the load produced a catalog, so a failure does not loop.
            loadCatalog("/v1/catalog", () -> { if (catalog != null) switchModel(); });
            return;
        }
        JSONObject binding = BindingChange.effective(shownThread());
        List<ResourcePicker.Item> items = new ArrayList<>();
        // Accounts are ordered by their use among the synced sessions.
        for (JSONObject account : SessionOrder.recent(catalog.optJSONArray("accounts"), threadArray())) {
            String id = account.optString("id");
            items.add(accountItem(account, id, binding != null && id.equals(binding.optString("accountId")), () -> switchModel(account)));
        }
        ResourcePicker.show(this, "계정", "이 세션의 계정을 고르세요.", "계정 검색", items);
    }

    private void switchModel(JSONObject account) {
        JSONObject binding = BindingChange.effective(shownThread());
        List<ResourcePicker.Item> items = new ArrayList<>();
        JSONArray models = account.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            String id = model.optString("id");
            // A row is current only when both the model and the account match the binding.
            boolean current = binding != null && id.equals(binding.optString("modelId")) && account.optString("id").equals(binding.optString("accountId"));
            items.add(modelItem(account, model, current, () -> {
                JSONArray efforts = model.optJSONArray("efforts");
                String effort = binding == null ? "" : binding.optString("effort");
                // An effort the new model lists is kept; otherwise its first effort is used. For
                // example, "high" against ["low","medium"] becomes "low".
                if (efforts != null && !efforts.toString().contains("\"" + effort + "\"")) effort = efforts.optString(0);
                // A permission the new account lacks is lowered to read-only.
                JSONArray modes = account.optJSONArray("permissionModes");
                String mode = binding == null ? "" : binding.optString("permissionMode");
                if (modes != null && !modes.toString().contains("\"" + mode + "\"")) mode = "read-only";
                // Fields are sent as name and value pairs.
                changeBinding(binding, "accountId", account.optString("id"), "modelId", id, "effort", effort, "permissionMode", mode);
            }));
        }
        ResourcePicker.showModels(this, SessionIdentity.accountLabel(account.optString("id")), "모델을 고르세요.", items, this::switchModel);
    }

    private void switchEffort() {
        JSONObject binding = BindingChange.effective(shownThread());
        JSONObject account = binding == null ? null : account(binding.optString("accountId"));
        JSONObject model = model(account, binding == null ? "" : binding.optString("modelId"));
        // Without the model the catalog is loaded when it is missing; with a catalog that lacks
        // the model nothing happens.
        if (model == null) {
            if (catalog == null) loadCatalog("/v1/catalog", () -> { if (catalog != null) switchEffort(); });
            return;
        }
        // The block check comes after the model lookup, so a missing catalog is loaded first.
        if (blocked()) return;
        EffortChoices choices = new EffortChoices(account, model, binding.optString("effort"));
        new Ui.DialogBuilder(this).setTitle("추론 강도")
                .setSingleChoiceItems(choices.labels().toArray(new CharSequence[0]), choices.selected, (dialog, which) -> {
                    dialog.dismiss();
                    EffortChoices.Choice choice = choices.rows.get(which);
                    // Some efforts come with a different model, so both fields change together.
                    if (choices.byModel) changeBinding(binding, "modelId", choice.modelId(), "effort", choice.effort);
                    else changeBinding(binding, "effort", choice.effort);
                }).show();
    }

    private static boolean fast(JSONObject binding) {
        // Fast holds when the tier reads as fast or the model id belongs to a fast family.
        return binding != null && ("fast".equals(BindingChange.tier(binding.optString("serviceTier")))
                || ModelFamily.fast(binding.optString("modelId")));
    }

    /** The fast tier: on sets serviceTier fast; off drops it and moves a -fast model to its standard option. */
    private void toggleFast() {
        JSONObject binding = BindingChange.effective(shownThread());
        if (binding == null || blocked()) return;
        String modelId = binding.optString("modelId");
        // Turning fast on only sets the tier and keeps the model.
        if (!fast(binding)) {
            changeBinding(binding, "serviceTier", "fast");
            return;
        }
        List<String[]> options = new ArrayList<>();
        JSONObject account = account(binding.optString("accountId"));
        JSONArray models = account == null ? null : account.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            String id = models.optJSONObject(i).optString("id");
            // Each option is label, id and "fast" or empty, the form ModelSpeedPolicy.exactIndex
            // searches.
            options.add(new String[] {SessionIdentity.modelLabel(id), id, ModelFamily.fast(id) ? "fast" : ""});
        }
        // A fast model loses its last five characters, the length of "-fast": "m1-fast" (7)
        // becomes "m1". Without an exact match the model stays, and only the tier is cleared.
        int standard = ModelSpeedPolicy.exactIndex(options, ModelFamily.fast(modelId) ? modelId.substring(0, modelId.length() - 5) : modelId);
        changeBinding(binding, "serviceTier", "", "modelId", standard >= 0 ? options.get(standard)[1] : modelId);
    }

    /** Sends the binding with the given fields changed; the answer is judged by BindingChange.receipt. */
    private void changeBinding(JSONObject binding, String... fields) {
        String thread = selected;
        JSONObject current = shownThread();
        // The expected revision lets the host refuse a change based on an older binding; a 409
        // answer is reported as stale below.
        int revision = current.optInt("bindingRevision", 0);
        JSONObject next;
        try {
            // The binding is copied through its text, so the given object is left unchanged.
            next = new JSONObject(binding.toString());
            // Fields must come in pairs; an odd count would run past the end of the array.
            for (int i = 0; i < fields.length; i += 2) next.put(fields[i], fields[i + 1]);
            // An empty tier removes the key, which is how toggleFast turns fast off.
            if (next.optString("serviceTier").isEmpty()) next.remove("serviceTier");
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        // Set before the request, so blockReason refuses a second change until one of the
        // callbacks clears it.
        changing = true;
        call("POST", "/v1/threads/" + thread + "/binding", bindingBody(next, revision), CoreClient.actionKey(), response -> {
            changing = false;
            JSONObject answered = response.body.optJSONObject("thread");
            Toast.makeText(this, BindingChange.receipt(response.status, thread, revision, next, answered).label, Toast.LENGTH_SHORT).show();
            // The answer is shown only if the same thread is still open; the toast appears either
            // way.
            if (answered != null && thread.equals(selected)) accept(thread, response.body, connection.ticket());
        }, error -> {
            changing = false;
            Toast.makeText(this, RequestFailure.authenticatedStatus(error) == 409
                    ? STALE_BINDING : BindingChange.Result.UNKNOWN.label, Toast.LENGTH_SHORT).show();
            // After any failure the snapshot is read again so the bar shows the host's state.
            loadSnapshot();
        });
    }

    private static final String STALE_BINDING = "다른 곳에서 설정이 먼저 바뀌었습니다. 새 상태를 확인하세요.";

    private static JSONObject bindingBody(JSONObject binding, int revision) {
        try {
            return new JSONObject().put("binding", binding).put("expectedRevision", revision);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A tap on the shield moves to the next supported permission; PermissionSwitch runs the switch. */
    private void nextPermission() {
        JSONObject binding = BindingChange.effective(shownThread());
        JSONObject account = binding == null ? null : account(binding.optString("accountId"));
        if (account == null) {
            if (catalog == null) loadCatalog("/v1/catalog", () -> { if (catalog != null) nextPermission(); });
            return;
        }
        List<String> modes = new ArrayList<>();
        JSONArray supported = account.optJSONArray("permissionModes");
        for (int i = 0; supported != null && i < supported.length(); i++) modes.add(supported.optString(i));
        List<String> enabled = new ArrayList<>();
        for (ExecutionPermission.Choice choice : ExecutionPermission.choices(modes)) if (choice.enabled) enabled.add(choice.id);
        if (enabled.isEmpty()) return;
        // A current mode that is not enabled gives -1, so the cycle starts at the first. For
        // example, with [a,b,c] and current c, (2+1)%3 picks a.
        int at = enabled.indexOf(binding.optString("permissionMode"));
        switchPermission(enabled.get((at + 1) % enabled.size()));
    }

    private void switchPermission(String mode) {
        CoreClient client = connection.client();
        String thread = selected;
        // The stored binding is used, not the effective one, since PermissionSwitch compares it
        // with the host's copy.
        JSONObject original = shownThread().optJSONObject("binding");
        int revision = shownThread().optInt("bindingRevision", 0);
        JSONObject known = catalog;
        // Nothing starts without a client or a stored binding, or while another change runs.
        if (client == null || original == null || changing) return;
        long ticket = connection.ticket();
        changing = true;
        jobsLine.setText("실행 권한 변경 중 · " + PermissionGlyph.label(mode));
        io.execute(() -> {
            String result;
            try {
                if (!PermissionSwitch.supported(known, original, mode)) {
                    result = "이 계정에서 쓸 수 없는 실행 권한입니다.";
                } else {
                    JSONObject state = client.get("/v1/threads/" + thread).body;
                    // A thread whose binding or revision moved since the tap throws, and the catch
                    // reports that as stale.
                    if (!PermissionSwitch.original(state, thread, revision, original)) throw new IllegalStateException("changed");
                    boolean interrupted = false;
                    result = "실행 권한을 바꾸지 못했습니다.";
                    // At most 120 rounds with 500 ms between reads caps the waiting at about a
                    // minute of sleep; a loop that ends without APPLY keeps the failure text.
                    for (int round = 0; round < 120; round++) {
                        PermissionSwitch.Step step = PermissionSwitch.step(state, interrupted);
                        if (step == PermissionSwitch.Step.BLOCK) break;
                        if (step == PermissionSwitch.Step.APPLY) {
                            JSONObject next = PermissionSwitch.binding(original, mode);
                            CoreClient.Response answer = client.mutate("POST", "/v1/threads/" + thread + "/binding",
                                    bindingBody(next, revision), CoreClient.actionKey());
                            result = PermissionSwitch.receipt(answer.status, answer.body, thread, revision, next)
                                    ? "실행 권한 · " + PermissionGlyph.label(mode) : BindingChange.Result.UNKNOWN.label;
                            break;
                        }
                        if (step == PermissionSwitch.Step.INTERRUPT) {
                            // The interrupt is sent once; the flag tells later steps that it was
                            // already asked for.
                            client.mutate("POST", "/v1/threads/" + thread + "/interrupt", new JSONObject(), CoreClient.actionKey());
                            interrupted = true;
                        } else {
                            Thread.sleep(500);
                        }
                        // The thread is read again after each wait or interrupt before the next
                        // step is chosen.
                        state = client.get("/v1/threads/" + thread).body;
                    }
                }
            } catch (Exception error) {
                // A 409 or the changed-state check reads as stale; any other failure gives the
                // generic text.
                result = RequestFailure.authenticatedStatus(error) == 409 || error instanceof IllegalStateException
                        ? STALE_BINDING : "실행 권한을 바꾸지 못했습니다.";
            }
            String text = result;
            main.post(() -> {
                // Cleared before the connection check, so an answer for an old connection still
                // lets later changes run.
                changing = false;
                if (!connection.current(client, ticket) || isDestroyed()) return;
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                if (jobsLine != null) jobsLine.setText(text);
                loadSnapshot();
            });
        });
    }

    // ---- artifacts

    private void openArtifact(String thread, JSONObject artifact) {
        CoreClient client = connection.client();
        if (client == null) return;
        background(client, () -> {
            // The download is capped at ArtifactPolicy.MAX_BYTES, and a digest mismatch throws,
            // which counts as a failure below.
            byte[] bytes = client.binary("/v1/threads/" + thread + "/artifacts/" + artifact.optString("id"), ArtifactPolicy.MAX_BYTES);
            ArtifactPolicy.verifyDigest(bytes, artifact.optString("sha256"));
            return bytes;
        }, (body, problem) -> {
            if (problem != null) {
                Toast.makeText(this, "산출물을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The display name is shown as is, while the suggested file name goes through
            // safeName.
            String name = artifact.optString("name"), file = ArtifactPolicy.safeName(name);
            boolean diff = artifact.optBoolean("diff");
            ArtifactViewer.show(this, name, Attachments.sizeLabel(body.length),
                    ArtifactPolicy.previewText(new String(body, java.nio.charset.StandardCharsets.UTF_8)), diff, () -> {
                // The bytes wait here until the create-document result comes back to saveArtifact.
                artifactToSave = body;
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(SaveMime.forName(file, "")).putExtra(Intent.EXTRA_TITLE, file), ARTIFACT_SAVE);
            }, diff ? "diff" : null, 1);
        });
    }

    private void saveArtifact(int result, Intent data) {
        byte[] bytes = artifactToSave;
        // Cleared first, so a second result cannot write the same bytes again.
        artifactToSave = null;
        if (result != RESULT_OK || data == null || data.getData() == null || bytes == null) return;
        io.execute(() -> {
            String text;
            // The "wt" mode truncates an existing document before the bytes are written.
            try (java.io.OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                out.write(bytes);
                text = "산출물을 저장했습니다.";
            } catch (Exception error) {
                text = "산출물을 저장하지 못했습니다.";
            }
            String notice = text;
            main.post(() -> Toast.makeText(this, notice, Toast.LENGTH_SHORT).show());
        });
    }

    // ---- sends whose outcome is unknown

    /** Threads whose journal holds a message that was posted without a settled outcome. */
    private List<String> unsettled() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : composer.getAll().entrySet()) {
            String key = entry.getKey();
            // Only plain message entries count: queued, new-thread and action entries share the
            // prefix and are skipped.
            if (key.startsWith("pending_") && !key.startsWith("pending_queued_") && !key.startsWith("pending_new_thread")
                    && !key.startsWith("pending_action_") && !outbox.sending(key.substring(8), idOf(entry.getValue()))) {
                // Eight characters is the length of "pending_", so "pending_t1" gives thread "t1".
                list.add(key.substring(8));
            }
        }
        return list;
    }

    private static String idOf(Object record) {
        try {
            // Unreadable records give an empty id, and such entries still count as unsettled.
            return new JSONObject(String.valueOf(record)).optString("id");
        } catch (JSONException malformed) {
            return "";
        }
    }

    private void settleAll() {
        for (String thread : unsettled()) settle(thread);
    }

    /**
     * Settles a thread's stored message: one stored for another connection is sent only after the
     * person confirms it for this one; a posted one is looked up on the host and adopted, retired
     * on a closed failure, or given back to the composer when the host never got it.
     */
    private void settle(String thread) {
        String pending = composer.getString("pending_" + thread, null);
        CoreClient client = connection.client();
        // Nothing is stored, or there is no connection to check against.
        if (pending == null || client == null) return;
        JSONObject record;
        try {
            record = new JSONObject(pending);
        } catch (JSONException malformed) {
            return;
        }
        String localId = record.optString("id");
        // A message whose post is still in flight is left to that post.
        if (outbox.sending(thread, localId)) return;
        String scope = connection.messageScope();
        // A record bound to another connection, or to none, is never sent without the person's
        // confirmation.
        if (!MessageScope.matches(record.optString("scope"), scope)) {
            confirmScope(thread, pending, record);
            return;
        }
        // A record never posted is simply posted now.
        if (!record.optBoolean("started")) {
            post(thread, pending);
            return;
        }
        // A started record is looked up on the host by its local id, since its post may or may not
        // have arrived.
        background(client, () -> client.sendCheck(thread, localId), (answer, problem) -> {
            JSONArray drafts = record.optJSONArray("attachments") == null ? new JSONArray() : record.optJSONArray("attachments");
            if (problem != null) {
                // A closed failure moves the record to archived_message_<id> and frees its staged
                // files.
                if (MessageRecovery.closedFailure(RequestFailure.authenticatedStatus(problem), code(problem))) {
                    journal.retireMessage(thread, "pending_" + thread, pending, "archived_message_" + localId);
                    attachments.releasePending(drafts);
                } else failed(problem);
            } else if (MessageRecovery.find(answer.body, thread, localId) != null) {
                settled(thread, pending, drafts);
            } else if (MessageOutbox.canRestore("failed", outbox.sending(thread, localId), null, 0)
                    && journal.restoreMessage(thread, pending, record.optString("text"), drafts.toString())) {
                if (thread.equals(selected) && draft != null) draft.setText(record.optString("text"));
            }
            // The open thread is reread and the list refreshed, so the pending bubble and tab
            // counts follow.
            if (thread.equals(selected)) loadSnapshot();
            showList();
        });
    }

    /** A stored message whose connection scope is missing or another's waits for the person's word. */
    private void confirmScope(String thread, String pending, JSONObject record) {
        // The unsent count covers this message and every one queued behind it.
        int unsent = 1 + journal.queuedKeys(thread).size();
        if (!LegacyScopeConfirmation.eligible(unsent, null)) return;
        String localId = record.optString("id");
        // The confirmation records the scope and ticket at the time of asking, so a tap after a
        // re-pairing is refused.
        LegacyScopeConfirmation confirmation = new LegacyScopeConfirmation(thread, localId, connection.messageScope(), connection.ticket());
        new Ui.DialogBuilder(this).setTitle("저장된 메시지 보내기")
                .setMessage("이 메시지를 지금 연결된 PC로 보낼까요?\n\n" + record.optString("text") + "\n\n" + connection.messageScopeDescription())
                .setPositiveButton("보내기", (dialog, which) -> {
                    // All conditions are checked again at tap time, since the queue or the
                    // connection may have changed while the dialog was open.
                    if (!confirmation.allows(true, thread, localId, 1 + journal.queuedKeys(thread).size(), null,
                            connection.messageScope(), connection.ticket())) return;
                    try {
                        // Once the record carries this connection's scope, settle passes the scope
                        // check and goes on to send.
                        String bound = new JSONObject(pending).put("scope", confirmation.scope()).toString();
                        if (journal.bindMessageScope(thread, pending, bound)) settle(thread);
                    } catch (JSONException impossible) {
                        throw new IllegalStateException(impossible);
                    }
                }).setNegativeButton("취소", null).show();
    }

    // ---- approvals

    private View approvalCard(String thread, JSONObject approval) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 12);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(Ui.shape(this, Ui.SHEET, Ui.WARN, 12));
        TextView title = Ui.text(this, CoreApproval.title(approval), 15, Ui.INK, 600);
        Ui.heading(title);
        card.addView(title);
        card.addView(RequestContent.render(this, CoreApproval.detail(approval)));
        JSONObject binding = BindingChange.effective(shownThread());
        // The model's data notice is shown on the card when the binding's model has one.
        String notice = binding == null ? "" : ModelDataNotice.forModel(binding.optString("accountId"), binding.optString("modelId"));
        if (!notice.isEmpty()) card.addView(Ui.supporting(this, notice));
        LinearLayout actions = new LinearLayout(this);
        actions.addView(Ui.textButton(this, CoreApproval.approveLabel(approval), () -> decide(thread, approval, "approve")));
        actions.addView(Ui.textButton(this, "거부", () -> decide(thread, approval, "deny")));
        card.addView(actions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, 8);
        card.setLayoutParams(params);
        return card;
    }

    /** Sends a decision only while the fresh snapshot still holds the same pending approval. */
    private void decide(String thread, JSONObject approval, String decision) {
        CoreClient client = connection.client();
        if (client == null) return;
        long ticket = connection.ticket();
        // One action key is made per decision before the request runs.
        String key = CoreClient.actionKey();
        io.execute(() -> {
            String problem = null;
            try {
                JSONArray fresh = client.get("/v1/threads/" + thread).body.optJSONArray("approvals");
                JSONObject still = null;
                for (int i = 0; fresh != null && i < fresh.length(); i++) {
                    if (approval.optString("id").equals(fresh.optJSONObject(i).optString("id"))) still = fresh.optJSONObject(i);
                }
                // The decision is sent only when the fresh approval still matches the one shown;
                // otherwise the person is asked to look again.
                if (!CoreApproval.samePending(approval, still, thread)) problem = "승인 요청이 바뀌었습니다. 다시 확인해 주세요.";
                else client.mutate("POST", "/v1/threads/" + thread + "/approvals/" + approval.optString("id"), new JSONObject()
                        .put("decision", decision).put("requestId", approval.optString("requestId"))
                        .put("bindingRevision", approval.opt("bindingRevision")), key);
            } catch (Exception error) {
                problem = "결정을 보내지 못했습니다.";
            }
            String text = problem;
            main.post(() -> {
                if (!connection.current(client, ticket) || isDestroyed()) return;
                if (text != null) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                // The snapshot is reread in every outcome so the card disappears or updates.
                loadSnapshot();
            });
        });
    }

    // ---- stop

    private void interrupt() {
        String thread = selected;
        // Set before the request so the button shows busy at once.
        interrupting = true;
        updateSendButton();
        call("POST", "/v1/threads/" + thread + "/interrupt", new JSONObject(), CoreClient.actionKey(), response -> {
            interrupting = false;
            loadSnapshot();
        }, error -> {
            interrupting = false;
            updateSendButton();
            Toast.makeText(this, "중단 요청을 보내지 못했습니다.", Toast.LENGTH_SHORT).show();
        });
    }

    // ---- send

    private void send() {
        String thread = selected;
        String text = draft.getText().toString().trim();
        // An empty or whitespace-only draft sends nothing.
        if (thread == null || text.isEmpty()) return;
        // The random local id becomes the causationId and the idempotency key in post, and
        // sendCheck finds the message by it.
        String localId = UUID.randomUUID().toString();
        JSONObject binding = BindingChange.effective(shownThread());
        String[] identity = PermissionSwitch.identity(binding);
        String pending;
        try {
            // started is false so settle knows this record has not been posted yet.
            pending = new JSONObject().put("id", localId).put("text", text).put("scope", connection.messageScope())
                    .put("binding", identity == null ? new JSONArray() : new JSONArray(identity))
                    .put("attachments", attachments.drafts(thread)).put("started", false).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        String storedDraft = composer.getString("draft_" + thread, null);
        String storedFiles = composer.getString("files_" + thread, null);
        // The message goes into the journal before the draft is cleared, so a failed save keeps
        // the draft text.
        if (!journal.enqueueMessage(thread, localId, pending, storedDraft, storedFiles)) {
            Toast.makeText(this, "메시지를 저장하지 못했습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        draft.setText("");
        attachments.render();
        motion.playSend();
        // The record is posted only when it became the thread's current pending entry; otherwise
        // it waits, and settled posts the next entry once the current one is done.
        if (pending.equals(composer.getString("pending_" + thread, null))) post(thread, pending);
        else showConversation();
    }

    /** Posts the journal's current message of a thread; its outcome settles the journal. */
    private void post(String thread, String pending) {
        CoreClient client = connection.client();
        if (client == null) return;
        long ticket = connection.ticket();
        JSONObject record;
        String started;
        try {
            record = new JSONObject(pending);
            // A second parse yields the started copy while record keeps the original fields.
            started = new JSONObject(pending).put("started", true).toString();
        } catch (JSONException malformed) {
            return;
        }
        String localId = record.optString("id");
        // A compare-and-replace: if the stored record no longer equals this text, another path
        // owns it and nothing is sent.
        if (!journal.replace("pending_" + thread, pending, started)) return;
        outbox.start(thread, localId);
        sending++;
        // The send service starts with each post and ends when the last one finishes.
        SendSessionService.begin(this, resumed);
        showConversation();
        // A one-slot array lets the upload callback on io track the latest stored text, so the
        // final settle compares against it.
        String[] current = {started};
        JSONArray drafts = record.optJSONArray("attachments") == null ? new JSONArray() : record.optJSONArray("attachments");
        io.execute(() -> {
            CoreClient.Response response = null;
            Exception failure = null;
            try {
                JSONArray binding = record.optJSONArray("binding");
                // Each server id is kept in the pending record as soon as it is given, so a retry reuses it.
                JSONArray ids = attachments.upload(client, thread, drafts, updated -> {
                    String next = new JSONObject(current[0]).put("attachments", updated).toString();
                    if (journal.replace("pending_" + thread, current[0], next)) current[0] = next;
                });
                // Checked text carries no attachments, so a message with files takes the plain send.
                if (ids.length() == 0 && client.useCheckedText(thread)) {
                    try {
                        response = client.sendCheckedText(thread, record.optString("text"), binding.toString(), localId);
                    } catch (CoreClient.CheckedTextUnavailable unavailable) {
                        // The relay has no checked-text route: the plain send below carries the same message and key.
                    }
                }
                if (response == null) {
                    // The local id serves as both causationId and key, so a repeat of this request
                    // names the same message.
                    response = client.mutate("POST", "/v1/threads/" + thread + "/messages", new JSONObject().put("text", record.optString("text"))
                            .put("causationId", localId).put("attachments", ids).put("binding", binding), localId);
                }
            } catch (Exception error) {
                failure = error;
            }
            CoreClient.Response answer = response;
            Exception problem = failure;
            main.post(() -> {
                // The outbox and the counter are released before the connection check, so they
                // never stay held for a replaced connection.
                outbox.finish(thread, localId);
                if (--sending == 0) SendSessionService.end();
                if (!connection.current(client, ticket)) return;
                // A success settles, a 401 disconnects and a definitive refusal restores or
                // retires. Any other failure leaves the record started, for settle to check later.
                if (problem == null) posted(thread, current[0], localId, answer, ticket, drafts);
                else if (RequestFailure.authenticatedStatus(problem) == 401) failed(problem);
                else if (MessageOutbox.definitive(RequestFailure.authenticatedStatus(problem))) refused(thread, current[0], record, drafts);
                if (!isDestroyed()) showConversation();
            });
        });
    }

    private void posted(String thread, String pending, String localId, CoreClient.Response answer, long ticket, JSONArray drafts) {
        JSONObject message = answer.body.optJSONObject("message");
        // An answer that does not prove this message arrived leaves the journal untouched for
        // settle.
        if (message == null || !MessageOutbox.receipt(answer.status, thread, localId, message.optString("threadId"),
                message.optString("causationId"), message.optString("id"), message.optString("role"),
                answer.body.optString("lifecycle"))) return;
        // The receipt keeps the host's message visible until the next snapshot contains it.
        receipts.remember(ticket, thread, message.optString("id"), message.toString());
        settled(thread, pending, drafts);
        if (thread.equals(selected)) loadSnapshot();
    }

    /** The host holds the message: the journal moves on, the sent files go, and the next queued message is posted. */
    private void settled(String thread, String pending, JSONArray drafts) {
        // A false return means the stored record moved on, and nothing else happens.
        if (!journal.advanceMessage(thread, pending)) return;
        try {
            attachments.sent(thread, drafts);
        } catch (Exception ignored) {
            // The staged list is unreadable; releasePending below still frees what no entry names.
        }
        attachments.releasePending(drafts);
        String next = composer.getString("pending_" + thread, null);
        // The next record is posted only if it was never started; a started one waits for settle.
        if (next != null && !next.contains("\"started\":true")) post(thread, next);
    }

    /** A definitive refusal gives the text back to an empty composer, or keeps it in the archive. */
    private void refused(String thread, String pending, JSONObject record, JSONArray drafts) {
        // Restoring may fail; the text is then kept as archived_message_<id> and its files are
        // released.
        boolean restored = journal.restoreMessage(thread, pending, record.optString("text"), drafts.toString());
        if (!restored) {
            journal.retireMessage(thread, "pending_" + thread, pending, "archived_message_" + record.optString("id"));
            attachments.releasePending(drafts);
        }
        // The composer is refilled only when the refused thread is open and the restore worked.
        if (restored && thread.equals(selected)) {
            draft.setText(record.optString("text"));
            attachments.render();
        }
        Toast.makeText(this, "메시지를 보낼 수 없습니다.", Toast.LENGTH_SHORT).show();
    }

    /** Runs a keyed request on io and hands the answer or the failure back on main, while the connection holds. */
    private void call(String method, String path, JSONObject body, String key, Consumer<CoreClient.Response> done, Consumer<Exception> failure) {
        CoreClient client = connection.client();
        if (client == null) return;
        // A null key sends an unkeyed request; any key goes through mutate.
        background(client, () -> key == null ? client.request(method, path, body, null) : client.mutate(method, path, body, key), (answer, error) -> {
            // A 401 always disconnects, and the caller's failure callback is not run then.
            if (error == null) done.accept(answer);
            else if (RequestFailure.authenticatedStatus(error) == 401) failed(error);
            else failure.accept(error);
        });
    }

    private void say(String text) {
        notice = text;
        render();
    }

    // ---- a new session

    private void newSession() {
        if (catalog == null) {
            // Like switchModel, the retry waits for a loaded catalog so a failure does not loop.
            loadCatalog("/v1/catalog", () -> { if (catalog != null) newSession(); });
            return;
        }
        List<ResourcePicker.Item> items = new ArrayList<>();
        for (JSONObject account : SessionOrder.recent(catalog.optJSONArray("accounts"), threadArray())) {
            // The search text joins the account id and the provider.
            items.add(accountItem(account, account.optString("id") + " " + account.optString("provider"), false, () -> pickModel(account)));
        }
        ResourcePicker.show(this, "새 세션", "계정을 고르세요.", "계정 검색", items);
    }

    private void pickModel(JSONObject account) {
        List<ResourcePicker.Item> items = new ArrayList<>();
        JSONArray models = account.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            items.add(modelItem(account, model, false, () -> pickWorkspace(account, model)));
        }
        ResourcePicker.showModels(this, SessionIdentity.accountLabel(account.optString("id")), "모델을 고르세요.", items, this::newSession);
    }

    /** An account row of the pickers: an unselectable account says why. */
    private static ResourcePicker.Item accountItem(JSONObject account, String search, boolean current, Runnable select) {
        // The account state and the stale flag decide selectability; an unselectable row names its
        // state.
        boolean available = UiPolicy.selectableAccount(account.optString("state"), account.optBoolean("stale"));
        return new ResourcePicker.Item(SessionIdentity.accountLabel(account.optString("id")), account.optString("provider"),
                available ? "" : "이 계정은 지금 쓸 수 없습니다. (" + account.optString("state") + ")", "", search, available, current, select);
    }

    /** A model row of the pickers: an unavailable model says so, a Muse contributor one carries its notice. */
    private static ResourcePicker.Item modelItem(JSONObject account, JSONObject model, boolean current, Runnable select) {
        String id = model.optString("id");
        // An unavailable model reads as such; an available one carries any data notice for its
        // provider.
        boolean available = UiPolicy.selectableModel(model.optString("status"));
        return new ResourcePicker.Item(SessionIdentity.modelLabel(id), id,
                available ? ModelDataNotice.forModel(account.optString("provider"), id) : "이 모델은 지금 쓸 수 없습니다.", "", id,
                available, current, select).asModel(id, "");
    }

    /** The folder the agent works in, one of those the synced sessions use. */
    private void pickWorkspace(JSONObject account, JSONObject model) {
        // A LinkedHashSet drops duplicate folders and keeps the order of first use.
        Set<String> known = new java.util.LinkedHashSet<>();
        for (JSONObject thread : threads.values()) {
            JSONObject binding = thread.optJSONObject("binding");
            if (binding != null && !binding.optString("workspace").isEmpty()) known.add(binding.optString("workspace"));
        }
        List<ResourcePicker.Item> items = new ArrayList<>();
        for (String folder : known) {
            // The title is the last path segment, so "/home/a/proj" reads "proj".
            items.add(new ResourcePicker.Item(folder.substring(folder.lastIndexOf('/') + 1), folder, "", "", folder, true,
                    () -> pickPermission(account, model, folder)));
        }
        // A single known folder is chosen at once; none or several open the picker.
        if (items.size() == 1) items.get(0).select.run();
        else ResourcePicker.show(this, "작업 폴더", "에이전트가 일할 폴더를 고르세요.", "폴더 검색", items, () -> pickModel(account));
    }

    private void pickPermission(JSONObject account, JSONObject model, String workspace) {
        List<String> modes = new ArrayList<>();
        JSONArray supported = account.optJSONArray("permissionModes");
        for (int i = 0; supported != null && i < supported.length(); i++) modes.add(supported.optString(i));
        Spinner spinner = new Spinner(this);
        PermissionChoiceAdapter adapter = new PermissionChoiceAdapter(this, ExecutionPermission.choices(modes), true);
        spinner.setAdapter(adapter);
        LinearLayout column = column();
        String notice = ModelDataNotice.forModel(account.optString("provider"), model.optString("id"));
        if (!notice.isEmpty()) column.addView(Ui.supporting(this, notice));
        column.addView(spinner);
        new Ui.DialogBuilder(this).setTitle("실행 권한").setView(column)
                .setPositiveButton("만들기", (dialog, which) -> {
                    // An empty mode means nothing selectable was chosen; the session screen then
                    // explains why.
                    String mode = adapter.mode(spinner.getSelectedItemPosition());
                    if (mode.isEmpty()) say("실행 권한을 선택하세요.");
                    else createThread(account, model, workspace, mode);
                }).show();
    }

    private void createThread(JSONObject account, JSONObject model, String workspace, String mode) {
        try {
            JSONArray efforts = model.optJSONArray("efforts");
            // "medium" is preferred when the model lists it, else the first effort; a model
            // without efforts sends an empty one.
            String effort = efforts == null || efforts.length() == 0 ? "" : efforts.toString().contains("\"medium\"") ? "medium" : efforts.optString(0);
            JSONObject body = new JSONObject()
                    .put("binding", new JSONObject().put("accountId", account.optString("id")).put("modelId", model.optString("id"))
                            .put("effort", effort).put("workspace", workspace).put("permissionMode", mode))
                    .put("title", "새 세션");
            String key = CoreClient.actionKey();
            // The journal keeps the request together with its key before the call.
            String payload = new JSONObject().put("key", key).put("request", body).toString();
            // A new thread request is sent only if the journal stored it.
            if (!journal.beginNewThread(journal.get("pending_new_thread"), payload)) {
                say("새 세션 요청을 저장하지 못했습니다.");
                return;
            }
            call("POST", "/v1/threads", body, key, response -> {
                JSONObject thread = response.body.optJSONObject("thread");
                String id = thread == null ? "" : thread.optString("id");
                // The journal is settled with the new id, or with null when the answer carries
                // none.
                journal.settleNewThread(payload, id.isEmpty() ? null : id);
                if (id.isEmpty()) return;
                threads.put(id, thread);
                notice = "";
                openThread(id);
            }, error -> {
                int status = RequestFailure.authenticatedStatus(error);
                // Only a definitive failure archives the stored request; an unknown outcome keeps
                // it.
                if (UiPolicy.definitiveFailure(status)) journal.archiveNewThread(payload);
                say(UiPolicy.definitiveFailure(status) ? "새 세션을 만들 수 없습니다. (" + status + ")" : "새 세션 요청의 결과를 확인하지 못했습니다.");
            });
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // ---- archive and delete

    private void sessionMenu(String id) {
        JSONObject thread = threads.get(id);
        if (thread == null) return;
        new Ui.DialogBuilder(this).setTitle(DeleteAlertPolicy.title(displayName(thread)))
                .setItems(new CharSequence[] {"보관", "삭제"}, (dialog, which) -> {
                    if (which == 0) archive(id);
                    else delete(id);
                }).show();
    }

    private void archive(String id) {
        // Each archive takes a sequence number, which SessionClosure.apply compares with the
        // latest to reject answers that arrived out of order.
        int sequence = ++closures;
        call("POST", "/v1/threads/" + id + "/archive", new JSONObject(), CoreClient.actionKey(), response -> {
            JSONObject thread = response.body.optJSONObject("thread");
            if (thread != null && SessionClosure.apply(sequence, closures, response.body.toString(), id, true, thread.optString("status"))) {
                threads.put(id, thread);
            }
            say("세션을 보관했습니다.");
        }, error -> say(SessionClosure.unavailable(RequestFailure.authenticatedStatus(error), code(error))
                ? SessionClosure.notice(journal.get("pending_" + id) != null) : "세션을 보관하지 못했습니다."));
    }

    private int closures;

    private static String code(Exception error) {
        return error instanceof RequestFailure.Authenticated failed ? failed.code : "";
    }

    private void delete(String id) {
        String key = CoreClient.actionKey();
        String path = "/v1/threads/" + id;
        // The key goes into the stored payload, so the journal holds the same key that the request
        // uses.
        String payload = "{\"method\":\"DELETE\",\"key\":\"" + key + "\"}";
        // The delete is recorded before it is sent; if that fails, nothing is sent.
        if (!journal.remember("pending_action_" + path, payload)) {
            say("삭제 요청을 저장하지 못했습니다.");
            return;
        }
        String name = displayName(threads.getOrDefault(id, new JSONObject()));
        call("DELETE", path, null, key, response -> closed(id, payload), error -> {
            int status = RequestFailure.authenticatedStatus(error);
            // A target that is already gone counts as deleted.
            if (SessionClosure.deleteTargetUnavailable(status, code(error), true)) {
                closed(id, payload);
                return;
            }
            journal.clearOnFailure("pending_action_" + path, status);
            // A status of 0 means no answer came, so the outcome is unknown rather than rejected.
            String kind = status == 0 ? "unknown" : "rejected";
            if (DeleteAlertPolicy.mayPrompt(kind)) {
                new Ui.DialogBuilder(this).setTitle(DeleteAlertPolicy.title(name))
                        .setMessage("세션을 삭제하지 못했습니다. (" + status + " " + code(error) + ")")
                        .setPositiveButton("확인", null).show();
            } else {
                say("삭제 결과를 확인하지 못했습니다.");
            }
        });
    }

    /** After a delete: the journal entry is archived and the thread's local state goes, drafts and pending messages aside. */
    private void closed(String id, String payload) {
        // closed is reached from both a successful delete and an already-missing target.
        journal.archiveDelete(id, payload);
        threads.remove(id);
        SharedPreferences.Editor edit = composer.edit();
        // Keys ending in "_<id>" belong to the thread, such as "draft_t1" for id "t1";
        // SessionClosure.preserveLocalEntry keeps some of them.
        for (String key : composer.getAll().keySet()) {
            if (key.endsWith("_" + id) && !SessionClosure.preserveLocalEntry(key)) edit.remove(key);
        }
        edit.apply();
        reads.prune(threadArray());
        // The notice is worded differently when a pending message of the thread is still stored.
        say(SessionClosure.notice(journal.get("pending_" + id) != null));
    }

    // ---- limits, account refresh and reset credits

    private void showLimits() {
        LinearLayout column = column();
        CatalogRefreshButton[] refresh = new CatalogRefreshButton[1];
        // A one-slot array lets the buttons dismiss the dialog that is created at the end.
        AlertDialog[] shown = new AlertDialog[1];
        refresh[0] = new CatalogRefreshButton(this, icon("refresh", Ui.INK, 24), () -> {
            refresh[0].setBusy(true);
            loadCatalog("/v1/catalog?usage=refresh", () -> {
                refresh[0].setBusy(false);
                // After a refresh the dialog is closed and reopened, so its rows show the new
                // usage.
                shown[0].dismiss();
                showLimits();
                showList();
            });
        });
        column.addView(refresh[0], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The token screen link appears only when the token feed exists.
        if (!tokens.feed.missing) {
            column.addView(Ui.textButton(this, "토큰 사용량 보기", () -> {
                shown[0].dismiss();
                tokens.open(null);
            }));
        }
        JSONArray accounts = catalog == null ? null : catalog.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if ("mac-studio".equals(account.optString("id"))) {
                column.addView(Ui.textButton(this, "Mac 모델 유지 방식", () -> {
                    shown[0].dismiss();
                    showMacPolicy();
                }));
            }
            JSONObject usage = account.optJSONObject("usage");
            if (usage == null) continue;
            StringBuilder line = new StringBuilder(compactAccountLabel(account));
            JSONArray windows = usage.optJSONArray("windows");
            for (int w = 0; windows != null && w < windows.length(); w++) {
                JSONObject window = windows.optJSONObject(w);
                // Windows without a remaining percentage are skipped; 42.6 rounds to 43%.
                if (window != null && !window.isNull("remainingPercent")) {
                    line.append(" · ").append(compactLimit(window.optString("label", "Limit"))).append(' ')
                            .append(Math.round(window.optDouble("remainingPercent"))).append('%');
                }
            }
            // An account without a count shows 0 and gets no redeem button.
            int credits = usage.optInt("resetCredits");
            line.append(" · 리셋권 ").append(credits);
            TextView text = Ui.label(this, line);
            text.setSingleLine(false);
            column.addView(text);
            if (credits > 0) {
                String id = account.optString("id");
                column.addView(Ui.textButton(this, "리셋권 사용 · " + compactAccountLabel(account), () -> {
                    shown[0].dismiss();
                    redeem(id);
                }));
            }
        }
        shown[0] = new Ui.DialogBuilder(this).setTitle("남은 사용량").setView(Ui.scroll(wrap(column)))
                .setPositiveButton("닫기", null).show();
    }

    private void redeem(String accountId) {
        call("POST", "/v1/accounts/" + accountId + "/reset-credit", new JSONObject(), CoreClient.actionKey(), response -> {
            String code = response.body.optString("code");
            // Unless ResetCreditPolicy finds the answer definitive, the outcome is reported as
            // needing a check; the catalog is refreshed in either case.
            say(ResetCreditPolicy.definitive(response.status, code) ? ResetCreditPolicy.notice(code) : "Reset 결과 확인 필요");
            loadCatalog("/v1/catalog?usage=refresh", this::showList);
        }, error -> say("Reset 결과 확인 필요"));
    }

    private void showPairing(String notice) {
        pairingNotice = notice;
        // busy is cleared here, so every path that ends a pairing attempt releases it.
        busy = false;
        render();
    }

    // ---- direct pairing

    private void pair(String text) {
        if (busy) return;
        busy = true;
        pairingNotice = "연결하는 중…";
        render();
        io.execute(() -> {
            String failure = null;
            Pairing pairing = null;
            try {
                // Parsing runs off the main thread along with the request; its message is shown as
                // is.
                pairing = Pairing.parse(text);
            } catch (Exception error) {
                // ProtocolRules and Pairing explain a malformed pairing text in words for the screen.
                failure = error.getMessage();
            }
            if (pairing != null) try {
                // The ticket marks this attempt as the current one.
                long ticket = connection.beginPairing();
                try {
                    connection.install(connection.requestPair(pairing, ticket), ticket);
                } catch (Exception error) {
                    // A failed request puts the previous pairing back before the error is
                    // reported.
                    connection.restorePrevious(ticket);
                    throw error;
                }
            } catch (Exception error) {
                failure = problem(error);
            }
            String result = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                // An empty result clears the notice; render then shows the session screen if the
                // client is now set.
                showPairing(result == null ? "" : result);
            });
        });
    }

    /** The user-facing text for a failed pairing or connect step. */
    private static String problem(Exception error) {
        if (error instanceof RequestFailure.Authenticated failed) {
            // Specific guidance for the status and code wins over the generic texts below.
            String guidance = ConnectErrorText.authenticatedGuidance(failed.status, failed.code);
            if (guidance != null) return guidance;
            if (failed.status == 401) return "PC가 이 휴대폰의 연결을 거절했습니다. 다시 연결해 주세요.";
            if (failed.status == 403 || failed.status == 404) return "페어링 코드가 맞지 않거나 만료되었습니다. PC에서 새 연결 문자열을 복사해 주세요.";
            return "PC가 요청을 처리하지 못했습니다. (" + failed.status + " " + failed.code + ")";
        }
        return "PC에 연결할 수 없습니다. PC ARDE가 켜져 있는지 확인해 주세요.";
    }

    // ---- relay enrollment

    private static String deviceName() {
        // Control characters become spaces, and the name is cut to 80 characters.
        String name = ("ARDE Android · " + Build.MANUFACTURER + " " + Build.MODEL)
                .replaceAll("[\\p{Cntrl}]", " ").trim();
        return name.length() > 80 ? name.substring(0, 80).trim() : name;
    }

    private void connectRelay() {
        if (busy || connection.profile() == null) return;
        busy = true;
        pairingNotice = "PC에 연결 요청을 보내는 중…";
        render();
        // The same nonce ties the start request to each status poll.
        String nonce = UUID.randomUUID().toString();
        long ticket = connection.beginPairing();
        // elapsedRealtime is monotonic, so a change of the wall clock cannot stretch the wait.
        long anchor = SystemClock.elapsedRealtime();
        io.execute(() -> {
            try {
                CoreClient.Response response = connection.connect("/connect/start", nonce, deviceName(), ticket);
                // A 202 answer means the PC has not approved yet, so the loop keeps asking.
                while (response.status == 202) {
                    long expiresAt = response.body.getLong("expiresAt");
                    // An expiry that is implausible against the current time ends the wait with an
                    // error.
                    if (!ConnectDeadlinePolicy.validPendingExpiry(System.currentTimeMillis(), expiresAt)) {
                        throw new IllegalStateException("Invalid approval deadline");
                    }
                    String deadline = new SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(new Date(expiresAt));
                    relayStep(ticket, () -> {
                        pairingNotice = "PC ARDE에서 이 휴대폰을 승인해 주세요. " + deadline + "까지 기다립니다.";
                        render();
                    });
                    // Polls once a second; interrupting this sleep ends the wait through the
                    // catch.
                    Thread.sleep(1000);
                    // mayReconcile compares the elapsed time with the anchor and stops the wait
                    // once it has run too long.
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
                    // An interruption, as on shutdown, leaves no notice; other failures get
                    // problem's text.
                    default -> error instanceof InterruptedException ? "" : problem(error);
                };
                try {
                    // The previous pairing comes back in every failure case; an unreadable record
                    // is ignored.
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
            // A step runs only while the activity lives, a profile exists and this ticket is still
            // the current pairing.
            if (ConnectCallbackGate.mayApply(!isFinishing() && !isDestroyed(),
                    connection.profile() != null, connection.currentPairing(ticket))) step.run();
        });
    }

    // ---- the settings sheet

    private void showSettings() {
        LinearLayout column = column();
        MobileConnection.Info info = connection.info();
        // Connection details are shown only while a client exists.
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
        // Each pair is the stored mode and its label.
        String[][] choices = {{"dark", "어둡게"}, {"light", "밝게"}, {"system", "시스템"}};
        for (String[] choice : choices) {
            Button chip = Ui.chip(this, choice[1], () -> chooseTheme(choice[0]));
            Ui.styleChip(this, chip, choice[0].equals(themeMode()));
            modes.addView(chip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        column.addView(modes);
        column.addView(Ui.section(this, "알림"));
        Button[] cueChip = new Button[1];
        cueChip[0] = Ui.chip(this, "실행이 끝나면 알림", () -> {
            boolean on = !settings.getBoolean("completion_cue", false);
            settings.edit().putBoolean("completion_cue", on).apply();
            Ui.styleChip(this, cueChip[0], on);
            // On Android 13 and later, turning the cue on asks for the notification permission if
            // it is missing.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 7435);
            }
        });
        Ui.styleChip(this, cueChip[0], settings.getBoolean("completion_cue", false));
        column.addView(cueChip[0]);
        column.addView(Ui.section(this, "업데이트"));
        LinearLayout update = new LinearLayout(this);
        update.setOrientation(LinearLayout.VERTICAL);
        column.addView(update);
        // Kept so that update progress can redraw the rows while the sheet is open.
        updateBox = update;
        renderUpdate();
        AlertDialog[] shown = new AlertDialog[1];
        if (connection.client() != null) {
            column.addView(Ui.textButton(this, "Mac 모델 유지 방식", () -> {
                shown[0].dismiss();
                showMacPolicy();
            }));
            column.addView(Ui.textButton(this, "연결 해제", () -> {
                shown[0].dismiss();
                disconnect("연결을 해제했습니다.");
            }));
        }
        shown[0] = new Ui.DialogBuilder(this).setTitle("설정").setView(Ui.scroll(wrap(column)))
                .setPositiveButton("닫기", null).show();
        // Cleared only if no newer sheet has replaced the box.
        shown[0].setOnDismissListener(dialog -> {
            if (updateBox == update) updateBox = null;
        });
    }

    // ---- the Mac model policy

    private void showMacPolicy() {
        CoreClient client = connection.client();
        // One dialog at a time, and none without a client.
        if (client == null || macPolicy != null) return;
        long ticket = connection.ticket();
        MacModelPolicyDialog dialog = new MacModelPolicyDialog(this, client, io, main,
                () -> connection.current(client, ticket), connection.messageScope());
        macPolicy = dialog;
        dialog.show(() -> {
            // Cleared only if the dialog closing is still the one held.
            if (macPolicy == dialog) macPolicy = null;
        });
    }

    private void disconnect(String notice) {
        connection.disconnect();
        // Invalidating the gates makes answers still in flight fail their currency checks.
        listGate.invalidate();
        threads.clear();
        seq = null;
        catalog = null;
        selected = null;
        this.notice = "";
        snapshot = null;
        // Per-connection caches and trackers are emptied so nothing from the old pairing is shown
        // again.
        recent.clear();
        receipts.clear();
        outbox.invalidate();
        cue.reset();
        snapshotGate.invalidate();
        if (macPolicy != null) macPolicy.destroy();
        macPolicy = null;
        showPairing(notice);
    }

    /** A 401 from Core ends the stored connection; the person pairs again. */
    void failed(Exception error) {
        // Any other failure leaves the connection in place.
        if (RequestFailure.authenticatedStatus(error) == 401 || ConnectStatusPolicy.terminal(error) == ConnectStatusPolicy.Terminal.REVOKED) {
            disconnect("PC가 이 휴대폰의 연결을 해제했습니다. 다시 연결해 주세요.");
        }
    }

    private void watchNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Wi-Fi or Ethernet counts as local; any other transport does not.
                changed(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
            // A lost network counts as not local.
            @Override public void onLost(Network network) { changed(false); }
            private void changed(boolean local) {
                CoreClient.localNetwork(local);
                CoreClient client = connection.client();
                if (client != null) client.networkChanged();
            }
        };
        // Callbacks arrive on the main handler, the same thread that reads connection.
        manager.registerDefaultNetworkCallback(networkCallback, main);
    }

    // ---- update confirmation (UpdateInstallReceiver)

    static void deliverInstallerStatus(int status) {
        // Ignored when no live activity exists; the receiver's stored state covers that case at
        // the next start.
        if (live != null && !live.isDestroyed()) live.showInstallerStatus(status);
    }

    private void showInstallerStatus(int status) {
        // A pending user action switches to CONFIRM and shows the system prompt at once.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            showUpdate(UpdateStep.CONFIRM, "설치를 확인해 주세요.");
            promptInstall();
            return;
        }
        // Only success drops the offer; a failure keeps it so the person can try again.
        if (status == PackageInstaller.STATUS_SUCCESS) offeredUpdate = null;
        // The cached APK is deleted on every final outcome.
        new File(getCacheDir(), UPDATE_FILE).delete();
        showUpdate(offeredUpdate != null ? UpdateStep.OFFERED : UpdateStep.IDLE, installerText(status));
    }

    /** Sends the system's install prompt that UpdateInstallReceiver kept for the saved session. */
    private void promptInstall() {
        // -1 is used when no session was saved; the lookup then finds no intent.
        int session = UpdateInstallReceiver.state(this).getInt("session_id", -1);
        // FLAG_NO_CREATE returns null instead of creating a new PendingIntent when none is kept.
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
        // A confirmation still wanted takes precedence over a committed session or a last outcome.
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
        // A stored session id defaults to -1 and the intent's to -2, so missing values never
        // match.
        if (nonce.isEmpty() || !nonce.equals(intent.getStringExtra("nonce"))
                || state.getInt("session_id", -1) != intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)) return;
        // Android 13 and later use the typed getParcelableExtra.
        Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (prompt != null) startActivity(prompt);
    }

    // ---- check for, download and install an app update (settings sheet)

    private static final String UPDATE_FILE = "update.apk";

    private void renderUpdate() {
        LinearLayout box = updateBox;
        // With no settings sheet open there is nothing to redraw.
        if (box == null) return;
        box.removeAllViews();
        if (!updateNotice.isEmpty()) {
            TextView line = Ui.supporting(this, updateNotice);
            line.setTag("update");
            box.addView(line);
        }
        boolean connected = connection.client() != null;
        // IDLE and OFFERED offer buttons only while connected.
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
        // A check runs only from IDLE.
        if (client == null || updateStep != UpdateStep.IDLE) return;
        long ticket = connection.ticket();
        // The old offer is cleared before checking, so the briefing stops showing it.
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
                // A missing signer digest refuses the update with its own message.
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
                // A result is dropped when the step changed during the check.
                if (isDestroyed() || updateStep != UpdateStep.CHECKING) return;
                // A result for a replaced connection returns the sheet to IDLE with no notice.
                if (!connection.current(client, ticket)) {
                    showUpdate(UpdateStep.IDLE, "");
                    return;
                }
                offeredUpdate = accepted;
                showUpdate(accepted != null ? UpdateStep.OFFERED : UpdateStep.IDLE, text);
                // The list is refreshed so the briefing shows or hides the offer row.
                showList();
                // The connection failure is reported after the sheet was updated.
                if (problem != null) failed(problem);
            });
        });
    }

    /** The manifest's keys are UpdatePolicy.Release's parameter names; the policy throws its reason when it refuses. */
    static UpdatePolicy.Release release(JSONObject manifest, long installedVersionCode, int deviceSdk,
                                        String signerCertSha256) throws JSONException {
        // Each getter throws JSONException for a missing key, so an incomplete manifest never
        // becomes a Release.
        return new UpdatePolicy.Release(manifest.getLong("versionCode"), manifest.getString("versionName"),
                manifest.getString("packageId"), manifest.getString("sha256"), manifest.getLong("size"),
                manifest.getString("signerCertSha256"), manifest.getString("releaseNotes"),
                manifest.getString("publishedAt"), manifest.getString("downloadPath"), manifest.getInt("minSdk"),
                installedVersionCode, deviceSdk, signerCertSha256);
    }

    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Android P and later give the long version code.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** SHA-256 of the one certificate this app is signed with, or null. */
    private String signerDigest() {
        try {
            Signature[] signers;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // More than one signer gives null, so no update is offered.
                signers = info.signingInfo == null || info.signingInfo.hasMultipleSigners() ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // Exactly one certificate is required before hashing it.
            if (signers == null || signers.length != 1) return null;
            return Attachments.hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
        } catch (Exception unreadable) {
            return null;
        }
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
        // The cache must have the free space UpdatePolicy.requiredFreeBytes asks for, given the
        // release size.
        long needed = UpdatePolicy.requiredFreeBytes(release.size);
        if (getCacheDir().getUsableSpace() < needed) {
            // Bytes are rounded up to whole MB: 1,048,577 bytes gives (1,048,577+1,048,575)>>20 =
            // 2 MB.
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
        // A relay download applies when the profile's relay URL is the connection's base URL;
        // otherwise CoreClient fetches the file directly.
        UpdateClient transfer = profile != null && info != null && profile.relayUrl.equals(info.baseUrl)
                ? new UpdateClient(profile, client) : null;
        File apk = new File(getApplicationInfo().sourceDir), file = new File(getCacheDir(), UPDATE_FILE);
        // A fresh token identifies this download; cancelUpdate or a later download makes its posts
        // stale.
        Object token = new Object();
        int[] shown = {-1};
        ApkPatch.Progress progress = (done, total) -> {
            // Progress such as 512 of 2048 gives 25%; Math.max avoids dividing by zero.
            int percent = (int) (100 * done / Math.max(1, total));
            // Only a changed percentage is posted.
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
                // An old update file is removed first; failing to remove it fails the download.
                if (file.exists() && !file.delete()) throw new IllegalStateException("Cannot remove the old update");
                if (transfer == null) {
                    client.downloadAndroidApk(release.downloadPath, file, release.size, release.sha256, done -> progress.received(done, release.size));
                } else if (!transfer.downloadPatch(release, installed, apk, file, progress)) {
                    transfer.download(release, file, done -> progress.received(done, release.size));
                }
                main.post(() -> {
                    if (updateToken == token) showUpdate(UpdateStep.INSTALLING, "설치를 준비하는 중…");
                });
                // From here a failure belongs to installing, so its text changes.
                problem = "업데이트를 설치하지 못했습니다.";
                install(file, release);
            } catch (Exception thrown) {
                error = thrown;
            }
            Exception failure = error;
            String text = problem;
            main.post(() -> {
                // A cancelled or replaced download leaves the sheet alone.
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
        // The token is cleared first so posts still queued from the job are ignored.
        updateToken = null;
        if (updateTransfer != null) updateTransfer.close();
        // cancel(true) interrupts the job's thread.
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
        // The session takes the expected size from the release.
        int id = installer.createSession(params);
        SharedPreferences state = UpdateInstallReceiver.state(this);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, release.size)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    // The digest is built from the bytes as they are written into the session.
                    digest.update(buffer, 0, count);
                }
                // fsync makes the written bytes durable before the digest is checked.
                session.fsync(out);
            }
            if (!Attachments.hex(digest.digest()).equals(release.sha256)) throw new IllegalStateException("APK SHA-256 mismatch");
            String nonce = UUID.randomUUID().toString();
            // clear() removes any earlier confirmation or outcome before the new session id and
            // nonce are stored; commit writes them at once.
            if (!state.edit().clear().putInt("session_id", id).putString("nonce", nonce).commit()) {
                throw new IllegalStateException("Cannot save the install session");
            }
            // The session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent result = PendingIntent.getBroadcast(this, id,
                    new Intent(this, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.RESULT_ACTION).putExtra("nonce", nonce),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(result.getIntentSender());
        } catch (Exception failure) {
            // The stored state is removed only if it still names this session.
            if (state.getInt("session_id", -1) == id) state.edit().remove("session_id").remove("nonce").commit();
            installer.abandonSession(id);
            throw failure;
        }
    }

    // ---- members the briefing, the token screen and the usage table call

    /** True while the session screen shows its briefing tab, or the token screen inside it. */
    boolean briefingVisible() {
        // False during the launch animation, while unpaired or while a thread is open.
        return launchLogo == null && connection.client() != null && selected == null && segment == BriefingModel.BRIEF;
    }

    void updateBriefingUsage() {
        // The briefing is redrawn only when the token screen is not covering it.
        if (briefingVisible() && !tokens.isOpen()) showList();
    }

    String displayName(JSONObject thread) {
        String title = thread.optString("title").trim();
        // A blank or whitespace-only title reads as the untitled name.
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
        // An id without a dash is its own provider key.
        return dash < 0 ? account : account.substring(0, dash);
    }

    View providerLogo(String provider, String accountId) {
        // The provider is preferred, the account id is the fallback, and either is cut at its
        // first dash.
        String key = provider == null || provider.isEmpty() ? accountId == null ? "" : accountId : provider;
        if (key.contains("-")) key = key.substring(0, key.indexOf('-'));
        int id = getResources().getIdentifier("logo_" + key, "drawable", getPackageName());
        ImageView logo = new ImageView(this);
        // A missing logo_<key> resource falls back to logo_other.
        logo.setImageDrawable(getDrawable(id != 0 ? id : getResources().getIdentifier("logo_other", "drawable", getPackageName())));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(key);
        return logo;
    }

    Drawable icon(String name, int color, int sizeDp) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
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
        // Failure wins over attention, attention over calm, and anything else is muted.
        dot.setColor(failure ? Ui.ERROR : attention ? Ui.WARN : calm ? Ui.ACCENT : Ui.MUTED);
        int size = Ui.dp(this, 8);
        dot.setSize(size, size);
        ImageView mark = new ImageView(this);
        mark.setImageDrawable(dot);
        mark.setScaleType(ImageView.ScaleType.CENTER);
        // The dot is decorative, so accessibility services skip it.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return mark;
    }

    /** Shortens a usage-window label: "weekly" reads 주간, "5h" stays. */
    static String compactLimit(String label) {
        String lower = label.trim().toLowerCase(Locale.ROOT);
        // Matching is case-insensitive on the trimmed label, so "Weekly" also reads 주간.
        if (lower.contains("week")) return "주간";
        if (lower.contains("month")) return "월간";
        if (lower.contains("day") || lower.contains("daily")) return "일간";
        // Other labels keep at most eight characters: "burst limit" becomes "burst li".
        return lower.length() > 8 ? label.trim().substring(0, 8) : label.trim();
    }

    static String compactAccountLabel(JSONObject account) {
        String label = SessionIdentity.accountLabel(account.optString("id"));
        // Labels over 12 characters become 11 characters plus an ellipsis, 12 in all.
        return label.length() > 12 ? label.substring(0, 11) + "…" : label;
    }
}
