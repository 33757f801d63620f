/*
 * Sizes each tab from its label measured in the weight-600 font. It spreads the spare width as a
 * clamped padding that all tabs share, then lets LinearLayout measure with those widths.
 * dispatchDraw() adds a full-width base line and an accent underline under the selected tab's text
 * span. Every child must be a TextView.
 */
package ai.arde.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tab strip that sizes tabs to their bold labels and draws the selection underline. */
final class SessionTabs extends LinearLayout {
  private final TextPaint strong = new TextPaint();
  private final Paint paint = new Paint();
  private int pad;

  SessionTabs(MainActivity host) {
    super(host);
    setBaselineAligned(false);
    setWillNotDraw(false);
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    int count = getChildCount();
    int[] labelWidths = new int[count];
    int total = 0;
    for (int i = 0; i < count; i++) {
      TextView tab = (TextView) getChildAt(i);
      strong.set(tab.getPaint());
      strong.setTypeface(Ui.Fonts.get(600));
      // Width is measured in weight 600 so it fits the label drawn in that weight.
      labelWidths[i] = (int) Math.ceil(Layout.getDesiredWidth(tab.getText(), strong));
      total += labelWidths[i];
    }
    int available = MeasureSpec.getSize(widthSpec);
    // The first tab has no left inset, giving 2n-1 gaps; spare 300px over 3 tabs gives 60px,
    // clamped to 3 to 12dp.
    pad = Math.max(Ui.dp(getContext(), 3), Math.min(Ui.dp(getContext(), 12),
        (available - total) / Math.max(1, count * 2 - 1)));
    int min = Ui.dp(getContext(), 48);
    for (int i = 0; i < count; i++) {
      View tab = getChildAt(i);
      int inset = i == 0 ? 0 : pad;
      // Each tab is at least 48dp wide.
      tab.getLayoutParams().width = Math.max(min, labelWidths[i] + inset + pad);
      // setPadding requests a new layout, so it is called only when the padding changes.
      if (tab.getPaddingLeft() != inset || tab.getPaddingRight() != pad) {
        tab.setPadding(inset, 0, pad, 0);
      }
    }
    // Runs after the widths are written so they take effect in this pass.
    super.onMeasure(widthSpec, heightSpec);
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    float line = Math.max(1, Ui.dp(getContext(), 1f));
    paint.setColor(Ui.LINE);
    canvas.drawRect(0, getHeight() - line, getWidth(), getHeight(), paint);
    for (int i = 0; i < getChildCount(); i++) {
      View tab = getChildAt(i);
      if (!tab.isSelected()) continue;
      paint.setColor(Ui.ACCENT);
      // The 2dp underline spans only the text area between the tab's paddings.
      canvas.drawRect(tab.getLeft() + tab.getPaddingLeft(), getHeight() - Ui.dp(getContext(), 2),
          tab.getRight() - tab.getPaddingRight(), getHeight(), paint);
    }
  }
}
