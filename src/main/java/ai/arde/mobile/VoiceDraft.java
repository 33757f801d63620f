/*
 * Snapshots a thread's draft text and selection version when speech recognition starts, then
 * decides whether the recognized text may be merged into that draft. Callers report edits through
 * observeDraft or markChanged. Once changed is set it never clears, and accept then refuses every
 * merge, as it does when the thread, selection version or text differ from the snapshot.
 */
package ai.arde.mobile;

import java.util.Objects;

/** Owns the conflict rules for filling a draft with speech recognition text. */
final class VoiceDraft {
    private final String threadId;
    private final String original;
    private final int selectionVersion;
    private boolean changed;

    /**
     * threadId must be non-empty and original non-null, so accept can compare both without null
     * checks.
     */
    VoiceDraft(String threadId, String original, int selectionVersion) {
        if (threadId == null || threadId.isEmpty())
            throw new IllegalArgumentException("threadId");
        this.threadId = threadId;
        this.original = Objects.requireNonNull(original, "original");
        this.selectionVersion = selectionVersion;
    }

    String threadId() { return threadId; }
    String original() { return original; }
    int selectionVersion() { return selectionVersion; }
    boolean changed() { return changed; }

    void markChanged() { changed = true; }

    /** Marks the draft changed when this thread's text no longer matches the original. */
    void observeDraft(String activeThreadId, String currentText) {
        if (threadId.equals(activeThreadId) && !original.equals(currentText)) changed = true;
    }

    /**
     * Returns null when the merge is refused or the speech is blank. Otherwise a space is inserted
     * only if original does not already end in whitespace: "hi" plus " you " gives "hi you", and
     * "hi " gives "hi you" too.
     */
    String accept(String activeThreadId, String currentText, int activeSelection,
                   String spoken) {
        if (changed || !threadId.equals(activeThreadId)
                || selectionVersion != activeSelection
                || !original.equals(currentText) || spoken == null) return null;
        spoken = spoken.trim();
        if (spoken.isEmpty()) return null;
        if (original.isEmpty()) return spoken;
        return original + (Character.isWhitespace(original.charAt(original.length() - 1))
                ? "" : " ") + spoken;
    }
}
