/*
 * Draws the usage chart and turns touches into a chosen day. show() must run first: it fixes the
 * visible window of buckets (first through end), fills total, delta, bar and rows, and sets the
 * cap and tall scales. onMeasure sizes the view from mode. onDraw reads those arrays through x()
 * and y() to place every point, bar, date label and legend entry. Until show() has set days, drawing
 * does nothing and touches are ignored. A tap or drag maps the finger to the nearest bucket and
 * hands that bucket's start day, passed through days.clamp, to the pick callback.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

// The usage screen's graph: new input per bucket over the last 30 days,
// 26 weeks or 12 months, an optional per-account split, and the
// bucket-over-bucket CHANGE beneath. The plot's top sits 4% above the
// largest value. Unknown buckets break the line instead of being drawn as
// zero. Taps and horizontal scrubs report the chosen day back.
final class UsageGraph extends View {
    /**
     * Values for mode. The span argument used elsewhere is 0, 1 or 2 (days, weeks, months); it
     * indexes COUNT and selects the branch in index() and day().
     */
    static final int SUM = 0;
    static final int CHANGE = 1;
    static final int ACCOUNTS = 2;

    // One polyline. Values are -1 where a bucket has no number to draw.
    private static final class Line {
        final String name;
        final int color;
        final long[] v;

        Line(String name, int color, long[] v) {
            this.name = name;
            this.color = color;
            this.v = v;
        }
    }

    private final IntConsumer pick;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Axis labels only.
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final List<Line> rows = new ArrayList<>();

    /**
     * Pixels per dp; every size in the view is a dp count multiplied by this.
     */
    private final float density;
    private final float textPx;
    /**
     * baseline is the distance from the top of a text line to its baseline, and lineHeight is the full
     * line height (ascent plus descent).
     */
    private final float baseline;
    private final float lineHeight;
    private final DashPathEffect dash;
    /**
     * The distance in pixels a finger may move and still count as a tap rather than a drag.
     */
    private final int slop;

    private UsageDays days;
    private int span = -1;   // -1 until first show: the anchor lands on TODAY
    // A mode change keeps the visible window; a span change re-anchors it.
    private int mode = SUM;

    private long cap;               // largest value drawn
    private long[] total = new long[0];       // new input per bucket, -1 where unknown
    private boolean[] bar = new boolean[0];   // has a change against the previous bucket
    private long[] delta = total;             // change, tokens vs the previous bucket
    private long tall;              // largest |change| on page
    private int first;              // bucket ordinal of the first point
    /**
     * Bucket ordinal of the selection, not an array index; sel - first gives the index into total,
     * delta and each row.
     */
    private int sel;
    private float downX, downY;
    /**
     * abandoned marks a gesture that is given up (second finger or vertical move) until the next
     * ACTION_DOWN; drag marks an active horizontal scrub.
     */
    private boolean abandoned, drag;

    /**
     * Bucket ordinal of the newest visible point; -1 makes the next show() anchor it on the
     * current bucket.
     */
    int end = -1;

    UsageGraph(Context context, IntConsumer pick) {
        super(context);
        this.pick = pick;
        density = getResources().getDisplayMetrics().density;
        textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f,
                getResources().getDisplayMetrics());
        label.setTypeface(Ui.Fonts.get(400));
        label.setTextSize(textPx);
        baseline = -label.ascent();
        lineHeight = label.descent() + baseline;
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        dash = new DashPathEffect(new float[]{3 * density, 4 * density}, 0);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    // Epoch day -> the span's bucket ordinal. Weeks start on Sunday (epoch day -4).
    static int index(int span, int day) {
        // Epoch day 0 is a Thursday, so adding 4 lines weeks up on Sunday: day -4 and day 2 (a
        // Saturday) both give week 0, and day 3 gives week 1. floorDiv keeps days before the epoch
        // in the right week.
        if (span == 0) return day;
        if (span == 1) return Math.floorDiv(day + 4, 7);
        var d = LocalDate.ofEpochDay(day);
        return d.getYear() * 12 + (d.getMonthValue() - 1);
    }

    // Bucket ordinal -> the epoch day it starts on.
    static int day(int span, int bucket) {
        // Inverse of index(): week b starts on day 7b - 4, a Sunday, and month ordinals turn back
        // into a year and month with floorDiv and floorMod.
        if (span == 0) return bucket;
        if (span == 1) return bucket * 7 - 4;
        return (int) LocalDate.of(Math.floorDiv(bucket, 12),
            Math.floorMod(bucket, 12) + 1, 1).toEpochDay();
    }

    // The input value a bucket draws: -1 for an empty bucket while the data
    // is not ready, else its input.
    static long input(UsageDays days, UsageDays.Scope scope, int span, int bucket) {
        var b = scope.at(span, day(span, bucket));
        // Once days.state is "ready", an empty bucket draws as 0; before that it is unknown and
        // breaks the line.
        return b.empty() && !"ready".equals(days.state) ? -1 : b.input;
    }

    void show(UsageDays days, UsageDays.Scope scope, int selectedDay, int span, int mode,
              Function<String, String> name) {
        // oldest holds the bucket of days.first, the oldest data, and current the bucket of days.today.
        // points is never more than the buckets that exist between them.
        int oldest = index(span, days.first), current = index(span, days.today);
        int shown = index(span, selectedDay);
        int points = Math.min(COUNT[span], current - oldest + 1);
        // A normal newer page advances one bucket. Re-anchoring is reserved
        // for a selection jumping beyond the visible frame.
        if (this.span != span && this.span >= 0) end = -1;
        if (end < 0) end = current;
        // Examples with 30 points and end 100: choosing 101 moves end to 101, and choosing 70 (one
        // before the window) moves end to 99. Choosing 50 centres the selection, so end becomes 65
        // and the window is 36 to 65.
        if (shown > end || shown <= end - points)
            end = shown == end + 1 ? shown
                : shown == end - points ? end - 1 : points / 2 + shown;
        // Keeps the window inside the data: it can't start before the oldest bucket or end after
        // the current one.
        end = Math.max(oldest + points - 1, Math.min(current, end));
        // Compared before this.mode is overwritten, so it records whether the mode changed.
        boolean replot = mode != this.mode;
        this.days = days; this.span = span; this.mode = mode; this.sel = shown;
        first = end - points + 1;
        total = new long[points]; delta = new long[points];
        bar = new boolean[points];
        cap = 0; tall = 0; rows.clear();
        // A bar needs two known buckets; the oldest and the current one get none.
        for (int i = 0; i < points; i++) {
            total[i] = input(days, scope, span, first + i);
            if (first + i <= oldest || first + i == current) continue;
            long p = input(days, scope, span, first + i - 1);
            // An unknown value on either side leaves bar false and delta at 0, so tall only grows
            // from real changes and stays above zero whenever any bar can be drawn.
            if (p < 0 || total[i] < 0) continue;
            bar[i] = true; delta[i] = total[i] - p;
            tall = Math.max(tall, Math.abs(delta[i]));
        }
        if (this.mode == ACCOUNTS) split(scope, name);
        else rows.add(new Line("", Ui.ACCENT, total));
        // Unknown values (-1) never raise cap, so a page with no known data keeps cap at 0.
        for (var row : rows) for (long v : row.v) cap = Math.max(cap, v);
        setContentDescription("\uadf8\ub798\ud504, " + days.label(span, selectedDay)
                + ", \uc2e0\uaddc \uc785\ub825 " + TokenUsage.full(total[shown - first]));
        // onMeasure's height depends on the mode.
        if (replot) requestLayout();  // the height depends on the mode
        invalidate();
    }

    /**
     * Builds up to three lines from each bucket's owners. A bucket whose total is unknown is
     * unknown on every line. Lines are added third, then OWN[1], then OWN[0], so OWN[0] is stroked
     * last and lands on top.
     */
    private void split(UsageDays.Scope scope, Function<String, String> name) {
        int points = total.length;
        var totals = new long[3][points];  // OWN[0], OWN[1], everyone else
        var live = new boolean[3];
        String otherId = null;  // the one id the third line holds, "" when several
        for (int i = 0; i < points; i++) {
            if (total[i] < 0) {
                totals[0][i] = totals[1][i] = totals[2][i] = -1;
                continue;
            }
            for (var owner : scope.at(span, day(span, first + i)).view(0)) {
                if (owner.input <= 0) continue;
                // Only positive inputs count, and an account appears only if it had some input on
                // this page (live).
                int slot = owner.id.equals(OWN[0]) ? 0 : owner.id.equals(OWN[1]) ? 1 : 2;
                totals[slot][i] += owner.input;
                live[slot] = true;
                // otherId keeps the one id seen in the third slot. A second, different id turns
                // it into "", and it stays "" from then on, so the line gets the fixed label
                // instead of a name.
                if (slot == 2) otherId = otherId == null || otherId.equals(owner.id) ? owner.id : "";
            }
        }
        if (live[2]) rows.add(new Line(otherId.isEmpty() ? "\ub098\uba38\uc9c0" : name.apply(otherId),
            Ui.DARK ? 0xff8b918a : 0xff7a807a, totals[2]));
        if (live[1]) rows.add(new Line(name.apply(OWN[1]),
            Ui.DARK ? 0xffd97757 : 0xffb9532d, totals[1]));
        if (live[0]) rows.add(new Line(name.apply(OWN[0]),
            Ui.DARK ? 0xff5b9dff : 0xff2d6bd0, totals[0]));
    }

    // The two accounts with fixed colors; every other account shares the third line.
    private static final String[] OWN = {"codex-cypher", "claude-current"};

    /**
     * Points per span: 30 days, 26 weeks or 12 months.
     */
    private static final int[] COUNT = {30, 26, 12};

    /**
     * Vertical layout: the line plot runs from 8dp down to base(). In CHANGE mode, a label row and
     * a 42dp gap lead to the zero line mid(), and the bars reach at most 34dp below it before
     * foot().
     */
    private float plot() { return (mode == CHANGE ? 90 : 110) * density; }
    private float base() { return 8 * density + plot(); }
    private float mid() { return base() + lineHeight + 42 * density; }
    private float foot() { return mode == CHANGE ? mid() + 36 * density : base(); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Adds room for the date labels under foot().
        float bottom = foot() + 6 * density + lineHeight;
        // Room for the legend row.
        if (mode == ACCOUNTS) bottom += 8 * density + 1.2f * lineHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int) Math.ceil(bottom));
    }

    private float x(int i) {
        float pad = 8 * density;
        if (total.length < 2) return getWidth() / 2f;
        // Points are spread evenly between 8dp side pads; a single point sits in the centre.
        return pad + (getWidth() - 2 * pad) * i / (total.length - 1);
    }

    private float y(long v) {
        // The top of the plot stands for cap * 1.04. For example, with cap 1000 and a 110dp plot,
        // the value 1000 sits about 105.8dp above base.
        return base() - (cap == 0 ? 0 : v / (cap * 1.04f) * plot());
    }

    // The largest 1-2-5 step not above cap.
    static long tick(long cap) {
        // For cap 730, m grows to 100 and 500 is returned; for cap 150, 500 and 200 are both too
        // big, so 100 is returned.
        long m = 1;
        while (cap / 10 >= m) m *= 10;
        if (5 * m <= cap) return 5 * m;
        if (2 * m <= cap) return 2 * m;
        return m;
    }

    // Tick labels in Korean units: 억 (10^8) and 만 (10^4).
    private static String tickLabel(long v) {
        // Integer division truncates: for example, 250_000 becomes 25 followed by the 10^4 unit.
        if (v >= 100_000_000) return TokenUsage.full(v / 100_000_000) + "\uc5b5";
        if (v >= 10_000) return TokenUsage.full(v / 10_000) + "\ub9cc";
        return TokenUsage.full(v);
    }

    // A full-width hairline one dp thick, centered on y.
    private void rule(Canvas c, float y, int color) {
        ink.setStyle(Paint.Style.FILL); ink.setColor(color);
        c.drawRect(0, y - density / 2, getWidth(), y + density / 2, ink);
    }

    private void text(Canvas c, String s, float x, float y) {
        c.drawText(s, x, y, label);
    }

    // Puts a label at the left edge, or at the right edge when the
    // selection line at `moved` would cross it.
    private void mark(Canvas canvas, String s, float moved, float y) {
        float w = label.measureText(s);
        // A label wider than the space left of the selection line moves to the right edge.
        text(canvas, s, moved < w + 4 * density ? getWidth() - w : 0, y);
    }

    @Override protected void onDraw(Canvas c) {
        if (days == null) return;
        int hair = Ui.DARK ? 0xff1f221f : 0xffe9ece8;
        int axis = Ui.DARK ? 0xff333733 : 0xffc9cec8;
        label.setTextSize(textPx);
        label.setColor(Ui.SUBTLE);
        float foot = foot(), x = x(sel - first);
        if (cap > 0) {  // the rule sits on a 1-2-5 tick, labeled on its line
            long tick = tick(cap);
            rule(c, y(tick), hair);
            // The tick label sits 4dp above its rule but never above the top of the view.
            mark(c, tickLabel(tick), x, Math.max(baseline, y(tick) - 4 * density));
        }
        rule(c, base(), axis);

        // The selected bucket's vertical reference, through both graphs.
        ink.setColor(Ui.DARK ? 0xff5b605a : 0xffa5aba4);
        c.drawRect(x - density / 2, 8 * density, x + density / 2, foot, ink);

        // When the newest point is the current bucket, its last segment is dashed.
        boolean projected = first + total.length - 1 == index(span, days.today);
        for (var row : rows) stroke(c, row, projected);
        // A 6dp ring in the page colour under a 4dp dot keeps the marker clear of the lines; no
        // marker is drawn where the value is unknown.
        for (var row : rows) if (row.v[sel - first] >= 0) {
            ink.setStyle(Paint.Style.FILL); ink.setColor(Ui.PAGE);
            c.drawCircle(x, y(row.v[sel - first]), 6 * density, ink);
            ink.setColor(row.color);
            c.drawCircle(x, y(row.v[sel - first]), 4 * density, ink);
        }

        if (mode == CHANGE) {
            float zero = mid();
            rule(c, zero, axis);
            // The bar half-width is 30% of the point spacing, kept between 1dp and 6dp. With a
            // single point, 1 % 1 is 0, so the spacing is 0 and the width falls back to 1dp.
            float w = Math.min(6 * density, Math.max(density, (x(1 % total.length) - x(0)) * 0.3f));
            for (int i = 0; i < total.length; i++) {
                if (!bar[i] || delta[i] == 0) continue;
                // The largest |change| reaches 34dp; smaller changes scale down but stay at least
                // 1.5dp tall.
                float h = Math.max(1.5f * density, 34 * density * Math.abs(delta[i]) / tall);
                ink.setColor(delta[i] > 0 ? Ui.ACCENT : (Ui.DARK ? 0xff8d928b : 0xff8b918a));
                // The selected bar stays opaque; the others step back.
                ink.setAlpha(i != (sel - first) && bar[sel - first] ? 150 : 255);
                c.drawRect(x(i) - w, delta[i] > 0 ? zero - h : zero,
                    x(i) + w, delta[i] > 0 ? zero : zero + h, ink);
            }
            mark(c, "\uc99d\uac00", x, base() + 4 * density + baseline);
            mark(c, "\uac10\uc18c", x, foot);
        }

        dates(c, foot + 6 * density + baseline);
        if (mode == ACCOUNTS) legend(c,
            foot + 14 * density + lineHeight + baseline, sel - first);
    }

    private void stroke(Canvas c, Line row, boolean live) {
        ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(2 * density);
        ink.setColor(row.color);
        int stop = row.v.length;
        // A live row leaves its newest point out of the solid path. That point is drawn only as
        // the dashed segment, and only when it and the point before it are both known.
        if (live) stop--;

        line.rewind();
        boolean more = false;
        for (int i = 0; i < stop; i++) {
            // An unknown value ends the current run, so the next known value starts a new subpath
            // with moveTo.
            if (row.v[i] < 0) { more = false; continue; }
            if (more) line.lineTo(x(i), y(row.v[i]));
            else line.moveTo(x(i), y(row.v[i]));
            more = true;
        }
        c.drawPath(line, ink);
        if (live && stop < row.v.length && row.v.length > 1
                && row.v[row.v.length - 1] >= 0 && row.v[row.v.length - 2] >= 0) {
            line.rewind();
            line.moveTo(x(row.v.length - 2), y(row.v[row.v.length - 2]));
            line.lineTo(x(row.v.length - 1), y(row.v[row.v.length - 1]));
            ink.setPathEffect(dash);
            c.drawPath(line, ink);
            // The dash is cleared so later draws using ink stay solid.
            ink.setPathEffect(null);
        }
        ink.setStyle(Paint.Style.FILL);
    }

    // Date labels from the right, skipping any that would overlap the last one drawn.
    private void dates(Canvas c, float y) {
        int w = getWidth(), count = total.length;
        // Walks back from the newest point, labelling every 7th day, every 5th week or every
        // month.
        int gap = span == 0 ? 7 : span == 1 ? 5 : 1;
        float right = w + density;
        for (int i = count - 1; i >= 0; i -= gap) {
            var d = LocalDate.ofEpochDay(day(span, first + i));
            String s = d.getMonthValue() + (span == 2 ? "\uc6d4" : ("/" + d.getDayOfMonth()));
            float tw = label.measureText(s);
            float lx = Math.max(0, Math.min(w - tw, x(i) - tw / 2));
            // right starts past the width, so the newest label needs no margin; each later label
            // must end 8dp before the one drawn after it, or it is skipped.
            if (lx + tw + (right > w ? 0 : 8 * density) > right) continue;
            text(c, s, lx, y);
            right = lx;
        }
    }

    // Starts at 12/11 of the label size; when the row overflows, the values
    // drop first, then the text shrinks.
    private void legend(Canvas c, float y, int col) {
        var name = new String[rows.size()];
        // width starts at -mark because no swatch spacing follows the last entry. withValues means the
        // entries still include the values at column col.
        float width = 0, size = textPx * 12f / 11f, mark = 14 * density, gap = 18 * density;
        boolean withValues = true;
        for (;;) {
            label.setTextSize(size);
            width = -mark;
            for (int i = rows.size() - 1; i >= 0; i--) {
                var row = rows.get(i);
                name[i] = withValues ? row.name + " " + TokenUsage.num(row.v[col]) : row.name;
                width += mark + gap + label.measureText(name[i]);
            }
            // Stops when the row fits or the text has shrunk below 8dp; each pass after the values
            // are dropped shrinks the text by 8%.
            if (width <= getWidth() || size < 8 * density) break;
            if (withValues) { withValues = false; continue; }
            size *= 0.92f;
        }
        float x = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            var row = rows.get(i);
            ink.setColor(row.color);
            c.drawRect(x, y - 0.36f * size - density, x + 12 * density, y - 0.36f * size + density, ink);
            label.setColor(Ui.MUTED);
            text(c, name[i], x + gap, y);
            x += label.measureText(name[i]) + gap + mark;
        }
        // Restores the axis label size that legend() changed.
        label.setTextSize(textPx);
    }

    // A tap picks a point; a horizontal drag scrubs. Vertical movement or a
    // second finger leaves the gesture to the parent.
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (days == null) return false;
        // Measured before ACTION_DOWN resets downX and downY, but the DOWN case does not use them.
        float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(); downY = e.getY(); abandoned = false; drag = false; break;
            case MotionEvent.ACTION_POINTER_DOWN: abandoned = true; break;
            case MotionEvent.ACTION_MOVE:
                if (abandoned) break;
                if (!drag && (Math.max(dx, dy)) > slop) {
                    // Only horizontal movement scrubs, taking the gesture
                    // from the parent.
                    if (dy >= dx) abandoned = true;
                    else {
                        drag = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (drag && !abandoned) pick(e.getX());
                break;
            case MotionEvent.ACTION_UP:
                // A release reports a point after a scrub, or after a tap that never moved past
                // slop.
                if (!abandoned && (drag || Math.max(dx, dy) <= slop)) pick(e.getX());
                break;
        }
        // Every event is consumed, so this view keeps receiving the gesture that began with
        // ACTION_DOWN.
        return true;
    }

    // The finger maps to its nearest point.
    private void pick(float px) {
        int count = total.length;
        float pad = 8 * density, spacing = count < 2 ? 1 : (getWidth() - 2 * pad) / (count - 1);
        // Rounds the finger to the nearest point and clamps it to the page, so a touch past either
        // pad picks the end point.
        int i = count < 2 ? 0 : Math.max(0, Math.min(count - 1, Math.round((px - pad) / spacing)));
        // While scrubbing within one point, that point is reported only once.
        if (first + i == sel) return;  // same point: nothing to report
        pick.accept(days.clamp(day(span, first + i)));
    }
}
