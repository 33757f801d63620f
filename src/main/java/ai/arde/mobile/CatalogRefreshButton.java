/*
 * An image button that runs a supplied refresh action on click and, while marked busy, spins its
 * icon in a continuous loop. setBusy updates the accessibility labels and then calls updateMotion.
 * updateMotion also runs on attach, on visibility changes and when the system animator duration
 * setting changes. It starts the animator only when every condition holds and stops it otherwise,
 * while the animator writes the angle field that onDraw applies as a rotation about the view
 * centre.
 */
package ai.arde.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

/** Refresh action that spins its icon while a refresh is running. */
final class CatalogRefreshButton extends ImageButton {
    /**
     * Re-evaluates motion when the animator duration scale changes; the main-looper handler keeps
     * updateMotion on the UI thread, and the observer is registered only while the view is
     * attached.
     */
    private final ContentObserver animationSetting = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override public void onChange(boolean selfChange) {
            updateMotion();
        }
    };

    /**
     * Non-null exactly while the spin runs; updateMotion checks it so a second animator is never
     * started on top of the first.
     */
    private ValueAnimator motion;
    private float angle;
    private boolean busy;

    CatalogRefreshButton(Context context, Drawable icon, Runnable refresh) {
        super(context);
        setImageDrawable(icon);
        setScaleType(ImageView.ScaleType.CENTER);
        setPadding(Ui.dp(context, 12), Ui.dp(context, 12),
                Ui.dp(context, 12), Ui.dp(context, 12));
        setMinimumWidth(Ui.dp(context, 48));
        setMinimumHeight(Ui.dp(context, 48));
        TypedValue selectable = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                selectable, true)) {
            setBackgroundResource(selectable.resourceId);
        }
        setOnClickListener(view -> refresh.run());
        // Initialises the labels and the stopped state through the same path as later calls, so no
        // motion runs until setBusy(true).
        setBusy(false);
    }

    void setBusy(boolean value) {
        busy = value;
        String label = value ? "계정·사용량 새로고침 · 갱신 중" : "계정·사용량 새로고침";
        setContentDescription(label);
        setTooltipText(label);
        setSelected(value);
        // setStateDescription exists only from API 30; older releases get just the content
        // description and tooltip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStateDescription(value ? "갱신 중" : "");
        }
        updateMotion();
    }

    /** Confine animation to an attached, shown refresh command. */
    private void updateMotion() {
        boolean move = busy && isAttachedToWindow()
                && isShown() && ValueAnimator.areAnimatorsEnabled();
        if (!move) {
            stopMotion();
            return;
        }
        // Already spinning: keep the running animator so the rotation does not jump back to its
        // start.
        if (motion != null) return;
        // Set and draw the start angle at once, before the first animator frame arrives.
        angle = 45f;
        invalidate();
        // Each 900 ms cycle turns a full 360 degrees, from 45 to 405, which draws the same as 45,
        // so repeats join seamlessly; the linear interpolator keeps the speed even.
        motion = ValueAnimator.ofFloat(45f, 405f);
        motion.setDuration(900);
        motion.setInterpolator(new LinearInterpolator());
        motion.setRepeatCount(ValueAnimator.INFINITE);
        motion.addUpdateListener(update -> {
            angle = (float) update.getAnimatedValue();
            invalidate();
        });
        motion.start();
    }

    private void stopMotion() {
        if (motion != null) {
            // Listeners are removed before cancel so no further update can set angle or invalidate
            // after the reset below.
            motion.removeAllUpdateListeners();
            motion.cancel();
            motion = null;
        }
        // A stopped icon is always drawn upright.
        angle = 0f;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Saving and restoring around super.onDraw confines the rotation to this view's own image
        // drawing.
        int restore = canvas.save();
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(restore);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false, animationSetting);
        updateMotion();
    }

    /**
     * Pairs with the registration in onAttachedToWindow; stopping motion also releases the
     * infinite animator while detached.
     */
    @Override protected void onDetachedFromWindow() {
        getContext().getContentResolver().unregisterContentObserver(animationSetting);
        stopMotion();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        updateMotion();
    }
}
