/*
 * Wraps a content view and turns horizontal drags into tab switches. onInterceptTouchEvent()
 * decides whether a gesture is a horizontal drag. onTouchEvent() then moves the content with the
 * tracked finger, and settle() either switches tabs or lets it spring back. On a switch, a bitmap
 * of the old content is captured before Tabs.go() replaces it. The new content jumps to the far
 * side and slide() animates it back to zero, while dispatchDraw() paints the old snapshot one
 * width away so both appear to move together.
 */
package ai.arde.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/** Horizontal swipe between tabs; mostly vertical or multi-finger gestures stay with the list. */
final class SessionPager extends FrameLayout {
  /**
   * step is +1 for the next tab and -1 for the previous one.
   */
  interface Tabs { boolean has(int step); void go(int step); }
  private final View list;
  private final Tabs tabs;
  private final int slop, fling;
  /**
   * Snapshot of the outgoing tab; it is drawn only during a switch slide and dropped when the
   * slide ends.
   */
  private Bitmap old;
  private int step, finger;
  private float downX, downY, from;
  private boolean ignored, drag;
  private ValueAnimator move;
  private VelocityTracker speed;

  SessionPager(MainActivity host, View content, Tabs strip) {
    super(host);
    list = content;
    tabs = strip;
    slop = ViewConfiguration.get(host).getScaledTouchSlop();
    // Fling threshold in pixels per second, from 320dp.
    fling = Ui.dp(host, 320);
    int gutter = Ui.dp(host, 16);
    LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    l.leftMargin = l.rightMargin = gutter;
    addView(content, l);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // A new touch finishes any running slide, so the translation is back to zero and the
      // snapshot is gone.
      if (move != null) move.end();
      finger = event.getPointerId(0);
      downX = event.getX();
      downY = event.getY();
      ignored = drag = false;
      track();
    } else if (action == MotionEvent.ACTION_POINTER_DOWN) ignored = true;
    if (speed != null) speed.addMovement(event);
    if (action == MotionEvent.ACTION_MOVE && !ignored && !drag) {
      float dx = event.getX() - downX, dy = event.getY() - downY;
      // Horizontal travel must exceed the slop and be 1.3 times the vertical travel; dx = 30 and
      // dy = 20 pass because 30 > 26.
      if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.3f) {
        drag = true;
        from = event.getX();
        // Keeps ancestors from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
      } else if (Math.abs(dy) > slop) ignored = true;
    }
    // Only gestures that never became drags are released here; once drag is true, later events go
    // to onTouchEvent().
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) release();
    return drag;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!drag) return true;
    if (speed != null) speed.addMovement(event);
    int action = event.getActionMasked();
    // Follows the finger that started the gesture; after a second finger goes down, the index may
    // move.
    int pointerIndex = event.findPointerIndex(finger);
    if (action == MotionEvent.ACTION_MOVE && pointerIndex >= 0) {
      float amount = event.getX(pointerIndex) - from;
      // Without a neighbouring tab in the drag direction, the drag is damped and capped.
      int target = amount < 0 ? 1 : -1;
      // For example, a -200px pull with no next tab becomes -min(50, 28dp).
      if (!tabs.has(target)) amount = Math.signum(amount)
          * Math.min(Math.abs(amount) / 4f, Ui.dp(getContext(), 28));
      list.setTranslationX(amount);
    } else if (action == MotionEvent.ACTION_UP) settle(true);
    else if (action == MotionEvent.ACTION_CANCEL
        || action == MotionEvent.ACTION_POINTER_UP
            && event.getPointerId(event.getActionIndex()) == finger) settle(false);
    return true;
  }

  private void track() {
    release();
    speed = VelocityTracker.obtain();
  }

  private void release() {
    if (speed != null) {
      speed.recycle();
      speed = null;
    }
  }

  private void settle(boolean lifted) {
    float offset = list.getTranslationX();
    float velocity = 0;
    if (speed != null) {
      speed.computeCurrentVelocity(1000);
      velocity = speed.getXVelocity(finger);
    }
    release();
    drag = false;
    // A negative offset (dragged left) targets the next tab (+1).
    int direction = offset < 0 ? 1 : -1;
    boolean directionFling = velocity * offset > 0 && Math.abs(velocity) > fling;
    boolean oppositeFling = velocity * offset < 0 && Math.abs(velocity) > fling;
    // A switch needs a lift, a neighbour and no opposite fling, plus either a fling or more than
    // 30% of the width; with width 1000, offset -350 switches to +1.
    if (lifted && offset != 0 && tabs.has(direction) && !oppositeFling
        && (directionFling || Math.abs(offset) > getWidth() * .30f)) {
      step = direction;
      // The snapshot must be taken before go() swaps the content.
      old = picture();
      tabs.go(direction);
      // Moves the new content to the far side: offset -350 with width 1000 gives 650, which slides
      // to 0.
      list.setTranslationX(offset + direction * getWidth());
    }
    slide();
  }

  private Bitmap picture() {
    // A zero-sized view yields no snapshot, so the slide runs without the old image.
    if (list.getWidth() == 0 || list.getHeight() == 0) return null;
    try {
      Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Offsets by the scroll position so the visible region is what gets captured.
      canvas.translate(-list.getScrollX(), -list.getScrollY());
      list.draw(canvas);
      return bitmap;
    } catch (OutOfMemoryError ignored) { return null; }
  }

  private void slide() {
    float start = list.getTranslationX();
    if (start == 0) {
      old = null;
      return;
    }
    ValueAnimator run = ValueAnimator.ofFloat(start, 0);
    move = run;
    // Duration grows with distance from 120 to 260 ms; 650 of 1000 gives 120 + 91 = 211 ms.
    long time = Math.round(120 + 140 * Math.min(1f,
        Math.abs(start) / Math.max(1, getWidth())));
    run.setDuration(time);
    run.setInterpolator(new DecelerateInterpolator(1.6f));
    run.addUpdateListener(item -> {
      list.setTranslationX((Float) item.getAnimatedValue());
      invalidate();
    });
    run.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator item) {
        list.setTranslationX(0);
        old = null;
        // A newer animator may already be stored in move, so the field is cleared only if it still
        // holds this run.
        if (move == run) move = null;
        invalidate();
      }
    });
    run.start();
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // The snapshot sits one width behind the step: with step 1 and content at 650, it is drawn at
    // -350, plus the gutter left.
    if (old != null) canvas.drawBitmap(old,
        list.getLeft() + list.getTranslationX() - step * getWidth(), list.getTop(), null);
  }

  @Override protected void onDetachedFromWindow() {
    // Ending the slide runs its end listener, which resets the translation and frees the snapshot.
    if (move != null) move.end();
    release();
    super.onDetachedFromWindow();
  }
}
