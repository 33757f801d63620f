/*
 * Renders one block of model-written text with its inline Markdown applied: Markup.inline splits
 * it into plain, bold and code parts, the markers are dropped, bold parts get a bold style and
 * code parts a monospace face on the theme's code background (Ui.CODE_BG, read at call time so
 * it follows the current theme). Malformed markers stay literal, as Markup leaves them. spans
 * never returns null and never throws; a null text gives "".
 */
package ai.arde.mobile;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/** Inline Markdown to styled text. */
final class RichText {
    private RichText() {}

    static CharSequence spans(String text) {
        if (text == null) return "";
        SpannableStringBuilder out = new SpannableStringBuilder();
        for (Markup.Inline part : Markup.inline(text)) {
            int start = out.length();
            out.append(part.text);
            int end = out.length();
            // Exclusive bounds keep a style from spreading onto text appended right after it.
            if (part.type == Markup.INLINE_BOLD) {
                out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (part.type == Markup.INLINE_CODE) {
                out.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(Ui.CODE_BG), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }
}
