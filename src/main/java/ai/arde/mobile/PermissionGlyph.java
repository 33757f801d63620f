/*
 * Draws a shield icon whose color reflects an execution-permission mode, in a clickable, focusable
 * view. setMode stores the mode, updates the spoken description with the short label, and triggers
 * a redraw. onDraw centers a square of iconSize dp and scales the shield from its 24-unit design
 * box. In dark theme it fills the shield in two colors through face; in light theme it strokes
 * only the outline.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class PermissionGlyph extends View {
    private String mode = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int iconSize = 24;
    /**
     * Shield outline in a 24 by 24 unit space, built once in the constructor and reused on every
     * draw.
     */
    private final Path shield = new Path();

    PermissionGlyph(Context context) {
        super(context);
        shield.moveTo(12f, 3f); shield.lineTo(19.4f, 5.9f); shield.lineTo(19.4f, 11.6f);
        shield.cubicTo(19.4f, 15.9f, 16.5f, 19.3f, 12f, 21.2f);
        shield.cubicTo(7.5f, 19.3f, 4.6f, 15.9f, 4.6f, 11.6f);
        shield.lineTo(4.6f, 5.9f); shield.close();
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Size is in dp; onDraw converts it with the display density each time.
     */
    void setIconSize(int dp) { iconSize = dp; invalidate(); }

    void setMode(String value) {
        mode = value;
        // Unknown modes get the fallback text from label in the description.
        setContentDescription("실행 권한 " + label(mode) + ", 눌러서 다음 지원 권한으로 변경");
        invalidate();
    }

    static String label(String mode) {
        // Any id other than the four known modes, including null, gets the fallback label.
        return "mid-access".equals(mode) ? "Mid"
                : "full-access".equals(mode) ? "Full"
                : "workspace-write".equals(mode) ? "Write"
                : "read-only".equals(mode) ? "Read" : "미확인";
    }

    static int color(String mode) {
        // mid-access uses one color in both themes; the other modes pick by theme, and unknown
        // modes share the read-only value.
        if ("mid-access".equals(mode)) return ExecutionPermission.MID_COLOR;
        return Color.parseColor("full-access".equals(mode)
                ? (Ui.DARK ? "#D94A68" : "#B5274A")
                : "workspace-write".equals(mode)
                ? (Ui.DARK ? "#56B4FF" : "#126CB3")
                : (Ui.DARK ? "#AEB7C5" : "#657184"));
    }

    /** Fills the path with one color on the left half and another on the right half of the 24-unit box. */
    static void face(Canvas canvas, Paint paint, Path path, float stroke, int left, int right) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Each half is drawn under its own save and restore so the left clip doesn't limit the
        // right pass; the clip rectangles use the path's 24-unit space, so the caller must already
        // have scaled the canvas.
        int count = canvas.save();
        canvas.clipRect(0, 0, 12, 24);
        paint.setColor(left);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(count);
        count = canvas.save();
        canvas.clipRect(12, 0, 24, 24);
        paint.setColor(right);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(count);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // e.g. 24dp at density 2 gives 48px, centered in the view; scaling by px/24 maps the
        // 24-unit shield onto that square.
        float px = iconSize * getResources().getDisplayMetrics().density;
        float left = (getWidth() - px) / 2f;
        float top = (getHeight() - px) / 2f;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(px / 24f, px / 24f);
        int color = color(mode);
        if (Ui.DARK) {
            // The right half uses each channel times 0.62 plus a small offset, e.g. a channel of
            // 100 becomes round(62 + 4.56) = 67.
            int shade = Color.rgb(Math.round(Color.red(color) * .62f + 4.56f),
                    Math.round(Color.green(color) * .62f + 5.7f),
                    Math.round(Color.blue(color) * .62f + 4.56f));
            face(canvas, paint, shield, 1.6f, color, shade);
        } else {
            // The light theme draws only the outline, with a stroke of 1.6 design units.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setColor(color);
            canvas.drawPath(shield, paint);
        }
        canvas.restore();
    }
}
