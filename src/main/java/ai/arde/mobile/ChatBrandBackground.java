/*
 * A non-interactive, accessibility-hidden view that draws a tinted, nearly transparent wordmark
 * drawable centred in its bounds, recomputing its size on every draw so it fits the view at a
 * fixed width-to-height ratio.
 */
package ai.arde.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Draws a faint, centered wordmark behind the chat view. */
final class ChatBrandBackground extends View {
    private final Drawable mark;

    ChatBrandBackground(Context context) {
        super(context);
        // mutate() gives this view its own drawable state, so the tint and alpha set here do not
        // spread to other users of the same resource.
        mark = context.getDrawable(context.getResources().getIdentifier(
                "arde_chat_wordmark", "drawable", context.getPackageName())).mutate();
        mark.setTint(Ui.INK);
        // Keep the wordmark only faintly visible behind the content.
        mark.setAlpha(10);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width is the smallest of 280 dp, the view width less 32 dp, and the height less 32 dp
        // times the ratio, floored at zero; e.g. a 360x200 dp view gives min(280, 328, about 598)
        // = 280 dp wide and about 79 dp tall.
        int wordmarkWidth = Math.max(0, Math.min(Ui.dp(getContext(), 280),
                Math.min(getWidth() - Ui.dp(getContext(), 32),
                        (int) ((getHeight() - Ui.dp(getContext(), 32)) * 3.5588030677091176))));
        int wordmarkHeight = (int) Math.round(wordmarkWidth / 3.5588030677091176);
        int left = (getWidth() - wordmarkWidth) / 2;
        int top = (getHeight() - wordmarkHeight) / 2;
        mark.setBounds(left, top, left + wordmarkWidth, top + wordmarkHeight);
        mark.draw(canvas);
    }
}
