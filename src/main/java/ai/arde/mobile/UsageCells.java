/*
 * Draws a scrollable grid of daily usage cells, one column per week with the newest week at the
 * right edge and rows from Sunday to Saturday, each coloured by the level the shown
 * UsageDays.Scope gives that day. show supplies data and selection and rebuilds column geometry
 * through geometry, which onSizeChanged also runs once the width is known. x and y map an epoch
 * day to pixels from the shared offset, which drags, flings and reveal change only through shift.
 * Taps and accessibility actions hand the chosen epoch day to the choose callback instead of
 * changing the selection themselves.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.OverScroller;

import java.time.LocalDate;
import java.util.function.IntConsumer;

final class UsageCells extends View {
	private static final int[] LIGHT = {0xffeceeea, 0xff7dbd9b, 0xff4c9f76, 0xff22744f, 0xff0c4029};
	private static final int[] DARK = {0xff1a1d1a, 0xff1b4a36, 0xff23744f, 0xff35a672, 0xff77e8b4};
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float scale;
	private final float side;
	private final float pitch;
	private final int slop;
	private final int minSpeed;
	private final int maxSpeed;
	private final OverScroller fling;
	private final IntConsumer choose;
	private UsageDays data;
	private UsageDays.Scope scope;
	private int day;
	private int span;
	private String[] months;
	/**
	 * Epoch day of the Sunday starting today's week; every column is placed by its whole-week
	 * distance from it.
	 */
	private int newest;
	private int weeks;
	/**
	 * Height kept above the first row for month labels.
	 */
	private final float top;
	/**
	 * Pixels the grid is pushed right to expose older weeks, kept by shift within 0 to maxOffset;
	 * 0 shows the newest week at the right edge.
	 */
	private float offset;
	private float maxOffset;
	private float downX;
	private float downY;
	private float last;
	private boolean drag;
	private boolean ignored;
	private boolean vertical;
	private VelocityTracker tracker;

	UsageCells(Context context, IntConsumer choose) {
		super(context);
		this.choose = choose;
		scale = getResources().getDisplayMetrics().density;
		side = 14 * scale;
		pitch = 18 * scale;
		paint.setTypeface(Ui.Fonts.get(400));
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		top = Math.max(20 * scale, paint.descent() - paint.ascent() + 3 * scale);
		setMinimumHeight((int) Math.ceil(top + 125 * scale));
		var config = ViewConfiguration.get(context);
		slop = config.getScaledTouchSlop();
		minSpeed = config.getScaledMinimumFlingVelocity();
		maxSpeed = config.getScaledMaximumFlingVelocity();
		fling = new OverScroller(context);
		setFocusable(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
	}

	/**
	 * Returns the offset in density-independent units so restore can reapply it on a screen with
	 * another density.
	 */
	float position() {
		return offset / scale;
	}

	void restore(float value) {
		offset = value * scale;
		// Before layout the width is 0 and maxOffset is unknown, so clamping waits until geometry
		// calls shift on the stored offset.
		if (getWidth() > 0) shift(offset);
	}

	private float x(int at) {
		// The newest week sits 16dp from the right edge, each older week one pitch further left,
		// and offset moves all of them right. With density 1 and width 400 at offset 0, the newest
		// column starts at 370 and the week before at 352.
		return getWidth() - 16 * scale - side + offset - (newest - UsageDays.sunday(at)) / 7 * pitch;
	}

	private float y(int at) {
		return top + UsageDays.dow(at) * pitch;
	}

	private void shift(float value) {
		offset = Math.max(0, Math.min(value, maxOffset));
		invalidate();
	}

	private void geometry() {
		if (data == null || getWidth() == 0) return;
		newest = UsageDays.sunday(data.today);
		// At least 20 columns, enough to cover every week from first to today, and enough to fill
		// the width minus margins, so a short history still spans the view.
		weeks = Math.max(Math.max(20, (newest - UsageDays.sunday(data.first)) / 7 + 1),
				(int) Math.ceil((getWidth() - 28 * scale) / pitch));
		// At this offset the oldest column's x is width − 16dp − side + maxOffset − (weeks − 1) ×
		// pitch, which works out to 16dp from the left edge; it is 0 when all columns fit.
		maxOffset = Math.max(0, (weeks - 1) * pitch + side + 32 * scale - getWidth());
		shift(offset);
		months = new String[weeks];
		for (var week = 0; week < weeks; week++) {
			var sunday = newest - week * 7;
			var date = LocalDate.ofEpochDay(sunday);
			// Days from this Sunday to the next first of a month, or 0 when the Sunday is the
			// first. For Sunday 28 March: 31 − 28 + 1 = 4, so 1 April lies in this column and it
			// is labelled 4월.
			var first = date.getDayOfMonth() == 1 ? 0 : date.lengthOfMonth() - date.getDayOfMonth() + 1;
			// A column is labelled when a month starts in its week on or before today; otherwise
			// only the oldest column names its own month, and only if its Sunday is at most the
			// 20th.
			if (first < 7 && sunday + first <= data.today)
				months[week] = date.plusDays(first).getMonthValue() + "월";
			else if (week == weeks - 1 && date.getDayOfMonth() <= 20)
				months[week] = date.getMonthValue() + "월";
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		geometry();
	}

	void show(UsageDays next, UsageDays.Scope usage, int selectedDay, int period) {
		// An unchanged first and today keep columns, labels and offset valid, so geometry is
		// skipped and only selection and colours change.
		var same = data != null && data.first == next.first && data.today == next.today;
		data = next;
		scope = usage;
		day = selectedDay;
		span = period;
		if (!same) geometry();
		setContentDescription(data.label(0, day) + ", 신규 입력 "
				+ TokenUsage.full(scope.input(day)));
		invalidate();
	}

	void reveal() {
		fling.forceFinished(true);
		// Stops any fling so it can't override the jump, then scrolls just enough to show the
		// selected cell with 4dp to spare: raising offset for a cell past the left edge, lowering
		// it for one past the right.
		var edge = x(day);
		var spare = 4 * scale;
		if (edge < spare) shift(offset + spare - edge);
		else if (edge + side + spare > getWidth()) shift(offset + getWidth() - edge - side - spare);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null || months == null) return;
		var palette = Ui.DARK ? DARK : LIGHT;
		var selStart = UsageDays.start(span, day);
		var selEnd = UsageDays.end(span, day);
		var radius = 3 * scale;
		// Month labels are placed newest first; each must end before the one drawn to its right.
		var boundary = getWidth() + 3 * pitch;
		for (var week = 0; week < weeks; week++) {
			var sunday = newest - week * 7;
			var cell = x(sunday);
			// Off-screen columns are skipped, but ones up to three pitches past the left edge are
			// still visited so a month label starting there can show its tail.
			if (cell + 3 * pitch < 0 || cell >= getWidth() + radius) continue;
			if (months[week] != null && paint.measureText(months[week]) + cell + scale <= boundary) {
				paint.setColor(Ui.DARK ? 0xff8b918a : Ui.MUTED);
				canvas.drawText(months[week], cell, -paint.ascent(), paint);
				boundary = cell;
			}
			for (var weekday = 0; weekday < 7; weekday++) {
				var at = sunday + weekday;
				if (at > data.today) break;
				paint.setColor(palette[scope.level(at)]);
				// Palette colours are opaque, so setColor resets alpha on each cell; only cells
				// outside the selected week or month are dimmed to about a third.
				if (span != 0 && (at < selStart || at > selEnd)) paint.setAlpha(87);
				canvas.drawRoundRect(cell, y(at), cell + side, y(at) + side, radius, radius, paint);
			}
		}
		// In day mode the selection is a 1.5dp ring drawn 2.25dp outside the cell; the style goes
		// back to fill for the next frame.
		if (span == 0) {
			var panelX = x(day);
			var panelY = y(day);
			var pad = 2.25f * scale;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f * scale);
			paint.setColor(Ui.DARK ? 0xfff1f3ee : Ui.INK);
			canvas.drawRoundRect(panelX - pad, panelY - pad, panelX + side + pad, panelY + side + pad,
					radius + pad, radius + pad, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

	private void pick(float eventX, float eventY) {
		// Inverts x and y: the tap's distance left of the newest column's centre, in pitches,
		// gives the week, and its distance below the first row's centre gives the weekday, each
		// rounded to the nearest cell. Taps off the grid or outside first to today are ignored.
		var week = Math.round((x(newest) + side / 2 - eventX) / pitch);
		var weekday = Math.round((eventY - top - side / 2) / pitch);
		var at = newest - week * 7 + weekday;
		if (week >= 0 && week < weeks && weekday >= 0 && weekday < 7
				&& at >= data.first && at <= data.today) choose.accept(at);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (data == null) return false;
		var eventX = event.getX();
		var eventY = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN -> {
				// A touch that halts a fling mid-range only stops it and can't become a tap; at an
				// edge the touch still counts.
				ignored = !fling.isFinished() && offset > 0 && offset < maxOffset;
				fling.forceFinished(true);
				drag = false;
				vertical = false;
				last = downX = eventX;
				downY = eventY;
				if (tracker != null) tracker.recycle();
				tracker = VelocityTracker.obtain();
				tracker.addMovement(event);
			}
			case MotionEvent.ACTION_POINTER_DOWN -> {
				// A second finger ends the current drag and rules out a tap.
				ignored = true;
				drag = false;
			}
			case MotionEvent.ACTION_MOVE -> {
				if (tracker != null) tracker.addMovement(event);
				var dx = Math.abs(eventX - downX);
				var dy = Math.abs(eventY - downY);
				// The first move past touch slop decides the gesture: mostly vertical is left to
				// the parent to scroll, horizontal becomes a drag and stops the parent
				// intercepting.
				if (!drag && !vertical && Math.max(dx, dy) > slop) {
					if (dy >= dx) {
						ignored = true;
						vertical = true;
						return true;
					}
					drag = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Moving the finger right raises offset, bringing older weeks into view so the
				// grid follows the finger.
				if (drag) shift(offset + eventX - last);
				last = eventX;
			}
			case MotionEvent.ACTION_UP -> {
				// A fling starts when the capped horizontal speed in pixels per second reaches the
				// minimum and offset can still move that way, positive speed toward maxOffset. A
				// touch that stayed within slop and wasn't ignored is a tap.
				if (drag && tracker != null) {
					tracker.addMovement(event);
					tracker.computeCurrentVelocity(1000, maxSpeed);
					var speed = (int) tracker.getXVelocity();
					if (Math.abs(speed) >= minSpeed && (speed > 0 ? offset < maxOffset : offset > 0)) {
						// OverScroller works in whole pixels, so both bounds are rounded;
						// computeScroll feeds each frame back through shift.
						fling.fling(Math.round(offset), 0, speed, 0, 0, Math.round(maxOffset), 0, 0);
						postInvalidateOnAnimation();
					}
				} else if (!ignored && Math.abs(eventX - downX) <= slop && Math.abs(eventY - downY) <= slop)
					pick(eventX, eventY);
				if (tracker != null) {
					tracker.recycle();
					tracker = null;
				}
			}
			case MotionEvent.ACTION_CANCEL -> {
				if (tracker != null) {
					tracker.recycle();
					tracker = null;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (tracker != null) {
			tracker.recycle();
			tracker = null;
		}
		fling.forceFinished(true);
		super.onDetachedFromWindow();
	}

	@Override
	public void computeScroll() {
		// While the fling runs, each drawn frame applies its position and requests another.
		if (fling.computeScrollOffset()) {
			shift(fling.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		if (data == null) return;
		// These scroll actions step the selected day rather than the view: forward only before
		// today, backward only after first.
		info.setScrollable(data.first < data.today);
		if (day < data.today)
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
		if (day > data.first)
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle argument) {
		if (data == null || action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
				&& action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
			return super.performAccessibilityAction(action, argument);
		// Moves one day within the data range; at that end nothing changes and false is returned.
		// reveal scrolls to day, which matches the target only once show has received it.
		var target = data.clamp(day + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1));
		if (target == day) return false;
		choose.accept(target);
		reveal();
		return true;
	}
}
