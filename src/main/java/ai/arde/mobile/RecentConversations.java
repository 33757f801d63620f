/*
 * Caches up to LIMIT conversation snapshots with their presentation, keyed by thread id and
 * ordered by last put, all tied to one ticket value. Any call to put, get or newest with a
 * different value empties the cache first. needsRead decides when a cached entry should be fetched
 * again.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class RecentConversations {
    static final int LIMIT = 8;

    static final class Entry {
        final JSONObject snapshot;
        final ConversationPresentation presentation;
        final String updatedAt;
        final long readAt;

        Entry(JSONObject snapshot, ConversationPresentation presentation, String updatedAt, long readAt) {
            this.snapshot = snapshot;
            this.presentation = presentation;
            this.updatedAt = updatedAt;
            this.readAt = readAt;
        }
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private long ticket = Long.MIN_VALUE;

    private void scope(long value) {
        if (ticket != value) {
            entries.clear();
            ticket = value;
        }
    }

    void put(long value, String requestedId, JSONObject snapshot, ConversationPresentation presentation, long readAt) {
        scope(value);
        final JSONObject thread = snapshot == null ? null : snapshot.optJSONObject("thread");
        // A snapshot whose thread id differs from the requested id is not stored, so each entry's
        // snapshot always belongs to its key's thread.
        if (requestedId == null || thread == null || !requestedId.equals(thread.optString("id"))) return;
        // Removing before putting moves the id to the end of the insertion order, which makes it
        // the newest.
        entries.remove(requestedId);
        entries.put(requestedId, new Entry(snapshot, presentation, thread.optString("updatedAt"), readAt));
        // Evict the oldest entries beyond the limit.
        while (entries.size() > LIMIT) {
            entries.remove(entries.keySet().iterator().next());
        }
    }

    Entry get(long value, String threadId) {
        scope(value);
        return entries.get(threadId);
    }

    void remove(String threadId) { entries.remove(threadId); }
    /**
     * Unlike scope, clear keeps the current ticket.
     */
    void clear() { entries.clear(); }

    List<Map.Entry<String, Entry>> newest(long value) {
        scope(value);
        final ArrayList<Map.Entry<String, Entry>> result = new ArrayList<>(entries.entrySet());
        Collections.reverse(result);
        return result;
    }

    /**
     * Example: readAt 1000, now 7000, not selected, and a changed updatedAt gives 6000 > 5000, so
     * the result is true. A selected entry is read again only after 60 s, whatever its updatedAt.
     */
    static boolean needsRead(Entry cached, String updatedAt, boolean selected, long now) {
        if (cached == null) return true;
        return selected ? (now - cached.readAt > 60_000)
            : (!cached.updatedAt.equals(updatedAt) && now - cached.readAt > 5_000);
    }
}
