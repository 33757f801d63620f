/*
 * Keeps outbound command state in a key-value Storage with compare-and-set steps: each mutating
 * method checks that a key still holds the value the caller read, then applies every write and
 * removal in one Storage.batch call. Per thread, pending_<id> holds the command in flight,
 * outbox_order_<id> lists queued keys separated by newlines, and draft_ and files_ hold composer
 * text and attachments, reset to "" and "[]" on admission. Superseded values are copied to
 * archived_ keys with a random UUID suffix. Every mutating method is synchronized on the journal,
 * so a check and its batch run together.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Journal of outbound commands kept in a key-value storage. */
final class PendingCommandJournal {
    interface Storage {
        String get(String key);
        boolean put(String key, String value);
        boolean remove(String key);
        /**
         * The default refuses every batch, so methods that commit through batch return false
         * unless the Storage overrides it; remember, clearOnSuccess and clearOnFailure use put and
         * remove directly.
         */
        default boolean batch(Map<String, String> puts, Set<String> removes) { return false; }
    }

    private final Storage storage;
    PendingCommandJournal(Storage storage) { this.storage = storage; }
    String get(String key) { return storage.get(key); }

    synchronized boolean remember(String key, String payload) {
        return storage.put(key, payload);
    }

    synchronized boolean clearOnSuccess(String key) {
        return storage.remove(key);
    }

    synchronized boolean clearOnFailure(String key, int statusCode) {
        // Non-definitive status codes leave the entry stored and still report true; the key is
        // removed only when UiPolicy.definitiveFailure holds.
        return !UiPolicy.definitiveFailure(statusCode) || storage.remove(key);
    }

    /** Archive the expected pending thread and install the replacement. */
    synchronized boolean beginNewThread(String expected, String replacement) {
        // A null expected means no pending thread may exist yet; a non-null old value is kept
        // under a fresh archived_new_thread_ key in the same batch that installs the replacement.
        if (!Objects.equals(storage.get("pending_new_thread"), expected)) return false;
        HashMap<String, String> writes = new HashMap<>();
        if (expected != null) writes.put("archived_new_thread_" + UUID.randomUUID(), expected);
        writes.put("pending_new_thread", replacement);
        return storage.batch(writes, Collections.emptySet());
    }

    /** Release only the exact authority that this caller still owns. */
    synchronized boolean settleNewThread(String expected, String selected) {
        if (!Objects.equals(storage.get("pending_new_thread"), expected)) return false;
        // A null selection only drops the pending marker; otherwise selected_thread is written in
        // the same batch.
        Map<String, String> writes = selected == null
                ? Collections.emptyMap() : Collections.singletonMap("selected_thread", selected);
        return storage.batch(writes, Collections.singleton("pending_new_thread"));
    }

    synchronized boolean archiveNewThread(String expected) {
        // Unlike beginNewThread, this leaves no pending_new_thread behind after archiving.
        if (!Objects.equals(storage.get("pending_new_thread"), expected)) return false;
        String id = "archived_new_thread_" + UUID.randomUUID();
        return storage.batch(Collections.singletonMap(id, expected), Collections.singleton("pending_new_thread"));
    }

    synchronized boolean archiveSettings(String key, String expected) {
        // A null expected is refused outright, so an absent key is never archived.
        if (expected == null || !Objects.equals(storage.get(key), expected)) return false;
        return storage.batch(Collections.singletonMap(
                "archived_settings_" + UUID.randomUUID(), expected), Collections.singleton(key));
    }

    /** Archive an exact pending delete request and drop it from the pending actions. */
    synchronized boolean archiveDelete(String threadId, String expected) {
        // e.g. thread 42 uses key pending_action_/v1/threads/42, and its archive id keeps the
        // thread id ahead of the UUID.
        String key = "pending_action_/v1/threads/" + threadId;
        if (expected == null || !expected.equals(storage.get(key))) return false;
        String id = "archived_delete_" + threadId + "_" + UUID.randomUUID();
        return storage.batch(Collections.singletonMap(id, expected), Collections.singleton(key));
    }

    synchronized boolean beginMessage(String threadId, String pending) {
        String pendingKey = "pending_" + threadId;
        // Admission fails while any command is already pending for the thread; the draft and
        // attachments are cleared in the same batch.
        if (storage.get(pendingKey) != null) return false;
        Map<String, String> writes = new HashMap<>();
        writes.put(pendingKey, pending);
        writes.put("draft_" + threadId, "");
        writes.put("files_" + threadId, "[]");
        return storage.batch(writes, Collections.emptySet());
    }

    synchronized List<String> queuedKeys(String threadId) {
        // A missing or empty order gives a fresh mutable list, which callers edit and write back.
        String raw = storage.get("outbox_order_" + threadId);
        return raw == null || raw.isEmpty()
                ? new ArrayList<>() : new ArrayList<>(Arrays.asList(raw.split("\n")));
    }

    synchronized boolean enqueueMessage(String threadId, String messageId, String pending,
                                        String draft, String files) {
        // The draft and files must still equal what the caller read, so a composer edit made in
        // between makes the enqueue fail instead of being cleared.
        if (!Objects.equals(storage.get("draft_" + threadId), draft)
                || !Objects.equals(storage.get("files_" + threadId), files)) return false;
        List<String> queue = queuedKeys(threadId);
        String key = "pending_queued_" + threadId + "_" + messageId;
        // A message id already stored or queued for this thread is refused.
        if (storage.get(key) != null || queue.contains(key)) return false;
        Map<String, String> writes = new HashMap<>();
        // With nothing pending and no queue, the message goes straight to pending_<id>; otherwise
        // it is appended, e.g. order "pending_queued_t_a" becomes
        // "pending_queued_t_a\npending_queued_t_b".
        if (storage.get("pending_" + threadId) == null && queue.isEmpty()) {
            writes.put("pending_" + threadId, pending);
        } else {
            queue.add(key);
            writes.put(key, pending);
            writes.put("outbox_order_" + threadId, String.join("\n", queue));
        }
        writes.put("draft_" + threadId, "");
        writes.put("files_" + threadId, "[]");
        return storage.batch(writes, Collections.emptySet());
    }

    synchronized boolean advanceMessage(String threadId, String expected) {
        // The head of the queue is promoted only while pending_<id> still holds the expected
        // command; with an empty queue the pending key is simply removed.
        if (!Objects.equals(storage.get("pending_" + threadId), expected)) return false;
        List<String> queue = queuedKeys(threadId);
        Map<String, String> writes = new HashMap<>();
        Set<String> removes = new HashSet<>();
        if (queue.isEmpty()) {
            removes.add("pending_" + threadId);
        } else {
            String nextKey = queue.remove(0);
            String next = storage.get(nextKey);
            // A queued key whose value is gone aborts the step before anything is written.
            if (next == null) return false;
            writes.put("pending_" + threadId, next);
            removes.add(nextKey);
            // When the last queued entry is promoted, the order key is removed rather than left as
            // an empty string.
            if (queue.isEmpty()) removes.add("outbox_order_" + threadId);
            else writes.put("outbox_order_" + threadId, String.join("\n", queue));
        }
        return storage.batch(writes, removes);
    }

    synchronized boolean replace(String key, String expected, String replacement) {
        // A null replacement deletes the key, any other value overwrites it, and both happen only
        // if the current value matches expected.
        if (!Objects.equals(storage.get(key), expected)) return false;
        return storage.batch(replacement == null
                        ? Collections.emptyMap() : Collections.singletonMap(key, replacement),
                replacement == null ? Collections.singleton(key) : Collections.emptySet());
    }

    /** Archive and retire the exact send authority atomically, including queue order. */
    synchronized boolean retireMessage(String threadId, String key, String expected, String archiveKey) {
        if (!Objects.equals(storage.get(key), expected)) return false;
        List<String> queue = queuedKeys(threadId);
        Map<String, String> writes = new HashMap<>();
        Set<String> removes = new HashSet<>();
        if (archiveKey != null) {
            // An existing archive entry is never overwritten; the call fails instead.
            if (storage.get(archiveKey) != null) return false;
            writes.put(archiveKey, expected);
        }
        // Retiring the in-flight key promotes the next queued entry as advanceMessage does;
        // retiring a queued key just drops it from the order, failing if it is not listed.
        if (key.equals("pending_" + threadId)) {
            if (queue.isEmpty()) removes.add(key);
            else {
                String nextKey = queue.remove(0);
                String next = storage.get(nextKey);
                if (next == null) return false;
                writes.put(key, next);
                removes.add(nextKey);
            }
        } else {
            if (!queue.remove(key)) return false;
            removes.add(key);
        }
        // The order is rewritten from the edited list, or removed once it is empty.
        if (queue.isEmpty()) removes.add("outbox_order_" + threadId);
        else writes.put("outbox_order_" + threadId, String.join("\n", queue));
        return storage.batch(writes, removes);
    }

    /** Replace the pending command only if it is still the expected one. */
    synchronized boolean bindMessageScope(String scope, String expected, String replacement) {
        // Draft, files and queue order are left untouched, unlike adoptMessage.
        if (!Objects.equals(storage.get("pending_" + scope), expected)) return false;
        return storage.batch(Collections.singletonMap("pending_" + scope, replacement),
                Collections.emptySet());
    }

    synchronized boolean adoptMessage(String scope, String oldPending, String pending,
                                      String oldDraft, String oldFiles,
                                      String draft, String files) {
        // Pending, draft and files must all match the caller's snapshot, and all three are
        // replaced together.
        if (!Objects.equals(storage.get("pending_" + scope), oldPending)
                || !Objects.equals(storage.get("draft_" + scope), oldDraft)
                || !Objects.equals(storage.get("files_" + scope), oldFiles)) {
            return false;
        }
        Map<String, String> writes = new HashMap<>();
        writes.put("pending_" + scope, pending);
        writes.put("draft_" + scope, draft);
        writes.put("files_" + scope, files);
        return storage.batch(writes, Collections.emptySet());
    }

    /** Undo a stale local admission without overwriting live composer work. */
    synchronized boolean restoreMessage(String scope, String expectedPending, String draft, String files) {
        // Runs only while the composer is still cleared (draft "" and files "[]"), so restoring
        // the old draft never overwrites text entered since admission.
        if (!Objects.equals(storage.get("pending_" + scope), expectedPending)
                || !"".equals(storage.get("draft_" + scope))
                || !"[]".equals(storage.get("files_" + scope))) return false;
        Map<String, String> writes = new HashMap<>();
        writes.put("draft_" + scope, draft);
        writes.put("files_" + scope, files);
        // The stale pending command is then retired as in advanceMessage, promoting the next
        // queued entry if there is one.
        List<String> queue = queuedKeys(scope);
        Set<String> removes = new HashSet<>();
        if (queue.isEmpty()) {
            removes.add("pending_" + scope);
        } else {
            String nextKey = queue.remove(0);
            String next = storage.get(nextKey);
            if (next == null) return false;
            writes.put("pending_" + scope, next);
            removes.add(nextKey);
            if (queue.isEmpty()) removes.add("outbox_order_" + scope);
            else writes.put("outbox_order_" + scope, String.join("\n", queue));
        }
        return storage.batch(writes, removes);
    }
}
