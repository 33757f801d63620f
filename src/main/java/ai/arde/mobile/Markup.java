/*
 * Turns model-written Markdown-like text into display data without rendering it. blocks splits
 * text line by line into typed Block records. readingBlocks cuts long paragraphs into shorter
 * cards. visibleBlocks counts how many leading blocks fit a preview budget. inline splits one
 * block's text into plain, bold and code spans. Every method is static and keeps no state.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure display-only grammar for model-authored Markdown-shaped text. */
final class Markup {
    static final int PARAGRAPH = 0;
    static final int HEADING = 1;
    static final int BULLET = 2;
    static final int NUMBERED = 3;
    static final int QUOTE = 4;
    static final int CODE = 5;
    static final int RULE = 6;
    static final int SUBHEADING = 7;

    static final int INLINE_TEXT = 0;
    static final int INLINE_BOLD = 1;
    static final int INLINE_CODE = 2;

    private Markup() {}

    /**
     * Returns the inner text when the trimmed line is a single bold span of 1–80 characters with
     * no outer spaces, no nested "**" and no final sentence punctuation, else null: "**Setup**"
     * gives "Setup", while "**Done.**" gives null.
     */
    static String boldSubheading(String line) {
        if (line == null) return null;
        String value = line.trim();
        if (!value.startsWith("**") || !value.endsWith("**") || value.length() < 5) return null;
        String text = value.substring(2, value.length() - 2);
        return text.length() <= 80 && text.equals(text.trim()) && !text.contains("**") &&
                !text.matches(".*[.!?。！？]$") ? text : null;
    }

    /**
     * Splits "**Label** body" into a Lead, or returns null. The bold must start at column 0 and
     * hold 1–40 characters without outer spaces. Whitespace must follow it, and the trimmed body
     * needs at least 48 characters; close < 3 rejects an empty label.
     */
    static Lead leadingBoldLabel(String line) {
        if (line == null || !line.startsWith("**")) return null;
        int close = line.indexOf("**", 2);
        if (close < 3) return null;
        String label = line.substring(2, close);
        String rest = line.substring(close + 2);
        if (label.length() > 40 || !label.equals(label.trim()) || label.contains("**") ||
                rest.isEmpty() || !Character.isWhitespace(rest.charAt(0))) return null;
        String body = rest.trim();
        return body.length() >= 48 ? new Lead(label, body) : null;
    }

    static final class Lead {
        final String label;
        final String explanation;
        Lead(String label, String explanation) {
            this.label = label;
            this.explanation = explanation;
        }
    }

    /**
     * level is the heading depth (1–6) or bullet indent (0–3), otherwise 0. info is the fence
     * language for CODE, the digits for NUMBERED, and empty for every other type.
     */
    static final class Block {
        final int type;
        final int level;
        final String text;
        final String info;
        Block(int type, int level, String text, String info) {
            this.type = type;
            this.level = level;
            this.text = text;
            this.info = info;
        }
    }

    /**
     * Tests each line in a fixed order: fence, blank, heading, bold subheading, rule, bullet,
     * numbered, quote, then paragraph. Consecutive paragraph lines are kept untrimmed and joined
     * until a blank or structural line flushes them. Null input yields an empty list.
     */
    static List<Block> blocks(String value) {
        ArrayList<Block> result = new ArrayList<>();
        if (value == null) return result;
        String normalized = value.replace("\r\n", "\n");
        String[] lines = normalized.split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        for (int index = 0; index < lines.length; index += 1) {
            String raw = lines[index];
            String line = raw.trim();
            if (line.startsWith("```")) {
                flush(result, paragraph);
                String language = line.substring(3).trim();
                StringBuilder code = new StringBuilder();
                // Code lines are kept verbatim until a closing fence or the end of input, so an
                // unclosed fence swallows the rest of the text. The outer loop's increment after
                // continue skips the closing fence line.
                for (index += 1; index < lines.length &&
                        !lines[index].trim().startsWith("```"); index += 1) {
                    if (code.length() > 0) code.append('\n');
                    code.append(lines[index]);
                }
                result.add(new Block(CODE, 0, code.toString(), language));
                continue;
            }
            if (line.isEmpty()) {
                flush(result, paragraph);
                continue;
            }
            int level = 0;
            while (level < line.length() && level < 6 && line.charAt(level) == '#') level += 1;
            if (level > 0 && line.length() > level && line.charAt(level) == ' ') {
                flush(result, paragraph);
                result.add(new Block(HEADING, level, line.substring(level + 1).trim(), ""));
                continue;
            }
            String subheading = boldSubheading(line);
            if (subheading != null) {
                flush(result, paragraph);
                result.add(new Block(SUBHEADING, 0, subheading, ""));
                continue;
            }
            if (line.matches("(-{3,}|\\*{3,}|_{3,})")) {
                flush(result, paragraph);
                result.add(new Block(RULE, 0, "", ""));
                continue;
            }
            // Checked after the rule pattern, so "---" and "***" become rules rather than bullets.
            if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("• ")) {
                flush(result, paragraph);
                // The marker's first index in the raw line equals the width of the leading
                // whitespace. Two columns make one level, capped at 3, so "    - x" gets level 2.
                int marker = raw.indexOf(line.charAt(0));
                result.add(new Block(BULLET, Math.min(marker / 2, 3),
                        line.substring(2).trim(), ""));
                continue;
            }
            // Matches 1–3 digits, then '.' or ')' and a space; the digits go into info.
            Matcher ordered = Pattern.compile("^(\\d{1,3})[.)] (.*)$").matcher(line);
            if (ordered.matches()) {
                flush(result, paragraph);
                result.add(new Block(NUMBERED, 0, ordered.group(2).trim(), ordered.group(1)));
                continue;
            }
            if (line.startsWith(">")) {
                flush(result, paragraph);
                result.add(new Block(QUOTE, 0, line.substring(1).trim(), ""));
                continue;
            }
            if (paragraph.length() > 0) paragraph.append('\n');
            paragraph.append(raw);
        }
        flush(result, paragraph);
        return result;
    }

    private static void flush(List<Block> result, StringBuilder paragraph) {
        if (paragraph.length() == 0) return;
        result.add(new Block(PARAGRAPH, 0, paragraph.toString(), ""));
        paragraph.setLength(0);
    }

    /**
     * Splits long plain paragraphs into shorter display cards at sentence ends;
     * formatted blocks keep their own layout.
     */
    static List<Block> readingBlocks(String value) {
        // Cuts only after '.', '!', '?' or their full-width forms when directly preceded by one of
        // the syllables in "다요죠". Cuts happen only outside backtick code, bold and open brackets
        // or parentheses. Non-paragraph blocks and paragraphs of up to 180 characters pass through
        // unchanged.
        ArrayList<Block> result = new ArrayList<>();
        for (Block block : blocks(value)) {
            if (block.type != PARAGRAPH || block.text.length() <= 180) {
                result.add(block);
                continue;
            }
            String text = block.text;
            int start = 0;
            boolean code = false;
            boolean bold = false;
            int brackets = 0;
            int parens = 0;
            for (int index = 0; index < text.length(); index += 1) {
                char current = text.charAt(index);
                if (current == '`') {
                    code = !code;
                    continue;
                }
                if (code) continue;
                if (current == '*' && index + 1 < text.length() && text.charAt(index + 1) == '*') {
                    bold = !bold;
                    index += 1;
                    continue;
                }
                if (current == '[') brackets += 1;
                if (current == ']') brackets = Math.max(0, brackets - 1);
                if (current == '(') parens += 1;
                if (current == ')') parens = Math.max(0, parens - 1);
                if (bold || brackets > 0 || parens > 0 || index <= 0 ||
                        ".!?。！？".indexOf(current) < 0 ||
                        "다요죠".indexOf(text.charAt(index - 1)) < 0) {
                    continue;
                }
                // A cut needs 100 characters since the last cut, or 24 when a Hangul syllable
                // directly follows the terminator, and at least 40 characters must remain.
                // Example: a terminator at index 119 of a 300-character paragraph gives end 120.
                // Since 120 ≥ 100 and 180 characters remain, [0,120) becomes a card and the next
                // card starts at 120.
                int end = index + 1;
                boolean sentenceLongEnough = end - start >= 100;
                boolean koreanSentenceLongEnough = end - start >= 24 && end < text.length() &&
                        text.charAt(end) >= '가' && text.charAt(end) <= '힣';
                boolean nextBlockHasMaterial = text.length() - end >= 40;
                if ((sentenceLongEnough || koreanSentenceLongEnough) && nextBlockHasMaterial) {
                    result.add(new Block(PARAGRAPH, 0, text.substring(start, end), ""));
                    start = end;
                }
            }
            // The remaining tail is always added, so the cards concatenate back to the original
            // text.
            result.add(new Block(PARAGRAPH, 0, text.substring(start), ""));
        }
        return result;
    }

    /**
     * Counts leading blocks up to limit blocks and maximumCharacters of text. The first block is
     * always taken, even when it alone exceeds the budget. Example: limit 3, budget 320, lengths
     * 200 then 150: 200 is taken, 350 > 320 stops the loop, and the result is 1.
     */
    static int visibleBlocks(List<Block> blocks, int limit, int maximumCharacters) {
        int count = 0;
        int total = 0;
        for (Block block : blocks) {
            if (count >= limit || (count > 0 && total + block.text.length() > maximumCharacters)) {
                break;
            }
            total += block.text.length();
            count += 1;
        }
        return count;
    }

    static final class Inline {
        final int type;
        final String text;
        Inline(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    /** Parses matched inline spans; malformed markers remain literal text. */
    static List<Inline> inline(String value) {
        // Code spans are tried first, so "**" inside backticks stays literal, and bold text is not
        // parsed further. A span needs non-empty content, so "``" and "****" stay literal.
        // Unmatched markers are copied one character at a time; value must not be null.
        ArrayList<Inline> result = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        for (int index = 0; index < value.length();) {
            char marker = value.charAt(index);
            if (marker == '`') {
                int end = value.indexOf('`', index + 1);
                if (end > index + 1) {
                    add(result, plain);
                    result.add(new Inline(INLINE_CODE, value.substring(index + 1, end)));
                    index = end + 1;
                    continue;
                }
            }
            if (value.startsWith("**", index)) {
                int end = value.indexOf("**", index + 2);
                if (end > index + 2) {
                    add(result, plain);
                    result.add(new Inline(INLINE_BOLD, value.substring(index + 2, end)));
                    index = end + 2;
                    continue;
                }
            }
            plain.append(value.charAt(index));
            index += 1;
        }
        add(result, plain);
        return result;
    }

    private static void add(List<Inline> result, StringBuilder plain) {
        if (plain.length() == 0) return;
        result.add(new Inline(INLINE_TEXT, plain.toString()));
        plain.setLength(0);
    }
}
