/*
 * Keeps local receipt JSON per id until the authoritative data for its thread includes that id, so
 * missing can report receipts the server has not yet reflected. All entries belong to one
 * connection value; passing a different value to remember or missing discards everything first.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReceiptOverlay {
    private static final class Receipt {
        final String thread;
        final String json;
        Receipt(String thread, String json) { this.thread = thread; this.json = json; }
    }

    private final LinkedHashMap<String, Receipt> receipts = new LinkedHashMap<>();
    private long connection = Long.MIN_VALUE;

    private void connection(long value) {
        if (connection != value) { receipts.clear(); connection = value; }
    }

    void remember(long ticket, String threadId, String id, String json) {
        connection(ticket);
        // putIfAbsent keeps the first JSON stored for an id, and later duplicates are ignored.
        receipts.putIfAbsent(id, new Receipt(threadId, json));
    }

    /**
     * Returns the JSON of this thread's receipts that are not in authoritativeIds, in insertion
     * order. Covered receipts are dropped only when removeCovered is set.
     */
    List<String> missing(long ticket, String threadId, Set<String> authoritativeIds, boolean removeCovered) {
        connection(ticket);
        final List<String> result = new ArrayList<>();
        final Iterator<Map.Entry<String, Receipt>> iterator = receipts.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, Receipt> entry = iterator.next();
            if (!entry.getValue().thread.equals(threadId)) continue;
            if (authoritativeIds.contains(entry.getKey())) {
                if (removeCovered) iterator.remove();
            } else result.add(entry.getValue().json);
        }
        return result;
    }

    void forget(String threadId) { receipts.entrySet().removeIf(entry -> entry.getValue().thread.equals(threadId)); }
    void clear() { receipts.clear(); connection = Long.MIN_VALUE; }
}
