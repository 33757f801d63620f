/*
 * Builds the session list without the standalone relay session. It orders sessions by their latest
 * activity, taken from bindings keyed by account id and matched against each session's id.
 */
package ai.arde.mobile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionOrder {
  static boolean standalone(JSONObject session) {
    // Matches on either id or provider, ignoring case.
    return "deeprelay".equalsIgnoreCase(session.optString("id"))
        || "deeprelay".equalsIgnoreCase(session.optString("provider"));
  }

  static ArrayList<JSONObject> recent(JSONArray sessions, JSONArray bindings) {
    HashMap<String, Long> recent = new HashMap<>();
    if (bindings != null) for (int i = 0; i < bindings.length(); i++) {
      JSONObject item = bindings.optJSONObject(i);
      JSONObject binding = item == null ? null : item.optJSONObject("binding");
      if (binding == null) continue;
      JSONObject summary = item.optJSONObject("summary");
      String timestamp = summary == null ? "" : summary.optString("lastMessageAt");
      // Timestamp fallback order: summary lastMessageAt, then updatedAt, then createdAt.
      if (timestamp.isEmpty()) timestamp = item.optString("updatedAt", item.optString("createdAt"));
      try {
        // merge keeps the latest time per account; empty or malformed timestamps make
        // Instant.parse throw, and that binding is skipped.
        recent.merge(binding.optString("accountId"), Instant.parse(timestamp).toEpochMilli(), Math::max);
      } catch (RuntimeException ignored) {}
    }
    ArrayList<JSONObject> ordered = new ArrayList<>();
    for (int i = 0; i < sessions.length(); i++) {
      JSONObject session = sessions.optJSONObject(i);
      if (session != null && !standalone(session)) ordered.add(session);
    }
    // Newest first; sessions with no matching account get Long.MIN_VALUE and sink to the end, and
    // the stable sort keeps their input order.
    ordered.sort((a, b) -> Long.compare(recent.getOrDefault(b.optString("id"), Long.MIN_VALUE),
        recent.getOrDefault(a.optString("id"), Long.MIN_VALUE)));
    return ordered;
  }
}
