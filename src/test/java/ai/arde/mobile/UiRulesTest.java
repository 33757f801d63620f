/*
 * Pins edge cases of small decision functions: which HTTP statuses count as definitive failures,
 * when a snapshot may be applied, how diff lines are classified, how matches are found, and when a
 * thread needs attention.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pure UiPolicy and UiFormat rules; no Android classes besides org.json. */
public class UiRulesTest {
    @Test
    public void definitiveFailureIsFourHundredsExceptTimeoutAndRateLimit() {
        assertTrue(UiPolicy.definitiveFailure(400));
        assertTrue(UiPolicy.definitiveFailure(409));
        assertTrue(UiPolicy.definitiveFailure(499));
        assertFalse(UiPolicy.definitiveFailure(0));
        assertFalse(UiPolicy.definitiveFailure(202));
        assertFalse(UiPolicy.definitiveFailure(399));
        // 408 and 429 fall in the 400 range but are not definitive. 0, 202, 399 and 500 are not
        // definitive either.
        assertFalse(UiPolicy.definitiveFailure(408));
        assertFalse(UiPolicy.definitiveFailure(429));
        assertFalse(UiPolicy.definitiveFailure(500));
    }

    @Test
    public void applySnapshotNeedsCurrentSequenceParsedJsonAndExpectedId() {
        // A snapshot applies only when both sequence numbers match, the text parses as an object,
        // and the id equals the expected one. Both a wrapped thread object and a bare one qualify.
        assertTrue(UiPolicy.applySnapshot(3, 3, "{\"thread\":{\"id\":\"t1\"}}", "t1"));
        assertTrue(UiPolicy.applySnapshot(3, 3, "{\"id\":\"t1\"}", "t1"));
        assertFalse(UiPolicy.applySnapshot(2, 3, "{\"thread\":{\"id\":\"t1\"}}", "t1"));
        assertFalse(UiPolicy.applySnapshot(3, 3, "{\"thread\":{\"id\":\"t2\"}}", "t1"));
        // A {thread:…} snapshot is judged by thread.id, not by a top-level id.
        assertFalse(UiPolicy.applySnapshot(3, 3, "{\"id\":\"t1\",\"thread\":{\"id\":\"t2\"}}", "t1"));
        // An empty expected id is refused even though the thread has no id either. Truncated JSON
        // and a JSON array are refused too.
        assertFalse(UiPolicy.applySnapshot(3, 3, "{\"thread\":{}}", ""));
        assertFalse(UiPolicy.applySnapshot(3, 3, "{\"thread\":", "t1"));
        assertFalse(UiPolicy.applySnapshot(3, 3, "[]", "t1"));
    }

    @Test
    public void diffKindTestsFileHeadersBeforeAddedAndRemovedLines() {
        // Header kinds are tested first, so "+++ b/..." counts as a header (kind 4) while "+++i;"
        // counts as an added line (kind 1).
        assertEquals(4, UiFormat.diffKind("+++ b/src/App.java"));
        assertEquals(4, UiFormat.diffKind("--- a/src/App.java"));
        assertEquals(4, UiFormat.diffKind("diff --git a/x b/x"));
        assertEquals(4, UiFormat.diffKind("\\ No newline at end of file"));
        assertEquals(3, UiFormat.diffKind("@@ -1,2 +1,3 @@"));
        assertEquals(1, UiFormat.diffKind("+added"));
        assertEquals(1, UiFormat.diffKind("+++i;"));
        assertEquals(2, UiFormat.diffKind("-removed"));
        assertEquals(0, UiFormat.diffKind(" context"));
        assertEquals(0, UiFormat.diffKind(""));
    }

    @Test
    public void findAllIsAscendingCaseInsensitiveNonOverlappingAndCapped() {
        // Matches ignore case and come back in ascending order. The last argument caps how many
        // are returned, so a cap of 2 keeps 0 and 4.
        assertArrayEquals(new int[] {0, 4, 8}, UiFormat.findAll("Foo foo FOO", "fOO", 10));
        assertArrayEquals(new int[] {0, 4}, UiFormat.findAll("Foo foo FOO", "foo", 2));
        // The search resumes after each match, so "aa" in "aaaaa" yields 0 and 2, not 0 to 3. An
        // empty needle, or one longer than the text, yields nothing.
        assertArrayEquals(new int[] {0, 2}, UiFormat.findAll("aaaaa", "aa", 10));
        assertArrayEquals(new int[0], UiFormat.findAll("abc", "", 10));
        assertArrayEquals(new int[0], UiFormat.findAll("ab", "abc", 10));
    }

    @Test
    public void needsAttentionForPendingApprovalsOrUnquietStatus() {
        // Idle, cancel_requested or an empty status alone needs no attention. The second flag set,
        // one pending approval, or a failed status each does.
        assertFalse(UiFormat.needsAttention("idle", false, 0));
        assertFalse(UiFormat.needsAttention("cancel_requested", false, 0));
        assertFalse(UiFormat.needsAttention("", false, 0));
        assertTrue(UiFormat.needsAttention("idle", true, 0));
        assertTrue(UiFormat.needsAttention("running", false, 1));
        assertTrue(UiFormat.needsAttention("failed", false, 0));
    }
}
