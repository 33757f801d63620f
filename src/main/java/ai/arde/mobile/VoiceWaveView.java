/*
 * Draws a scrolling level meter: each setLevel call shifts a 32-slot history left and appends the
 * newest clamped level, and onDraw draws one vertical bar per slot, centered on the view's
 * mid-line. Bars fade out over 350 ms after the last sample, and the view redraws every 32 ms
 * until the fade is complete. Setters move to the main thread by posting themselves, and losing
 * visibility, detaching or changing the listening state clears the history.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;

final class VoiceWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] samples = new float[32];
    private long lastSample;
    private boolean listening;

    VoiceWaveView(Context context) {
        super(context);
        paint.setColor(Color.rgb(31, 132, 94));
        paint.setStrokeCap(Paint.Cap.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setColor(int color) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> setColor(color));
            return;
        }
        paint.setColor(color);
        invalidate();
    }

    void setListening(boolean active) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> setListening(active));
            return;
        }
        listening = active;
        Arrays.fill(samples, 0f);
        lastSample = 0L;
        invalidate();
    }

    void setLevel(float level) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> setLevel(level));
            return;
        }
        // Levels are dropped while not listening or not shown, so the history only holds samples
        // taken while the meter was visible.
        if (!listening || !isShown() || !isAttachedToWindow()) return;
        System.arraycopy(samples, 1, samples, 0, samples.length - 1);
        samples[samples.length - 1] = Float.isNaN(level) || Float.isInfinite(level)
                ? 0f : Math.max(0f, Math.min(1f, level));
        lastSample = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // With a width of 320 px each of the 32 slots is 10 px wide, bars sit at x = 5, 15, ...,
        // 315, and the stroke is 3 dp or 4.5 px (45% of a slot), whichever is smaller.
        float segment = (float) getWidth() / samples.length;
        paint.setStrokeWidth(Math.min(3f * density, segment * .45f));
        float center = getHeight() / 2f;
        // Fade factor: 1 right after a sample, 0.5 at 175 ms, and 0 at 350 ms or later; a
        // lastSample of 0 means no sample since the last reset.
        float alpha = listening && lastSample > 0L
                ? Math.max(0f, 1f - (SystemClock.uptimeMillis() - lastSample) / 350f) : 0f;
        for (int i = 0; i < samples.length; i++) {
            // The half-height is the level times the fade times the distance to the mid-line less
            // 4 dp, so a full bar leaves a 4 dp margin at top and bottom.
            float halfHeight = samples[i] * alpha * Math.max(0f, center - 4f * density);
            float x = segment * (i + .5f);
            canvas.drawLine(x, center - halfHeight, x, center + halfHeight, paint);
        }
        // Keeps the fade animating only while it is visible, and stops scheduling once alpha
        // reaches 0.
        if (alpha > 0f && isShown() && isAttachedToWindow()) postInvalidateDelayed(32L);
    }

    @Override protected void onDetachedFromWindow() {
        Arrays.fill(samples, 0f);
        lastSample = 0L;
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE && samples != null) {
            Arrays.fill(samples, 0f);
            lastSample = 0L;
        }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            Arrays.fill(samples, 0f);
            lastSample = 0L;
        }
    }
}
