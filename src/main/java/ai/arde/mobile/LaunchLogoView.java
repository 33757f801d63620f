/*
 * Draws a timed launch animation and reports completion: onDraw requests frames until TOTAL_MS of
 * uptime has passed since the first draw, then posts done once. frame maps elapsed time to a
 * slower sheet clock through LaunchTimeline and paints a black fill and two drifting glows, then,
 * in the mark's W by H space, three radial glows, the mark tinted green and uncovered by a growing
 * circle, and the wordmark faded separately. A tap finishes early, and reduced motion draws the
 * final frame at once.
 */
package ai.arde.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

final class LaunchLogoView extends View {
    /**
     * Design-space width and height of the mark; B is the y of the point every glow and the reveal
     * circle center on.
     */
    private static final float W = 670f, H = 700f, B = 625f;
    private static final int WORDMARK_LEFT = 258;
    private static final int WORDMARK_TOP = 548;
    private static final int WORDMARK_RIGHT = 412;
    private static final int WORDMARK_BOTTOM = 702;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path reveal = new Path();
    private final PathInterpolator spread = new PathInterpolator(.35f, .1f, .3f, 1f);
    private final PathInterpolator rise = new PathInterpolator(.2f, .7f, .3f, 1f);
    private final Shader halo = radial(1213f, new int[]{0x8053CD95,0x332B9366,0x0D2B9366,0x00000000}, new float[]{0f,.38f,.68f,1f});
    private final Shader hot = radial(318f, new int[]{0xD9BEFFE0,0x6653CD95,0x00000000}, new float[]{0f,.42f,1f});
    private final Shader field = radial(2830f, new int[]{0x6B3CBE84,0x3D248058,0x1A145038,0x00000000}, new float[]{0f,.34f,.64f,1f});
    private final Shader green = radial(640f, new int[]{0xFF8DF0C1,0xFF3FAE7C,0xFF12402C,0xFF04120B}, new float[]{0f,.3f,.72f,1f});
    private final PorterDuffXfermode mask = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private final Drawable symbol;
    private final Runnable done;
    private final Shader teal = new RadialGradient(0f,0f,1f,new int[]{0x66229684,0x2914605C,0x00000000},new float[]{0f,.52f,1f},Shader.TileMode.CLAMP);
    private final Shader navy = new RadialGradient(0f,0f,1f,new int[]{0x4D3E70BE,0x21343EFC,0x00000000},new float[]{0f,.52f,1f},Shader.TileMode.CLAMP);
    /**
     * Uptime of the first drawn frame, or -1 before it; the clock keeps running while paused, so
     * elapsed jumps ahead after resume.
     */
    private long first = -1;
    private boolean delivered;
    private boolean paused;
    private boolean reduced;

    LaunchLogoView(Context context, Runnable done) {
        super(context);
        this.done = done;
        paint.setDither(true);
        setOnClickListener(v -> finish());
        symbol = context.getDrawable(getResources().getIdentifier("arde_mark", "drawable", context.getPackageName())).mutate();
        symbol.setBounds(0, 0, (int) W, (int) H);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private static Shader radial(float radius, int[] colors, float[] stops) {
        return new RadialGradient(W / 2f, B, radius, colors, stops, Shader.TileMode.CLAMP);
    }

    /**
     * delivered keeps a tap and the timeout from running done twice; posting runs it after the
     * current click or draw returns.
     */
    private void finish() { if (!delivered) { delivered = true; post(done); } }
    void pause() { paused = true; }
    void resume() { paused = false; invalidate(); }
    void setReducedMotion(boolean value) { reduced = value; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        if (first < 0) first = SystemClock.uptimeMillis();
        boolean reducedMotion = reduced || !ValueAnimator.areAnimatorsEnabled();
        // Reduced motion pins elapsed to TOTAL_MS, so the final frame is drawn and, unless paused,
        // finish follows at once.
        long elapsed = reducedMotion ? LaunchTimeline.TOTAL_MS : Math.min(LaunchTimeline.TOTAL_MS, SystemClock.uptimeMillis() - first);
        frame(canvas, elapsed, reducedMotion);
        // No new frame is requested while paused or hidden; resume or another invalidate restarts
        // the loop.
        if (!paused && elapsed >= LaunchTimeline.TOTAL_MS) finish();
        else if (!paused && isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
    }

    /**
     * Cosine ease from 0 to 1 over period, held at 1 after; e.g. elapsed 3500 of 7000 gives 0.5.
     */
    private static float sway(long elapsed, long period) {
        float x = Math.min(1f, (float) elapsed / period);
        return (1f - (float) Math.cos(Math.PI * x)) / 2f;
    }

    private void glow(Canvas canvas, Shader shader, float radius, float scale, float alpha) {
        if (alpha <= 0f) return; int count = canvas.save(); canvas.scale(scale, scale, W / 2f, B);
        paint.setShader(shader); paint.setAlpha(Math.round(alpha * 255f)); canvas.drawCircle(W / 2f, B, radius, paint); canvas.restoreToCount(count);
    }

    private void drift(Canvas canvas, Shader shader, float x, float y, float scale, float alpha) {
        if (alpha <= 0f) return;
        int count = canvas.save(); canvas.translate(x, y); canvas.scale(scale, scale);
        paint.setShader(shader); paint.setAlpha(Math.round(alpha * 255f)); canvas.drawCircle(0f, 0f, 1f, paint);
        canvas.restoreToCount(count);
    }

    void frame(Canvas canvas, long elapsed, boolean reduced) {
        // The sheet clock runs 2.3 times slower, e.g. elapsed 1012 gives t 440; reduced motion
        // uses its end, 1100.
        long t = reduced ? LaunchTimeline.SHEET_MS : LaunchTimeline.sheet(elapsed);
        canvas.drawColor(Color.BLACK);
        float width = getWidth(), height = getHeight();
        // Rises over t 110 to 506, then loses 38% over 462 to 1100, ending at 0.62.
        float environment = LaunchTimeline.progress(t, 110, 396) * (1f - .38f * LaunchTimeline.progress(t, 462, 638));
        float a = sway(elapsed, 7000), b = sway(elapsed, 8000);
        drift(canvas, teal, width * (.29f + .33f * a), height + width * (-.51f - .24f * a), width * .75f * (1f + .12f * a), environment);
        drift(canvas, navy, width * (.83f - .30f * b), height * -.22f + width * (.75f + .27f * b), width * .75f * (1f + .10f * b), environment);
        // E.g. a 1080px view at density 3 gives min(561.6, 348) = 348px, a scale near 0.52,
        // centered in the view.
        float size = Math.min(getWidth() * .52f, 116f * getResources().getDisplayMetrics().density);
        float scale = size / W; int save = canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - H * scale) / 2f); canvas.scale(scale, scale);
        float ignition = rise.getInterpolation(LaunchTimeline.progress(t, 0, 462));
        float release = LaunchTimeline.progress(t, 462, 638);
        // Starts at elapsed 2530 and reaches sin(π/2) × 0.10 = 0.10 at the 3000 cap, added to the
        // halo alpha.
        float breath = reduced || elapsed < 2530 ? 0f : (float) Math.sin((elapsed - 2530) * Math.PI / 940) * .10f;
        glow(canvas, field, 2830f, .15f + .85f * rise.getInterpolation(LaunchTimeline.progress(t, 0, 660)), environment);
        glow(canvas, halo, 1213f, .2f + .8f * ignition - .14f * release, ignition * (1f - .58f * release) + breath);
        glow(canvas, hot, 318f, .4f + .6f * ignition, LaunchTimeline.light(t, 0, 286, 1100));

        // Draw the mark outside the wordmark rectangle, then fade the wordmark area in separately.
        int glyph = canvas.save();
        canvas.clipOutRect(WORDMARK_LEFT, WORDMARK_TOP, WORDMARK_RIGHT, WORDMARK_BOTTOM);
        float light = LaunchTimeline.light(t, 88, 440, 1100);
        if (light > 0f) {
            // SRC_IN keeps the green rect only where the mark has pixels; light rises over t 88 to
            // 440 and is 0 again at 1100.
            int mark = canvas.saveLayer(0, 0, W, H, null);
            symbol.setAlpha(255); symbol.draw(canvas); paint.setShader(green); paint.setXfermode(mask);
            paint.setAlpha(Math.round(255f * light)); canvas.drawRect(0, 0, W, H, paint); paint.setXfermode(null);
            canvas.restoreToCount(mark);
        }
        if (t >= 300) {
            reveal.rewind();
            // Radius grows from 60 to 1000 over t 300 to 1040, which covers the whole W by H box,
            // so the plain mark ends fully shown.
            reveal.addCircle(W / 2f, B, 60f + 940f * spread.getInterpolation(LaunchTimeline.progress(t, 300, 740)), Path.Direction.CW);
            canvas.clipPath(reveal); symbol.setAlpha(255); symbol.draw(canvas);
        }
        canvas.restoreToCount(glyph);
        canvas.clipRect(WORDMARK_LEFT, WORDMARK_TOP, WORDMARK_RIGHT, WORDMARK_BOTTOM);
        // Wordmark fades in over t 0 to 300; this lowers the drawable's alpha, which is why
        // earlier draws reset it to 255.
        symbol.setAlpha(Math.round(255f * LaunchTimeline.progress(t, 0, 300)));
        symbol.draw(canvas);
        canvas.restoreToCount(save);
    }
}
