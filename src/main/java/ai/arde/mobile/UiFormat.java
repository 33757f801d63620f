/*
 * Text rules for the UI that need no Android views: the spoken names of the briefing filter
 * segments, the kind of a unified-diff line, case-insensitive match offsets for the find box,
 * whether a session counts as active or needs attention, and one-line collapsing of a preview.
 * Every method is static, keeps no state and accepts null text without throwing.
 */
package ai.arde.mobile;

import java.util.Arrays;
import java.util.List;

/** Pure formatting and classification helpers. */
final class UiFormat {
    private UiFormat() {}

    /**
     * Indexed by segment id (BriefingModel.ORDER holds 4, 0, 1, 3). Segment 2 is not in ORDER and
     * no caller reads [2]; it only keeps the indices aligned.
     */
    static final String[] FILTER_LABELS = {"전체", "현재", "기타", "대기", "브리핑"};

    /** Git header and notice lines; "--- " and "+++ " are file headers, not removed/added lines. */
    private static final String[] META = {
        "diff ", "index ", "--- ", "+++ ", "new file", "deleted file", "old mode", "new mode",
        "rename ", "copy ", "similarity ", "dissimilarity ", "Binary files ", "\\ "
    };

    /** Statuses that need no attention by themselves; "" is a thread without a status. */
    private static final List<String> QUIET = Arrays.asList(
        "idle", "completed", "cancelled", "archived", "running", "queued", "cancel_requested", "");

    /**
     * 0 plain, 1 added, 2 removed, 3 hunk header, 4 meta. The meta prefixes are tested before the
     * single "+" and "-", so "+++ b/file" is 4, not 1.
     */
    static int diffKind(String line) {
        if (line == null) return 0;
        for (String prefix : META) if (line.startsWith(prefix)) return 4;
        if (line.startsWith("@@")) return 3;
        if (line.startsWith("+")) return 1;
        if (line.startsWith("-")) return 2;
        return 0;
    }

    /**
     * Start offsets of query in text, ascending, non-overlapping and at most limit of them. The
     * comparison ignores case char by char, so each hit spans exactly query.length() chars of
     * text. A null or empty query or text gives an empty array.
     */
    static int[] findAll(String text, String query, int limit) {
        if (text == null || query == null || query.isEmpty() || limit <= 0) return new int[0];
        int length = query.length();
        // Non-overlapping hits of this length cannot exceed text.length() / length.
        int[] found = new int[Math.min(limit, text.length() / length)];
        int count = 0;
        for (int at = 0; count < found.length && at + length <= text.length();) {
            if (text.regionMatches(true, at, query, 0, length)) {
                found[count++] = at;
                at += length;
            } else {
                at += 1;
            }
        }
        return Arrays.copyOf(found, count);
    }

    /** BriefingModel adds queued and cancel_requested on top of this. */
    static boolean isActive(String status, int jobs) {
        return "running".equals(status) || jobs > 0;
    }

    /**
     * A saved unconfirmed command, a pending approval, or any status outside the quiet ones
     * (for example "failed" or null) needs attention.
     */
    static boolean needsAttention(String status, boolean pending, int approvals) {
        return pending || approvals > 0 || !QUIET.contains(status);
    }

    /** Collapses every whitespace run, newlines and tabs included, into one space and trims. */
    static String oneLine(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        boolean gap = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                gap = out.length() > 0;
            } else {
                if (gap) out.append(' ');
                gap = false;
                out.append(c);
            }
        }
        return out.toString();
    }
}
