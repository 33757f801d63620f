/*
 * Decides when chat messages are shown collapsed, judging only by length, line count and block
 * count.
 */
package ai.arde.mobile;

/** Presentation-only message-density policy. */
final class MessageDensity {
    static final int PREVIEW_BLOCKS = 3;
    static final int PREVIEW_CHARS = 320;

    private MessageDensity() {}

    /** Completed finals are the only automatically folded messages. */
    static boolean shouldFold(String state, String text) {
        // Folds only "completed" messages longer than 1800 characters or parsing into more than 14
        // blocks.
        return "completed".equals(state) && text != null &&
                (text.length() > 1800 || Markup.blocks(text).size() > 14);
    }

    /** Display-only collapse threshold; it never changes the source text. */
    static boolean shouldFoldUser(String value) {
        if (value == null) return false;
        if (value.length() > 480) return true;
        // Counting starts at one line, so the sixth newline, which begins a seventh line, triggers
        // folding.
        int lines = 1;
        for (int index = 0; index < value.length(); index += 1) {
            if (value.charAt(index) == '\n' && ++lines > 6) return true;
        }
        return false;
    }

    static String key(String threadId, String id, String role, String text) {
        // Without an id the key falls back to role plus text hash, so same-role messages with
        // equal text share a key, and text must then be non-null.
        return threadId + ":" + ((id != null && !id.isEmpty()) ? id : role + ":" + text.hashCode());
    }
}
