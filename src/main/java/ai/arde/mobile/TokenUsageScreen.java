/*
 * Drives the token-usage screen: it builds the view tree, shows a selected day, week or month from
 * `TokenUsageFeed`, and lets the user drill from the overview into one account, model or task. The
 * feed calls `changed()` whenever data arrives, which runs `fill()` to refresh every view in
 * place. The view references exist only between `render()` and the next `release()`. Anything that
 * must outlive a rebuild (selected day, period, scroll, cell and graph offsets) lives in a
 * `Selection`. `bind()`, `resume()` and `pause()` keep the feed's polling mode in step with
 * whether the screen is visible, open and in the foreground.
 */
package ai.arde.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class TokenUsageScreen {
    /**
     * Tab labels indexed by `kind`. Only the first three become tabs; the fourth titles the kind-3
     * section that a task's detail screen shows.
     */
    private static final String[] VIEWS = {"계정", "모델", "작업", "본체·워커"};
    private static final String[] UNITS = {"일", "주", "월"};
    private static final String[] GRAPHS = {"합계", "증감", "계정별"};
    /**
     * Indexed by `state.period`, in the same order as `UNITS`.
     */
    private static final String[] BEFORE = {"어제", "지난주", "지난달"};
    private static final String[] VERSUS = {"전날 대비", "전주 대비", "전월 대비"};
    final TokenUsageFeed feed;
    private final MainActivity activity;
    private final Runnable renderApp;
    private final Predicate<String> listed;
    private final Consumer<String> select;
    /**
     * Maps each id that `showLink()` rendered to whether it was linkable at that moment, so
     * `updateLinks()` can tell when a refill is needed.
     */
    private final Map<String, Boolean> links = new HashMap<>();
    /**
     * The live selection; `saved` holds the overview's selection while a detail screen replaces
     * it.
     */
    private Selection state = new Selection();
    private boolean foreground;
    private boolean visible;
    /**
     * True while the usage screen is shown instead of only the briefing summary.
     */
    private boolean open;
    /**
     * Set when `open()` went straight to a detail screen, so `back()` closes the whole screen
     * rather than returning to an overview that was never shown.
     */
    private boolean direct;
    /**
     * Id of the account, model or task being detailed; null on the overview.
     */
    private String detail;
    /**
     * Index into `VIEWS` for the active tab. `open()` resets it to 0, and only the tabs set it, to
     * 0–2.
     */
    private int kind;
    /**
     * Graph style index into `GRAPHS`. It stays -1 until `graph()` first loads the stored
     * preference.
     */
    private int shape = -1;
    private LinearLayout controls;
    private LinearLayout content;
    private LinearLayout body;
    private TextView placeholder;
    private TextView status;
    private TextView output;
    private TextView cache;
    private TextView total;
    private TextView date;
    private TextView heading;
    private ScrollView scroll;
    private Selection saved;
    private Button more;
    private Button next;
    private Button prev;
    private Button retry;
    private Button refresh;
    private Button[] tabs;
    private TextView[] units;
    private UsageTable[] sections;
    private UsageCells cells;
    private UsageGraph graph;
    private TextView[] graphs;
    private TextView delta;

    /**
     * The feed is created here with `changed()` as its listener, so every feed update flows back
     * into this screen.
     */
    TokenUsageScreen(
            final MainActivity activity, final MobileConnection connection, final Runnable renderApp, final Predicate<String> listed,
            final Consumer<String> select, final TokenUsageFeed.Reader reader, final TokenUsageFeed.DayReader dayReader) {
        this.activity = activity;
        this.renderApp = renderApp;
        this.listed = listed;
        this.select = select;
        feed = new TokenUsageFeed(connection, this::changed, reader, dayReader);
    }

    /**
     * Supplies a default day reader that builds a `UsageDays` from the body of the requested day
     * in the scope.
     */
    TokenUsageScreen(
            final MainActivity activity, final MobileConnection connection, final Runnable renderApp, final Predicate<String> listed,
            final Consumer<String> select, final TokenUsageFeed.Reader reader) {
        this(activity, connection, renderApp, listed, select, reader, (scope, day) -> new UsageDays(scope.get(day).body));
    }

    /**
     * Snapshots scroll, cell and graph positions into the current selection before the views are
     * dropped, so `render()` can restore them.
     */
    private void remember() {
        if (scroll != null) state.position = scroll.getScrollY();
        if (cells != null) state.offset = cells.position();
        if (graph != null) state.graphEnd = graph.end;
    }

    /**
     * Drops every view reference, so a late feed update reaching `fill()` through `changed()`
     * finds `body` null and touches no detached views. It also clears `links`, because those rows
     * are gone.
     */
    private void release() {
        links.clear();
        controls = null;
        content = body = null;
        placeholder = status = null;
        output = cache = total = date = heading = null;
        scroll = null;
        more = next = prev = retry = refresh = null;
        tabs = null;
        units = null;
        sections = null;
        cells = null;
        graph = null;
        graphs = null;
        delta = null;
    }

    /**
     * Called when the host rebuilds. Positions are remembered before `release()` clears the views
     * they are read from. An auth state hides the screen. A feed reset or a hidden screen discards
     * the whole selection through `close()`.
     */
    void bind(final boolean visible, final boolean auth) {
        remember();
        release();
        this.visible = visible && !auth;
        if (feed.resetIfNeeded(auth) || !this.visible) close();
        sync();
    }

    /**
     * Mode 0 stops polling when backgrounded or hidden, 2 is used while the screen is open, and 1
     * is used when it is visible but closed.
     */
    private void sync() {
        feed.show(!foreground || !visible ? 0 : open ? 2 : 1);
    }

    void resume() {
        foreground = true;
        sync();
        feedback();
    }

    /**
     * Stops the feed directly instead of through `sync()`. `resume()` restores the right mode
     * afterwards.
     */
    void pause() {
        foreground = false;
        feed.stop();
    }

    void destroy() {
        close();
        feed.destroy();
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Resets everything that describes an open screen. A later `open()` always starts from a fresh
     * selection.
     */
    private void close() {
        release();
        open = false;
        detail = null;
        saved = null;
        state = new Selection();
    }

    /**
     * Returns false when closed, so the caller handles back itself. From an overview-launched
     * detail, it restores the overview's saved selection instead of closing.
     */
    boolean back() {
        if (!open) return false;
        if (detail == null || direct) close();
        else {
            release();
            detail = null;
            state = saved;
            saved = null;
        }
        renderApp.run();
        return true;
    }

    /**
     * Ignored while hidden or while the feed reports data missing. A non-null actor opens the
     * detail view directly.
     */
    void open(final String actor) {
        if (!visible || feed.missing) return;
        open = true;
        kind = 0;
        state = new Selection();
        detail = actor;
        direct = actor != null;
        renderApp.run();
    }

    /**
     * Only drills one level, from the overview. The new selection keeps the day, period, as-of day
     * and cell offset, so the detail shows the same date; the tab and limit start fresh.
     */
    void detail(final String actor) {
        if (!open || detail != null || actor.isEmpty()) return;
        remember();
        release();
        saved = state;
        state = new Selection();
        state.day = saved.day;
        state.period = saved.period;
        state.asOf = saved.asOf;
        state.offset = saved.offset;
        detail = actor;
        renderApp.run();
    }

    /**
     * While closed, updates only feed the briefing summary. While open, they refill only when
     * `render()` has built views (`body` non-null).
     */
    private void changed() {
        if (!open) activity.updateBriefingUsage();
        else if (body != null) {
            feedback();
            fill();
        }
    }

    private void feedback() {
        if (refresh != null) Ui.enabled(refresh, !feed.loading());
    }

    private void reload() {
        feed.refresh();
        feedback();
        // If the last day load failed and a refresh is now running, the failure flag is cleared
        // and the screen refilled, so it shows the loading placeholder instead of the retry state.
        if (open && feed.dayFailed && feed.loading()) {
            feed.dayFailed = false;
            fill();
        }
    }

    /**
     * Wraps the content in a ScrollView that adds pull-to-refresh and keeps horizontal drags for
     * children such as the date cells.
     */
    private ScrollView scrollView() {
        return Ui.scroll(new ScrollView(activity) {
            boolean pull;
            float startX, startY;

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Losing the window while still marked visible, with the briefing also gone, is
                // treated as hiding the screen. `bind(false, false)` then closes it and stops
                // polling.
                if (visible && !activity.briefingVisible()) bind(false, false);
            }

            @Override
            public boolean onInterceptTouchEvent(final MotionEvent event) {
                // Mostly-horizontal moves are never intercepted, so horizontally scrolling
                // children keep the gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                        && Math.abs(event.getX() - startX) > Math.abs(event.getY() - startY)) return false;
                return super.onInterceptTouchEvent(event);
            }

            // Pull down from the top to refresh; horizontal or upward drags cancel the pull.
            @Override
            public boolean dispatchTouchEvent(final MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        // A pull can only start when the list is already at the top.
                        pull = visible && !canScrollVertically(-1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Rising more than 8dp, scrolling away from the top, or drifting more than
                        // 24dp sideways cancels the pull.
                        if (event.getY() < startY - dp(8) || canScrollVertically(-1)
                                || Math.abs(event.getX() - startX) > dp(24)) pull = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        final float y = event.getY() - startY;
                        // Needs at least 72dp down, and more than twice the sideways distance. For
                        // example, 80dp down with 20dp sideways refreshes, since 80 > 40.
                        if (pull && y >= dp(72) && y > Math.abs(event.getX() - startX) * 2) {
                            // Children get a cancel instead of the up event, so a row under the
                            // finger is not tapped by the release.
                            final MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                            pull = false;
                            reload();
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pull = false;
                        break;
                }
                return super.dispatchTouchEvent(event);
            }
        });
    }

    private int dp(final int value) {
        return Ui.dp(activity, value);
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }

    private LinearLayout line(final boolean vertical) {
        final LinearLayout line = new LinearLayout(activity);
        line.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (!vertical) {
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setBaselineAligned(false);
        }
        return line;
    }

    private TextView label(final String value, final int sp, final boolean ink) {
        return Ui.single(Ui.text(activity, value, sp, ink ? Ui.INK : Ui.SUBTLE, ink ? 600 : 400));
    }

    /**
     * Display names by kind: 0 maps known account ids to fixed labels, 1 formats model names, and
     * other kinds use task titles from the feed's days. That makes a kind-2 or kind-3 call need
     * loaded days.
     */
    String name(final int kind, final String id) {
        if (kind == 0) return switch (id) {
            case "codex-cypher" -> "사이퍼";
            case "codex-mimi" -> "미미";
            case "codex-plasma" -> "플라즈마";
            case "codex-previous" -> "이전 Codex";
            case "claude-current" -> "Claude";
            case "opencode-go" -> "OpenCode Go";
            case "deeprelay" -> "DeepRelay";
            default -> SessionIdentity.accountLabel(id);
        };
        if (kind == 1) {
            final String model = SessionIdentity.modelLabel(id);
            // For ids starting with "gpt-", the first word of the label moves to the end. A label
            // "A B C" becomes "GPT-B C A"; a one-word label is returned unchanged.
            if (id.startsWith("gpt-")) {
                final String[] parts = model.split(" ", 2);
                if (parts.length == 2) return "GPT-" + parts[1] + " " + parts[0];
            }
            return model;
        }
        // In the kind-3 section the detailed task itself is labelled "본체", and every other entry
        // gets the "워커 · " prefix unless its title already starts with "워커 ".
        if (kind == 3 && id.equals(detail)) return "본체";
        final String title = feed.days.title(id);
        return kind == 3 && !title.startsWith("워커 ") ? "워커 · " + title : title;
    }

    /**
     * Every "codex-…" or "claude-…" account shares one provider logo; any other id is passed
     * through as its own provider key.
     */
    View accountLogo(final String accountId) {
        return activity.providerLogo(accountId.startsWith("codex-") ? "codex"
                : accountId.startsWith("claude-") ? "claude" : accountId, accountId);
    }

    void logo(final LinearLayout row, final int kind, final String id) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(20), dp(20));
        params.rightMargin = dp(10);
        row.addView(accountLogo(id), params);
    }

    private boolean linked(final String id) {
        return !id.isEmpty() && listed.test(id);
    }

    /**
     * Records each rendered id's current linkability for `updateLinks()`. Empty ids are neither
     * linked nor recorded.
     */
    boolean showLink(final String id) {
        final boolean available = linked(id);
        if (!id.isEmpty()) links.put(id, available);
        return available;
    }

    void select(final String id) {
        if (linked(id)) select.accept(id);
    }

    /**
     * Any recorded id whose linkability has changed triggers one full refill, which redraws all
     * rows and rebuilds the map.
     */
    void updateLinks() {
        if (!visible || !open) return;
        for (final Map.Entry<String, Boolean> entry : links.entrySet())
            if (entry.getValue() != linked(entry.getKey())) {
                fill();
                return;
            }
    }

    /**
     * Turns a row into a 48dp tappable link with a trailing chevron. The tap goes through
     * `select()`, which checks linkability again at tap time.
     */
    void link(final TextView row, final String id) {
        row.setMinHeight(dp(48));
        row.setFocusable(true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablesRelative(null, null,
                activity.icon("chevron_right", Ui.SUBTLE, 16), null);
        row.setContentDescription(row.getText() + ", 대화로 이동");
        Ui.onTap(row, () -> select(id));
    }

    /**
     * Builds the whole open screen: header, divider, then a scroll body holding the date cells
     * with a placeholder, a retry button, period controls, and the content column. Ending with
     * `fill()` populates them from the current selection. The order matters, because `fill()`
     * touches nearly every view created here.
     */
    void render(final LinearLayout screen) {
        final LinearLayout head = line(false);
        head.setMinimumHeight(dp(60));
        head.addView(Ui.iconButton(activity, activity.icon("arrow_left", Ui.INK, 20), "뒤로",
                false, this::back), dp(48), dp(48));
        if (detail != null && kind == 0) logo(head, kind, detail);
        heading = label(detail == null ? "토큰 사용량" : name(kind, detail), 16, true);
        head.addView(heading, weight());
        refresh = Ui.iconButton(activity, activity.icon("refresh", Ui.INK, 20), "새로고침",
                false, this::reload);
        head.addView(refresh, dp(48), dp(48));
        screen.addView(head);
        screen.setClipToPadding(false);
        final LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        // Negative margins let the divider and the scroll sheet run past the 16dp side padding of
        // `screen`.
        rule.leftMargin = rule.rightMargin = -dp(16);
        screen.addView(Ui.divider(activity), rule);
        scroll = scrollView();
        body = line(true);
        body.setPadding(0, dp(16), 0, dp(12));
        scroll.addView(body);
        final LinearLayout.LayoutParams sheet = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        sheet.leftMargin = sheet.rightMargin = -dp(16);
        screen.addView(scroll, sheet);
        // The cells and the placeholder share a frame, so the loading or failure text sits exactly
        // where the cells will appear.
        final FrameLayout view = new FrameLayout(activity);
        cells = new UsageCells(activity, this::pick);
        cells.restore(state.offset);
        view.addView(cells, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        placeholder = label("", 14, false);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.addView(placeholder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        body.addView(view);
        retry = Ui.textButton(activity, "다시 시도", this::reload);
        retry.setText("재시도");
        body.addView(retry);
        controls = controls();
        final LinearLayout.LayoutParams rail = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        rail.topMargin = dp(10);
        body.addView(controls, rail);
        content = line(true);
        content.setPadding(dp(16), 0, dp(16), 0);
        body.addView(content);
        summary();
        graph();
        if (detail == null) segments();
        status = label("", 14, false);
        status.setPadding(0, dp(22), 0, dp(10));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        // The overview has one section. A task detail has three (kind 3, accounts, models), and an
        // account or model detail has two: the two kinds other than the one being viewed. `fill()`
        // relies on these counts.
        sections = new UsageTable[detail == null ? 1 : kind == 2 ? 3 : 2];
        for (int index = 0; index < sections.length; index++) {
            sections[index] = new UsageTable(activity, this);
            content.addView(sections[index]);
        }
        // Each tap extends the task list by 30 rows. Changing day, period or tab resets the limit
        // to 30.
        more = Ui.textButton(activity, "더 보기", () -> {
            state.limit += 30;
            fill();
        });
        content.addView(more);
        feedback();
        fill();
        // The saved scroll offset can only be applied once the content has been laid out. A
        // one-shot listener applies it and then removes itself.
        final int position = state.position;
        if (position == 0) return;
        scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View item, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                item.removeOnLayoutChangeListener(this);
                item.scrollTo(0, position);
            }
        });
    }

    /**
     * Previous and next share the right-chevron icon; the previous button is mirrored with
     * `scaleX` -1.
     */
    private Button arrow(final int step) {
        final Button button = Ui.iconButton(activity, activity.icon("chevron_right", Ui.MUTED, 20),
                step < 0 ? "이전" : "다음", false, () -> {
                });
        if (step < 0) button.setScaleX(-1);
        // The button's own action is a no-op. This listener steps the selection by one period and
        // scrolls the cells to show it.
        button.setOnClickListener(click -> {
            if (!button.isEnabled() || feed.days == null) return;
            pick(feed.days.step(state.period, state.day, step));
            cells.reveal();
        });
        return button;
    }

    private LinearLayout controls() {
        // The arrows and the three period choices take 5 × 48dp = 240dp, so the date gets the rest
        // up to a length-based width. For example, at 360dp wide a 12-character date wants 122dp
        // but gets min(120, 122) = 120dp.
        final LinearLayout controls = new LinearLayout(activity) {
            @Override
            protected void onMeasure(final int widthSpec, final int heightSpec) {
                final int fit = MeasureSpec.getSize(widthSpec) - dp(240);
                final int wanted = dp(date.length() > 14 ? 146
                        : date.length() > 11 ? 122 : 96);
                date.getLayoutParams().width = Math.min(fit, wanted);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        controls.setBaselineAligned(false);
        prev = arrow(-1);
        next = arrow(1);
        controls.addView(prev, dp(48), dp(48));
        date = label("", 15, true);
        date.setGravity(Gravity.CENTER);
        date.setMaxLines(2);
        date.setLineSpacing(0, 1);
        date.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        controls.addView(date, dp(96), dp(48));
        controls.addView(next, dp(48), dp(48));
        controls.addView(new View(activity), weight());
        units = new TextView[3];
        for (int index = 0; index < units.length; index++) {
            final int value = index;
            final TextView unit = choice(UNITS[index], 1);
            units[index] = unit;
            // Switching period keeps the day index and resets the task limit, and `fill()`
            // re-derives the range label and arrow states.
            unit.setOnClickListener(click -> {
                if (state.period != value) {
                    state.period = value;
                    state.limit = 30;
                    fill();
                }
            });
            controls.addView(unit, dp(48), dp(48));
        }
        return controls;
    }

    /**
     * A text choice that, while selected, draws a 2dp accent bar 9–11dp above its bottom edge. The
     * bar spans the measured label width plus `accent` dp on each side.
     */
    private TextView choice(final String label, final int accent) {
        final TextView item = new TextView(activity) {
            final Paint paint = new Paint();

            @Override
            protected void onDraw(final Canvas canvas) {
                super.onDraw(canvas);
                if (!isSelected()) return;
                final float textWidth = getPaint().measureText(label);
                final float left = getPaddingLeft()
                        + (getWidth() - getPaddingLeft() - getPaddingRight() - textWidth) / 2;
                paint.setColor(Ui.ACCENT);
                canvas.drawRect(left - dp(accent), getHeight() - dp(11),
                        left + textWidth + dp(accent), getHeight() - dp(9), paint);
            }
        };
        item.setText(label);
        item.setGravity(Gravity.CENTER);
        item.setFocusable(true);
        item.setContentDescription(label);
        return item;
    }

    private void mark(final TextView view, final boolean active) {
        view.setSelected(active);
        view.setTextColor(active ? Ui.INK : Ui.SUBTLE);
        Ui.typography(view, 14, active ? 600 : 400, 1);
    }

    // The per-account graph is not offered on a single account's detail screen.
    private int shape() {
        return detail == null || kind != 0 || this.shape != UsageGraph.ACCOUNTS
                ? this.shape : UsageGraph.SUM;
    }

    /**
     * Loads the stored graph style once, clamped to 0–2, and builds the style row, delta label and
     * graph. The shared preference holds the style across screens and launches.
     */
    private void graph() {
        if (this.shape < 0) this.shape = Math.max(0, Math.min(2, activity
                .getSharedPreferences("usage_view", MainActivity.MODE_PRIVATE)
                .getInt("graph", 0)));
        final LinearLayout tools = line(false);
        delta = label("", 13, false);
        delta.setGravity(Gravity.CENTER_VERTICAL);
        delta.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        tools.addView(delta, new LinearLayout.LayoutParams(0, dp(48), 1));
        // An account's detail screen offers only two styles. With just two, the last choice gets
        // 20dp left padding instead of 10dp.
        graphs = new TextView[detail == null || kind != 0 ? 3 : 2];
        for (int index = 0; index < graphs.length; index++) {
            final int value = index;
            final boolean last = index == graphs.length - 1;
            final TextView item = graphs[index] = choice(GRAPHS[index], 0);
            item.setPadding(dp(last && index == 1 ? 20 : 10), 0, last ? 0 : dp(10), 0);
            item.setMinWidth(dp(48));
            item.setOnClickListener(click -> {
                // Compares against the effective style, so tapping "합계" while an account detail
                // hides a stored style 2 is ignored and does not overwrite the preference.
                if (shape() == value) return;
                shape = value;
                activity.getSharedPreferences("usage_view", MainActivity.MODE_PRIVATE)
                        .edit().putInt("graph", value).apply();
                fill();
            });
            tools.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        }
        content.addView(tools);
        graph = new UsageGraph(activity, this::pickPeriod);
        graph.end = state.graphEnd;
        final LinearLayout.LayoutParams space = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        space.bottomMargin = dp(14);
        content.addView(graph, space);
    }

    /**
     * A graph tap selects that period's day and scrolls the cells to reveal it.
     */
    private void pickPeriod(final int day) {
        pick(day);
        cells.reveal();
    }

    /**
     * Builds the comparison line under the summary from the period index of the day and of the one
     * before it, as read from `UsageGraph.input`.
     */
    private String delta(final UsageDays days, final UsageDays.Scope scope, final int period, final int day) {
        final int index = UsageGraph.index(period, day), first = UsageGraph.index(period, days.first);
        // Nothing is shown for the first period with data, since there is no earlier one.
        if (index <= first) return "";
        final long value = UsageGraph.input(days, scope, period, index);
        final long before = UsageGraph.input(days, scope, period, index - 1);
        // A negative input means no usable value; the line stays empty rather than showing a
        // misleading difference.
        if (before < 0) return "";
        // The current, still-running period only shows the previous period's total, not a
        // difference against partial data.
        if (index == UsageGraph.index(period, days.today))
            return BEFORE[period] + "  " + TokenUsage.num(before);
        if (value < 0) return "";
        // Uses a real minus sign. For example, 1200 against 1500 gives "−" followed by
        // `TokenUsage.num(300)`.
        final String sign = value > before ? "+" : value < before ? "\u2212" : "";
        return VERSUS[period] + "  " + sign + TokenUsage.num(Math.abs(value - before));
    }

    private void summary() {
        final LinearLayout summary = line(false);
        summary.setBaselineAligned(true);
        summary.setGravity(Gravity.TOP);
        total = label("", 34, true);
        total.setAutoSizeTextTypeUniformWithConfiguration(15, 34, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        summary.addView(total, new LinearLayout.LayoutParams(0, dp(42), 1));
        final String[] labels = {"캐시", "출력"};
        for (final String label : labels) {
            final TextView name = label(label, 13, false);
            name.setPadding(dp(13), 0, dp(6), 0);
            summary.addView(name);
            final TextView amount = label("", 14, false);
            amount.setTextColor(Ui.DARK ? 0xffc3c7c0 : Ui.INK);
            if (label.equals("캐시")) cache = amount;
            else output = amount;
            summary.addView(amount);
        }
        content.addView(summary);
    }

    private void segments() {
        final LinearLayout segments = line(false);
        Ui.segments(activity, segments);
        tabs = new Button[3];
        for (int index = 0; index < tabs.length; index++) {
            final int value = index;
            // The chip's own action is a no-op. The listener below switches the tab and resets the
            // task limit; same-tab taps are ignored.
            final Button tab = Ui.chip(activity, VIEWS[index], () -> {
            });
            tab.setOnClickListener(click -> {
                if (kind == value) return;
                kind = value;
                state.limit = 30;
                fill();
            });
            segments.addView(tab, new LinearLayout.LayoutParams(0, dp(48), 1));
            tabs[index] = tab;
        }
        content.addView(segments);
    }

    /**
     * Re-selecting the same day is ignored, so the task limit isn't reset by a repeated tap.
     */
    private void pick(final int day) {
        if (day == state.day) return;
        state.day = day;
        state.limit = 30;
        fill();
    }

    /**
     * Pushes the feed's current days and the selection into every view. It is called after any
     * state change and on each feed update, and always runs after `render()` has built the views.
     */
    private void fill() {
        // Rows are about to be rebuilt, and `showLink()` repopulates the map as they are.
        links.clear();
        final UsageDays days = feed.days;
        // A failure only blocks the screen when there is no data, or the selected day is missing.
        // Otherwise stale data stays visible with a "갱신 실패" note.
        final boolean failed = feed.dayFailed && (days == null || feed.dayMissing);
        final boolean ready = !failed && days != null;
        placeholder.setText(failed ? "—" : "불러오는 중");
        placeholder.setVisibility(ready ? View.GONE : View.VISIBLE);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        // The cells become invisible rather than gone, so they keep their height and the centered
        // placeholder has room.
        cells.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
        controls.setVisibility(ready ? View.VISIBLE : View.GONE);
        content.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (!ready) return;
        // A task detail has no logo; its heading doubles as a link to the conversation, and link
        // styling is removed again when that task is no longer linkable.
        if (detail != null && kind == 2) {
            heading.setText(name(2, detail));
            if (showLink(detail)) link(heading, detail);
            else {
                heading.setOnClickListener(null);
                heading.setClickable(false);
                heading.setFocusable(false);
                heading.setContentDescription(null);
                heading.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
        // The selection followed "today" and the day has rolled over since.
        final boolean moved = state.asOf != days.today && state.day == state.asOf;
        state.sync(days);
        // Jumping to a new today also resets the cell scroll, so the new day is visible.
        if (moved) cells.restore(0);
        final int day = state.day, period = state.period;
        final UsageDays.Scope scope = days.scope(kind, detail);
        cells.show(days, scope, day, period);
        final String range = days.label(period, day);
        // When the range spans two years (two "년"), the line breaks after the dash so the two-line
        // date stays readable.
        date.setText(range.indexOf("년") != range.lastIndexOf("년")
                ? range.replace(" – ", " –\n") : range);
        date.setContentDescription(range);
        // Arrows are disabled at the edges of the data, so stepping never leaves the first..today
        // range.
        Ui.enabled(prev, UsageDays.start(period, day) > days.first);
        Ui.enabled(next, UsageDays.end(period, day) < days.today);
        for (int index = 0; index < units.length; index++) {
            final boolean active = index == period;
            mark(units[index], active);
            // `tabs` is null on detail screens. A chip is restyled only when its selection state
            // actually changes.
            if (tabs != null && tabs[index].isSelected() != (kind == index))
                Ui.styleChip(activity, tabs[index], kind == index);
        }
        for (int index = 0; index < graphs.length; index++)
            mark(graphs[index], index == shape());
        delta.setText(delta(days, scope, period, day));
        // With only one day of data there is nothing to plot. The graph and delta row are hidden,
        // and the summary gets 14dp bottom padding instead.
        final boolean plotted = days.first < days.today;
        graph.setVisibility(plotted ? View.VISIBLE : View.GONE);
        ((View) delta.getParent()).setVisibility(plotted ? View.VISIBLE : View.GONE);
        ((View) total.getParent()).setPadding(0, 0, 0, plotted ? 0 : dp(14));
        graph.show(days, scope, day, period, shape(), id -> name(0, id));
        final UsageDays.Bucket bucket = scope.at(period, day);
        final boolean building = "building".equals(days.state), partial = "partial".equals(days.state);
        final String note = feed.dayFailed ? "갱신 실패" : building ? "집계 중"
                : partial ? "일부 누락" : bucket.empty() ? "사용 없음" : "";
        status.setText(note);
        status.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        // While the day is still being built or is partial, an empty bucket means unknown rather
        // than zero. The amounts receive UNKNOWN instead of 0.
        final boolean unknown = (building || partial) && bucket.empty();
        amount(total, "신규 입력", unknown ? TokenUsage.UNKNOWN : bucket.input);
        amount(cache, "캐시", unknown ? TokenUsage.UNKNOWN : bucket.cache);
        amount(output, "출력", unknown ? TokenUsage.UNKNOWN : bucket.output);
        // The overview shows one list of the active tab. A detail fills sections in the order
        // fixed by `render()`'s counts: a task gives 3, 0, 1; an account gives 1, 2; a model gives
        // 0, 2.
        if (detail == null) section(0, bucket, kind);
        else {
            int index = 0;
            if (kind == 2) {
                section(index, bucket, 3);
                index++;
            }
            if (kind != 0) {
                section(index, bucket, 0);
                index++;
            }
            if (kind != 1) {
                section(index, bucket, 1);
                index++;
            }
            if (kind != 2) section(index, bucket, 2);
        }
        // "More" applies only to the list of kind 2, which is truncated by `state.limit`. It
        // appears on the overview's task tab and on account or model details, and only when rows
        // remain hidden.
        more.setVisibility((detail == null ? kind == 2 : kind != 2)
                        && bucket.view(2).size() > state.limit ? View.VISIBLE : View.GONE);
    }

    /**
     * The visible text uses the short number form; the accessibility description reads the full
     * value with its label.
     */
    private void amount(final TextView view, final String label, final long value) {
        view.setText(TokenUsage.num(value));
        view.setContentDescription(label + " " + TokenUsage.full(value));
    }

    /**
     * Only the kind-2 list is cut to `state.limit`. Sections are untitled on the overview and
     * titled with their `VIEWS` label on a detail.
     */
    private void section(final int index, final UsageDays.Bucket bucket, final int kind) {
        final List<UsageDays.Item> source = bucket.view(kind);
        sections[index].show(kind,detail==null?"":VIEWS[kind],
                source, kind == 2 ? state.limit : source.size(), detail == null);
    }

    /**
     * Survives view rebuilds. `day` and `asOf` are day indices from `UsageDays`, `period` indexes
     * `UNITS`, `position` is the scroll Y, `offset` is the cell scroll, and `graphEnd` stays -1
     * until a graph position is remembered.
     */
    private static final class Selection {
        int day, period, asOf, limit = 30, position;
        float offset;
        int graphEnd = -1;

        // Keeps a selection that tracked "today" on the current day and clamps it to the data range.
        void sync(final UsageDays days) {
            // An `asOf` of 0 marks a fresh selection; `day == asOf` means it was on today. For
            // example, with `asOf` 100, `day` 100 and today 101, the day moves to 101 and the cell
            // offset resets.
            if (asOf == 0 || day == asOf) {
                if (asOf != days.today) offset = 0;
                day = days.today;
            }
            day = days.clamp(day);
            asOf = days.today;
        }
    }

}
