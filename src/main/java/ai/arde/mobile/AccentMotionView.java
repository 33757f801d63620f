/*
 * Draws one short decorative accent over its area: either a slanted streak with two glints that
 * sweeps left to right for a send, or a ring with a check mark that draws itself for a completion.
 * playSend and playComplete go through play, which cancels any current run and then starts a
 * 0-to-1 ValueAnimator only when the view is laid out, attached, shown and motion is allowed. The
 * update listener stores progress and invalidates, and onDraw picks the drawing from mode. The end
 * listener, cancel, and the detach and visibility callbacks all reset mode to NONE and progress to
 * 0, so an idle view draws nothing.
 */
package ai.arde.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.PowerManager;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/** One-shot send and completion accents; skipped when animations are off, in power save or touch exploration. */
public final class AccentMotionView extends View {
    private static final int CHAMPAGNE = 0xffe8d5a2;
    private static final long SEND_MS = 500L, COMPLETE_MS = 650L;
    /**
     * mode selects what onDraw paints; it is set only in play and goes back to NONE whenever a run
     * ends or is cancelled.
     */
    private static final int NONE = 0, SEND = 1, COMPLETE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path check = new Path(), sendClip = new Path();
    private final float density;
    private final PowerManager powerManager;
    private final AccessibilityManager accessibilityManager;
    /**
     * Non-null only while a run is current; cancel and the end listener both clear it.
     */
    private ValueAnimator animator;
    private int mode = NONE;
    /**
     * Animated fraction from 0 to 1 that every draw method reads; it is 0 while idle.
     */
    private float progress;
    private final ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    };
    private final AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
            // Ignores end callbacks from an animator that is no longer the current one, so a stale
            // run cannot reset a newer run's mode.
            if (animation != animator) return;
            animation.removeListener(this);
            animator.removeUpdateListener(updateListener);
            animator = null;
            mode = NONE;
            progress = 0f;
            invalidate();
        }
    };

    public AccentMotionView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The view is purely visual: it takes no clicks or focus and is hidden from accessibility
        // services.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Needed because a plain View skips onDraw by default.
        setWillNotDraw(false);
    }

    public void playSend() { play(SEND, SEND_MS); }
    public void playComplete() { play(COMPLETE, COMPLETE_MS); }
    public boolean isAnimating() { return animator != null && animator.isRunning(); }

    public void cancel() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.removeUpdateListener(updateListener);
            running.removeListener(endListener);
            running.cancel();
        }
        mode = NONE;
        progress = 0f;
        invalidate();
    }

    private void play(int requested, long duration) {
        // Cancelling first keeps at most one animator alive and clears any earlier mode, even when
        // the checks below then refuse to start.
        cancel();
        if (getWidth() <= 0 || getHeight() <= 0 || getWindowToken() == null || !isShown()
                || getWindowVisibility() != VISIBLE || !ValueAnimator.areAnimatorsEnabled()
                || (powerManager != null && powerManager.isPowerSaveMode())
                || (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled())) return;
        // Reached only when every check passed; otherwise mode stays NONE and nothing is drawn.
        mode = requested;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(updateListener);
        animator.addListener(endListener);
        animator.start();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == SEND) {
            // Save and restoreToCount limit the circular clip to the send drawing.
            int count = canvas.save();
            canvas.clipPath(sendClip);
            drawSend(canvas);
            canvas.restoreToCount(count);
        } else if (mode == COMPLETE) drawComplete(canvas);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        sendClip.rewind();
        // The clip circle is inset 4dp from the shorter side; for example, a 96 px square at
        // density 2 gives radius 48 - 8 = 40 px. A radius of 0 leaves the path empty, which clips
        // the send accent away entirely.
        float radius = Math.max(0f, Math.min(width, height) * .5f - 4f * density);
        if (radius > 0f) sendClip.addCircle(width * .5f, height * .5f, radius, Path.Direction.CW);
        // A collapsed view stops any running accent.
        if (width <= 0 || height <= 0) cancel();
    }

    private void drawSend(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // Envelope: fades in over the first 22% of progress and fades out over the last 33%,
        // peaking at 1 in between; at progress 0.11 the fade-in input is 0.5 and smooth gives 0.5.
        float amount = smooth(Math.min(1f, progress / .22f))
                * (1f - smooth(Math.max(0f, (progress - .67f) / .33f)));
        if (amount <= 0f) return;
        // Sweeps the streak centre from 0.21 x height left of the view to 0.21 x height past its
        // right edge, so the streak enters and leaves fully off-screen.
        float x = -height * .21f + (width + height * .42f) * smooth(progress);
        // The slant is the streak's horizontal offset from its centre, capped at 20% of the height
        // or 22dp.
        float slant = Math.min(height * .20f, 22f * density);
        paint.setColor(CHAMPAGNE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(1f, 8f * density));
        // Alpha is on the 0 to 255 scale; a wide faint stroke is drawn first, then a thin brighter
        // line on top.
        paint.setAlpha((int) (18f * amount));
        canvas.drawLine(x - slant, 0f, x + slant, height, paint);
        paint.setStrokeWidth(Math.max(1f, 2f * density));
        paint.setAlpha((int) (35f * amount));
        canvas.drawLine(x - slant, 0f, x + slant, height, paint);
        // The glints follow a triangle that peaks at progress 0.5 and drops to 0 at both ends.
        float intensity = amount * (1f - Math.abs(progress * 2f - 1f));
        drawGlint(canvas, x - 13f * density, height * .34f, 3.2f * density, intensity);
        drawGlint(canvas, x + 9f * density, height * .68f, 2.2f * density, intensity * .75f);
    }

    private void drawGlint(Canvas canvas, float x, float y, float arm, float alpha) {
        // Glints outside the horizontal bounds are skipped, so they appear only while the streak
        // crosses the view.
        if (alpha <= 0f || x < 0f || x > getWidth()) return;
        paint.setColor(CHAMPAGNE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(1f, .85f * density));
        paint.setAlpha((int) (75f * alpha));
        canvas.drawLine(x - arm, y, x + arm, y, paint);
        canvas.drawLine(x, y - arm, x, y + arm, paint);
    }

    private void drawComplete(Canvas canvas) {
        float cx = getWidth() * .5f, cy = getHeight() * .5f;
        // Ring radius is 36% of the shorter side, capped at 19dp; views too small for a 2 px ring
        // draw nothing.
        float radius = Math.min(Math.min(getWidth(), getHeight()) * .36f, 19f * density);
        if (radius < 2f) return;
        // Fades in over the first 22% of progress and out over the last 24%.
        float alpha = smooth(Math.min(1f, progress / .22f))
                * (1f - smooth(Math.max(0f, (progress - .76f) / .24f)));
        if (alpha <= 0f) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(CHAMPAGNE);
        paint.setStrokeWidth(3f * density);
        paint.setAlpha((int) (31f * alpha));
        // The outer halo grows from 1.02 to 1.12 times the ring radius as progress goes from 0 to
        // 1.
        canvas.drawCircle(cx, cy, radius * (1.02f + .10f * progress), paint);
        paint.setColor(Ui.ACCENT);
        paint.setStrokeWidth(Math.max(1f, 1.2f * density));
        paint.setAlpha((int) (65f * alpha));
        canvas.drawCircle(cx, cy, radius, paint);

        // Check-mark corners, given as fractions of the ring radius from its centre: start, bottom
        // vertex and top-right tip.
        float x1 = cx - .43f * radius, y1 = cy + .02f * radius;
        float x2 = cx - .10f * radius, y2 = cy + .33f * radius;
        float x3 = cx + .50f * radius, y3 = cy - .36f * radius;
        // The stroke finishes drawing at 75% of progress; the first 38% of drawing covers the
        // short leg, the rest covers the long leg. For example, drawing 0.19 ends halfway along
        // the short leg.
        float drawing = smooth(Math.min(1f, progress / .75f));
        check.rewind();
        check.moveTo(x1, y1);
        if (drawing <= .38f) {
            float step = drawing / .38f;
            check.lineTo(x1 + (x2 - x1) * step, y1 + (y2 - y1) * step);
        } else {
            check.lineTo(x2, y2);
            float step = (drawing - .38f) / .62f;
            check.lineTo(x2 + (x3 - x2) * step, y2 + (y3 - y2) * step);
        }
        paint.setColor(Ui.OK);
        paint.setAlpha((int) (205f * alpha));
        paint.setStrokeWidth(Math.max(1.5f * density, radius * .12f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(check, paint);
    }

    /**
     * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float smooth(float value) { return value * value * (3f - 2f * value); }
    @Override protected void onDetachedFromWindow() { cancel(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility != VISIBLE) cancel(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); if (visibility != VISIBLE) cancel(); }
}
