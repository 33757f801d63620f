/*
 * Draws a square outline split into two coloured halves and, while a send or stop is in progress,
 * animates a fill that rises and fades in each half. The left half runs LAG ms ahead of the right.
 * state() is the entry point: it records when the animation started, sets the brightness, enabled
 * state and accessible label, then redraws. onSizeChanged() must run before drawing, because it
 * computes the box, stroke, corner and clip path that onDraw() uses. While animating, onDraw()
 * schedules the next frame itself. Window focus changes restart that loop.
 */
package ai.arde.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.animation.PathInterpolator;
import android.widget.ImageButton;

/** Send button drawn as two rounded halves with a rising fill while a send or stop is in progress. */
final class SendButton extends ImageButton {

  /**
   * One full rise-hold-fade cycle, in milliseconds, shared by both halves.
   */
  static final long PERIOD = 2200L;
  /**
   * Delay of the right half (icon 1) behind the left half (icon 0), in milliseconds.
   */
  static final long LAG = 160L;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF box = new RectF();
  private final Path clip = new Path();
  private final PathInterpolator easing = new PathInterpolator(0.30f, 0.70f, 0.30f, 1.00f);
  private long start;
  private float stroke, corner;
  private boolean moving, bright;

  SendButton(Context context) {
    super(context);
    setBackground(null);
    setPadding(0, 0, 0, 0);
    setMinimumWidth(ai.arde.mobile.Ui.dp(context, 48));
    setMinimumHeight(ai.arde.mobile.Ui.dp(context, 48));
    setFocusable(true);
    setClickable(true);
  }

  /**
   * Call this whenever the send state changes; repeated calls with the same busy state keep the
   * animation phase.
   */
  void state(boolean lit, boolean stopping, boolean sending, boolean enabled) {
    boolean busy = stopping || sending;
    // The clock resets only on the idle-to-busy transition, so repeated calls while busy don't
    // restart the cycle.
    if (busy && !moving) start = SystemClock.uptimeMillis();
    moving = busy;
    bright = busy || lit;
    setEnabled(enabled);
    // Stopping takes priority; the in-progress label appears only while sending and not lit,
    // otherwise the default label is used.
    String label = stopping ? "응답 중단" : (sending && !lit ? "메시지 전송 중" : "메시지 전송");
    CharSequence old = getContentDescription();
    // The description and tooltip are rewritten only when the text actually differs.
    if (!label.contentEquals(old == null ? "" : old)) {
      setContentDescription(label);
      setTooltipText(label);
    }
    invalidate();
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    float density = getResources().getDisplayMetrics().density;
    // The box is a centred square, capped at 30dp; at density 3 in a 144px view the size is
    // min(144, 90) = 90, so the box spans 27 to 117.
    float size = Math.min(Math.min(w, h), 30f * density);
    box.set((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f);
    stroke = 1.6f * density;
    corner = 4f * density;
    clip.rewind();
    // Rounded-rect clip that keeps the rectangular fill inside the outline's corners.
    clip.addRoundRect(box, corner, corner, Path.Direction.CW);
  }

  /**
   * Returns -1 until this half's lag has passed, otherwise the fraction of the cycle; for example
   * now = 2400 and icon 1 give (2240 % 2200) / 2200 ≈ 0.018.
   */
  static float phase(long now, int icon) {
    long delayed = now - icon * LAG;
    if (delayed < 0) return -1f;
    return (delayed % PERIOD) / (float) PERIOD;
  }

  @Override protected void onDraw(Canvas canvas) {
    // With system animations off, or only while pressed, p falls back to 0.5, which draws a full,
    // static fill.
    boolean animate = moving && ValueAnimator.areAnimatorsEnabled();
    long now = SystemClock.uptimeMillis() - start;
    for (int icon = 0; icon < 2; icon++) {
      // The save count is taken before clipping, so restoreToCount undoes both this half's clip
      // rect and the fill's clip path before the next half.
      int saveCount = canvas.save();
      // Each half is clipped to its side of the box's vertical centre line.
      canvas.clipRect(icon == 0 ? 0 : box.centerX(), 0, icon == 0 ? box.centerX() : getWidth(), getHeight());
      paint.setColor(icon == 0 ? 0xFF53CD95 : 0xFF2B9366);
      // setColor resets alpha to opaque, so the dimmed or bright alpha must be applied afterwards.
      paint.setAlpha(bright ? 255 : 128);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(stroke);
      canvas.drawRoundRect(box, corner, corner, paint);
      if (moving || (isPressed() && isEnabled())) {
        float p = animate ? phase(now, icon) : 0.5f;
        // Cycle timing: from 0 to .34 the fill rises with easing, from .34 to .74 it stays full,
        // from .74 to .92 it fades out, and from .92 to 1 it stays empty; for example p = .17
        // gives a front of easing(0.5).
        if (p >= 0 && p < .92f) {
          float front = p >= .34f ? 1 : easing.getInterpolation(p / .34f);
          float opacity = p <= .74f ? 1 : 1 - easing.getInterpolation((p - .74f) / .18f);
          paint.setStyle(Paint.Style.FILL);
          paint.setAlpha(Math.round(opacity * 255));
          canvas.clipPath(clip);
          canvas.drawRect(box.left, box.bottom - front * box.height(), box.right, box.bottom, paint);
        }
      }
      canvas.restoreToCount(saveCount);
    }
    // The next frame is requested only while this is visible and focused, so the loop stops when
    // the window loses focus.
    if (animate && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus()) postInvalidateOnAnimation();
  }

  @Override public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // Restarts the self-scheduling frame loop that stopped when focus was lost.
    if (focus && moving) invalidate();
  }
}
