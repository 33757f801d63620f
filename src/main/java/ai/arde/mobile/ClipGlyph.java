/*
 * A drawable that strokes a clip outline as a round-capped, round-joined path in the shared ink
 * colour. The path is defined on a 24-unit grid and scaled to whatever bounds the drawable is
 * given.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws the stroked clip mark without requiring an Android vector asset. */
final class ClipGlyph extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ClipGlyph(Context context) {
        // Default bounds of 24 dp square; a caller's later setBounds replaces them.
        setBounds(0, 0, Ui.dp(context, 24), Ui.dp(context, 24));
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        c.save();
        c.translate(b.left, b.top);
        // Maps the 24-unit grid onto the bounds, then shrinks by 75% about the grid centre
        // (12,12); e.g. 24 dp bounds leave the glyph spanning about 18 dp.
        c.scale(b.width() / 24f, b.height() / 24f);
        c.scale(0.75f, 0.75f, 12f, 12f);
        paint.setColor(Ui.INK);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units, so it scales with the bounds and the 0.75 factor.
        paint.setStrokeWidth(1.9f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        path.moveTo(8f, 12f);
        path.lineTo(14f, 6f);
        path.cubicTo(18f, 2f, 23f, 7f, 19f, 11f);
        path.lineTo(10f, 20f);
        path.cubicTo(4f, 26f, -3f, 18f, 3f, 12f);
        path.lineTo(12f, 3f);
        // moveTo starts a separate inner stroke, so it is not joined to the end of the outer
        // curve.
        path.moveTo(7f, 16f);
        path.lineTo(16f, 7f);
        c.drawPath(path, paint);
        c.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as translucent because the antialiased stroke leaves most pixels transparent.
     */
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
