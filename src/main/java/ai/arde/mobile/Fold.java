/*
 * Builds a collapsible section: a tappable row holding the caller's header and a chevron, above
 * the body wrapped in a Clip that reports its height times a 0..1 fraction. A tap flips open,
 * tells the change callback, refreshes accessibility, then animates the fraction, or jumps to it
 * when detached or animations are off. setFraction alone ties the fraction to body visibility,
 * height and chevron angle.
 */
package ai.arde.mobile;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class Fold extends LinearLayout {
    /**
     * Measures its child at full height first, then reports only the fraction of it; e.g. a 200px
     * body at fraction 0.5 is laid out 100px tall.
     */
    private static final class Clip extends FrameLayout {
        float fraction;
        Clip(View content) { super(content.getContext()); addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); }
        @Override protected void onMeasure(int w, int h) {
            super.onMeasure(w, h); setMeasuredDimension(getMeasuredWidth(), Math.round(fraction * getMeasuredHeight()));
        }
    }
    private final View trigger;
    private final Clip clip;
    private final ImageView arrow;
    private final String label;
    private final Consumer<Boolean> change;
    private ValueAnimator motion;
    private boolean open;

    Fold(View header, View body, String label, boolean initialOpen, Consumer<Boolean> change) {
        super(header.getContext());
        this.label = label;
        this.change = change;
        open = initialOpen;
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(getContext());
        row.setMinimumHeight(Ui.dp(getContext(), 48));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.ripple(getContext(), Color.TRANSPARENT, Color.TRANSPARENT, 4));
        row.setBaselineAligned(false);
        row.setFocusable(true);
        // The fold trigger is the one focusable surface; descendant controls must not
        // leak a second, overlapping accessibility node.
        row.setTag(header.getTag());
        // The header's tag moves to the row, so only the tappable row carries it.
        header.setTag(null);
        row.addView(header, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        arrow = new ImageView(getContext());
        // Mutated so tinting doesn't alter other users of this resource.
        Drawable chevron = getContext().getDrawable(getResources().getIdentifier("ic_chevron_right", "drawable", getContext().getPackageName())).mutate();
        chevron.setTint(Ui.MUTED); arrow.setImageDrawable(chevron); arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int icon = Ui.dp(getContext(), 18); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(icon, icon); ip.rightMargin = Ui.dp(getContext(), 8);
        row.addView(arrow, ip);
        // Taps fall through to the row, and screen readers hear only the row's description.
        header.setClickable(false); header.setFocusable(false); header.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        trigger = row;
        addView(trigger, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        clip = new Clip(body); addView(clip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setFraction(initialOpen ? 1f : 0f); describe();
        trigger.setOnClickListener(v -> toggle());
    }

    /**
     * When closed, the body is hidden from accessibility with its descendants so collapsed content
     * isn't read.
     */
    private void describe() {
        trigger.setContentDescription(label + (open ? " · 접기" : " · 펼치기"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) trigger.setStateDescription(open ? "펼침" : "접힘");
        clip.setImportantForAccessibility(open ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void setFraction(float value) {
        // Fraction 0 makes the body GONE; requestLayout re-runs Clip.onMeasure, and the chevron
        // turns proportionally, e.g. 0.5 gives 45 degrees.
        clip.fraction = value; clip.setVisibility(value == 0f ? GONE : VISIBLE);
        clip.requestLayout(); arrow.setRotation(90f * value);
    }

    private void toggle() {
        if (motion != null) motion.cancel();
        open = !open; change.accept(open); describe(); float target = open ? 1f : 0f;
        // Animate only while attached and with system animations enabled; otherwise jump to the end state.
        if (!isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) { setFraction(target); return; }
        // Starting at the current fraction lets a mid-animation reversal continue, e.g. closing at
        // 0.4 animates 0.4 to 0.
        motion = ValueAnimator.ofFloat(clip.fraction, target); motion.setDuration(220);
        motion.setInterpolator(new PathInterpolator(.2f, .8f, .3f, 1f));
        motion.addUpdateListener(a -> setFraction((Float) a.getAnimatedValue())); motion.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Snaps to the end state matching open so a reattached fold isn't left half-open.
        if (motion != null) { motion.cancel(); motion = null; setFraction(open ? 1f : 0f); }
        super.onDetachedFromWindow();
    }
}
