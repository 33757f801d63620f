/*
 * Turns a markup body into a vertical column of views. Markup.blocks parses the body, and
 * Markup.visibleBlocks picks how many leading blocks to show under the limits 60 and 6000. Block
 * type 1, or a bracketed first block, renders as a muted heading; types 2 and 3 render as list
 * entries; anything else renders as a selectable paragraph. Any text longer than 6000 characters
 * is cut before it is rendered.
 */
package ai.arde.mobile;

import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class RequestContent {
    static LinearLayout render(Context c, String body) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        List<Markup.Block> blocks = Markup.blocks(body);
        int count = Markup.visibleBlocks(blocks, 60, 6000);
        for (int index = 0; index < count; index++) {
            Markup.Block block = blocks.get(index);
            String component = block.text;
            // Cuts at 6000 characters, or at 5999 when character 6000 is a low surrogate, so the
            // high surrogate at 5999 is never left without its pair; an emoji that straddles the
            // cut is dropped whole before the ellipsis.
            if (component.length() > 6000)
                component = component.substring(0, Character.isLowSurrogate(
                        component.charAt(6000)) ? 5999 : 6000) + "\u2026";
            View view;
            // A first block such as "[Summary]" counts as a label even when its type is not 1.
            boolean label = block.type == Markup.HEADING
                    || (index == 0 && component.startsWith("[")
                            && component.endsWith("]"));
            if (label) {
                TextView heading = Ui.text(c, RichText.spans(component), 13, Ui.MUTED, 600);
                Ui.heading(heading);
                view = heading;
            } else if (block.type == Markup.BULLET || block.type == Markup.NUMBERED) {
                // "key: value" items show the key as a label; path-like values are shown as code.
                int colon = component.indexOf(':');
                // The key must end at index 1 to 24 and contain no slash or backslash: "Path:
                // /Users/me" is keyed, while "a/b: c" and ": x" are not.
                boolean keyed = colon > 0 && colon <= 24
                        && !component.substring(0, colon).contains("/")
                        && !component.substring(0, colon).contains("\\");
                LinearLayout entry = new LinearLayout(c);
                entry.setOrientation(LinearLayout.VERTICAL);
                if (keyed) {
                    entry.addView(Ui.text(c, RichText.spans(component.substring(0, colon)), 12, Ui.MUTED,
                            600));
                    String value = component.substring(colon + 1).trim();
                    // Drive-letter, /Volumes/ and /Users/ prefixes count as paths, and (?s) lets
                    // multi-line values match; "/Users/me" gets the accent color, padding and a
                    // code background.
                    boolean path = value.matches("(?s)^(?:[A-Za-z]:[/\\\\]|/Volumes/|/Users/).*");
                    TextView field = Ui.text(c, RichText.spans(value), 13, path ? Ui.ACCENT : Ui.INK, 400);
                    field.setTextIsSelectable(true);
                    field.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                    field.setLineSpacing(Ui.dp(c, 4), 1.0f);
                    if (path) {
                        field.setPadding(Ui.dp(c, 10), Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 8));
                        field.setBackground(Ui.shape(c, Ui.CODE_BG, 0, 4));
                    }
                    LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    fieldParams.topMargin = Ui.dp(c, 5);
                    entry.addView(field, fieldParams);
                } else {
                    // Type 3 items are numbered from block.info and type 2 items get a bullet;
                    // unlike the other texts, this one is not run through RichText.spans.
                    String prefix = block.type == Markup.NUMBERED ? block.info + ". " : "\u2022 ";
                    TextView item = Ui.text(c, prefix + component, 13,
                            Ui.INK, 400);
                    item.setLineSpacing(Ui.dp(c, 4), 1.0f);
                    entry.addView(item);
                }
                view = entry;
            } else {
                TextView paragraph = Ui.text(c, RichText.spans(component), 13,
                        Ui.INK, 400);
                paragraph.setLineSpacing(Ui.dp(c, 5), 1.0f);
                paragraph.setTextIsSelectable(true);
                view = paragraph;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first view has no top margin, and each later one sits 14 dp below the one before
            // it.
            params.topMargin = Ui.dp(c, index == 0 ? 0 : 14);
            col.addView(view, params);
        }
        return col;
    }
}
