/*
 * Draws a lightning-bolt icon as a clickable, focusable custom view. The path is built once in
 * 24-unit coordinates. onDraw centers an iconSize-dp square, scales the grid into it, and draws
 * with PermissionGlyph.face in the dark theme or with a plain rounded stroke otherwise. Colors
 * follow the active flag.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Lightning bolt icon drawn on a 24-unit grid and scaled to the icon size. */
final class FastBoltView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path bolt = new Path();
  private boolean active;
  /**
   * The size is in dp; onDraw converts it with the display density.
   */
  private int iconSize = 24;

  FastBoltView(Context context) {
    super(context);
    setFocusable(true);
    setClickable(true);
    bolt.moveTo(14.2F, 2.6F);
    bolt.lineTo(4.6F, 13.6F);
    bolt.lineTo(11.0F, 13.6F);
    bolt.lineTo(9.4F, 21.4F);
    bolt.lineTo(19.4F, 10.2F);
    bolt.lineTo(12.8F, 10.2F);
    bolt.close();
  }

  void setIconSize(int value) {
    iconSize = value;
    invalidate();
  }

  void setActive(boolean value) {
    active = value;
    // Also updates the view's selected state.
    setSelected(value);
    invalidate();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float size = iconSize * getResources().getDisplayMetrics().density;
    // save and restore undo the translate and scale, so later drawing on the canvas is unaffected.
    canvas.save();
    // For example, iconSize 24 at density 2 gives 48 px and a scale of 2, and in a 64 px view the
    // icon starts 8 px in.
    canvas.translate((getWidth() - size) / 2F, (getHeight() - size) / 2F);
    float scale = size / 24F;
    canvas.scale(scale, scale);
    if (Ui.DARK) {
      PermissionGlyph.face(
          canvas,
          paint,
          bolt,
          1.3F,
          active ? 0xFFF4D77F : 0xFF8B9189,
          active ? 0xFFBD9238 : 0xFF5B615A);
    } else {
      // Style, width and join are set on every light draw because the same Paint is also handed to
      // PermissionGlyph.face.
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.5F);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(active ? 0xFF8B6824 : 0xFF766B52);
      canvas.drawPath(bolt, paint);
    }
    canvas.restore();
  }
}
