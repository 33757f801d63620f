/*
 * Renders a token-usage table as a vertical stack of reused rows: a header, then up to limit item
 * rows, each drawing three right-aligned number columns beside a name. show fills the rows and
 * records the widest text of each column in needed and of the names in nameWidth. onMeasure turns
 * these into column widths in widths and decides whether rows stack the numbers under the name.
 * Each Line reads widths and stacked during its own measure and draw, so show must run before
 * layout, and the table's measure must come before its rows'.
 */
package ai.arde.mobile;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Dynamically aligns the usage columns across row boundaries and stacks on small screens. */
final class UsageTable extends LinearLayout {
    private final TokenUsageScreen owner;
    private final MainActivity activity;
    /**
     * All three paints are right-aligned, so the x given to drawText is the right edge of a
     * column.
     */
    private final Paint caption = paint(12, 400, Ui.SUBTLE),
            input = paint(14, 600, Ui.INK),
            other = paint(14, 400, Ui.DARK ? 0xFFC3C7C0 : Ui.MUTED);
    /**
     * needed holds the widest measured text per column across the header and all rows, and widths
     * holds the pixels given to each column, including gaps.
     */
    private final int[] needed = new int[3], widths = new int[3];
    /**
     * nameWidth starts at 80dp and only grows, and only for kind 0 rows.
     */
    private int count, nameWidth;
    private boolean stacked;

    UsageTable(MainActivity activity, TokenUsageScreen owner) {
        super(activity);
        this.activity = activity;
        this.owner = owner;
        setOrientation(VERTICAL);
    }

    private int dp(int v) { return Ui.dp(getContext(), v); }

    private Paint paint(int sp, int weight, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        p.setTypeface(Ui.Fonts.get(weight));
        p.setColor(color);
        p.setTextAlign(Paint.Align.RIGHT);
        return p;
    }

    void show(int kind, String total, List<UsageDays.Item> items, int limit, boolean expand) {
        count = Math.min(items.size(), limit);
        nameWidth = dp(80);
        Arrays.fill(needed, 0);
        // Row 0 is the header, labelled with total; rows 1 to count take items, so the loop runs
        // count + 1 times and appends a child only when it reaches the end of the existing ones.
        for (int i = 0; i <= count; i++) {
            if (i == getChildCount()) addView(new Line(i == 0));
            Line line = (Line) getChildAt(i);
            line.setVisibility(VISIBLE);
            UsageDays.Item item = i == 0 ? null : items.get(i - 1);
            line.show(kind, item == null ? total : owner.name(kind, item.id), item, expand);
            for (int c = 0; c < 3; c++)
                needed[c] = Math.max(needed[c], (int) Math.ceil(line.pen(c).measureText(line.values[c])));
            // Kind 0 rows carry a 20dp logo plus 10dp drawable padding, hence the extra 30dp on
            // the measured label.
            if (i > 0 && kind == 0)
                nameWidth = Math.max(nameWidth,
                        (int) Math.ceil(line.name.getPaint().measureText(line.name.getText().toString())) + dp(30));
        }
        // Surplus rows from an earlier, longer list are hidden rather than removed, so later calls
        // can reuse them.
        for (int i = count + 1; i < getChildCount(); i++) getChildAt(i).setVisibility(GONE);
        setVisibility(count == 0 ? GONE : VISIBLE);
        requestLayout();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Below 340dp the gap and the minimum column widths shrink.
        int w = MeasureSpec.getSize(wSpec), gap = dp(w < dp(340) ? 6 : 10);
        int numeric = needed[0] + needed[1] + needed[2] + dp(6) * 3;
        // hyphenated is a floor of about 3.8 text-heights per column. At 14sp with density 1,
        // round(14 × 3.8) = 53, plus 6 gives 59, times 3 gives 177.
        int hyphenated = (Math.round(other.getTextSize() * 3.8f) + dp(6)) * 3;
        // Example at density 1: with needed {40, 30, 30}, numeric is 100 + 18 = 118, and with
        // nameWidth 80 the rows stack whenever w < 80 + max(118, 177) = 257.
        stacked = w < nameWidth + Math.max(numeric, hyphenated);
        if (stacked) {
            // Stacked columns split the spare width evenly. With w 240 and numeric 118, share is
            // 40, so widths become {86, 76, 76}.
            int share = Math.max(0, w - numeric) / 3;
            for (int i = 0; i < 3; i++) widths[i] = needed[i] + dp(6) + share;
        } else {
            for (int i = 0; i < 3; i++)
                widths[i] = Math.max(needed[i],
                        dp(w < dp(340) ? (i == 0 ? 58 : 52) : (i == 0 ? 64 : 58))) + gap;
            // If the minimum widths leave less than nameWidth for the name, the columns fall back
            // to their tight measured widths.
            if (w - widths[0] - widths[1] - widths[2] < nameWidth)
                for (int i = 0; i < 3; i++) widths[i] = needed[i] + dp(6);
        }
        super.onMeasure(wSpec, hSpec);
    }

    final class Line extends FrameLayout {
        final TextView name;
        final boolean head;
        private String iconId;
        private boolean hasTitle;
        final String[] values = new String[3];

        Line(boolean head) {
            super(activity);
            this.head = head;
            name = Ui.single(Ui.text(activity, "", head ? 14 : 14.5f, Ui.INK, head ? 600 : 500));
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setCompoundDrawablePadding(dp(10));
            addView(name);
            // Data rows get a ripple over the bottom divider; the header keeps the plain divider.
            setBackground(head ? Ui.bottomLine(activity)
                    : new RippleDrawable(ColorStateList.valueOf(Ui.tint(Ui.INK, 20)),
                    Ui.bottomLine(activity), null));
            setWillNotDraw(false);
        }

        /**
         * Header cells use the caption paint; in data rows, column 0 is emphasised and the others
         * are muted.
         */
        Paint pen(int column) { return head ? caption : column == 0 ? input : other; }

        void show(int kind, String label, UsageDays.Item item, boolean expand) {
            // hasTitle only changes the stacked header height, 62dp with a label and 40dp without.
            hasTitle = !label.isEmpty();
            if (!label.contentEquals(name.getText())) name.setText(label);
            if (head) {
                values[0] = "신규 입력"; values[1] = "캐시"; values[2] = "출력";
                setContentDescription(label + " 신규 입력, 캐시, 출력");
                return;
            }
            String id = kind == 0 ? item.id : null;
            // iconId caches the logo shown, so a reused row swaps its start drawable only when the
            // account changes or the kind stops being 0.
            if (!Objects.equals(id, iconId)) {
                iconId = id;
                Drawable icon = id == null ? null : ((ImageView) owner.accountLogo(id)).getDrawable();
                if (id != null) icon.setBounds(0, 0, dp(20), dp(20));
                name.setCompoundDrawablesRelative(icon, null, null, null);
            }
            values[0] = TokenUsage.num(item.input);
            values[1] = TokenUsage.num(item.cache);
            values[2] = TokenUsage.num(item.output);
            // When both apply, a tap opens the detail rather than selecting, and the row is
            // focusable only if one of them holds.
            boolean detailable = expand && !item.id.isEmpty(),
                    selectable = kind == 2 && owner.showLink(item.id);
            if (detailable) Ui.onTap(this, () -> owner.detail(item.id));
            else if (selectable) Ui.onTap(this, () -> owner.select(item.id));
            else setOnClickListener(null);
            setFocusable(detailable || selectable);
            setClickable(detailable || selectable);
            if (selectable && expand) owner.link(name, item.id);
            else {
                // Clear any account link left on a reused row.
                name.setOnClickListener(null);
                name.setFocusable(false);
                name.setClickable(false);
                name.setContentDescription(null);
                // Slot 2 is the end drawable; clearing all four also drops the start icon, so this
                // branch resets the whole row's drawables.
                if (name.getCompoundDrawablesRelative()[2] != null)
                    name.setCompoundDrawablesRelative(null, null, null, null);
            }
            setContentDescription(label + ", 신규 입력 " + TokenUsage.full(item.input)
                    + ", 캐시 " + TokenUsage.full(item.cache)
                    + ", 출력 " + TokenUsage.full(item.output) + (detailable ? ", 상세"
                    : selectable ? ", 대화로 이동" : ""));
            requestLayout();
            invalidate();
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec),
                    used = stacked ? w : w - widths[0] - widths[1] - widths[2],
                    rowHeight = dp(head ? 44 : 50);
            if (stacked) rowHeight = dp(head ? (hasTitle ? 62 : 40)
                    : name.isClickable() ? 96 : 74);
            int nameHeight = stacked
                    ? dp(head ? 32 : name.isClickable() ? 48 : 38) : rowHeight;
            // The name gets exactly the width left beside the columns and the name height.
            name.measure(MeasureSpec.makeMeasureSpec(Math.max(0, used), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, rowHeight);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The unstacked header's name is shifted down 3dp, matching the 3dp offset of its
            // baseline in onDraw.
            int y = head && !stacked ? dp(3) : 0;
            name.layout(0, y, name.getMeasuredWidth(), y + name.getMeasuredHeight());
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Stacked rows put the numbers on a line near the bottom, under the name; otherwise
            // the numbers are centred in the row.
            float baseline = stacked ? getHeight() - dp(head ? 16 : name.isClickable() ? 24 : 21)
                    : getHeight() / 2f + (head ? dp(3) : 0);
            int x = getWidth();
            for (int i = 2; i >= 0; i--) {
                Paint p = pen(i);
                // Subtracting half of ascent + descent centres the glyphs on baseline. Columns are
                // drawn from right to left, each ending where the previous column's width began.
                canvas.drawText(values[i], x, baseline - (p.ascent() + p.descent()) / 2f, p);
                x -= widths[i];
            }
        }
    }
}
