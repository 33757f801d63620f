/*
 * Indexes one thread snapshot once, so rendering can look up per-turn data without rescanning the
 * timeline. The constructor stamps the content over every key except lastSeq and records a string
 * stamp and id token for each message by object identity. It also picks each turn's assistant
 * owner message. Non-maintenance tool events are grouped by turn and by call key, with the
 * earliest and latest timestamps kept for each call. The query methods read these maps and change
 * nothing.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure thread-level presentation preparation: group the complete timeline once. */
final class ConversationPresentation {
  final JSONObject source;
  final String contentStamp;
  /**
   * Maps a turn id to its assistant message. When several assistant messages share a turn, the
   * last one in array order wins.
   */
  final HashMap<String, JSONObject> owners = new HashMap<>();
  final HashMap<String, ArrayList<JSONObject>> toolsByTurn = new HashMap<>();
  final HashMap<String, String> toolStamps = new HashMap<>();
  /**
   * These maps key on the exact JSONObject instance, so two messages with equal content keep
   * separate entries.
   */
  final IdentityHashMap<JSONObject, String> messageStamps = new IdentityHashMap<>();
  final IdentityHashMap<JSONObject, String> messageTokens = new IdentityHashMap<>();
  final HashMap<String, JSONObject> latestTools = new HashMap<>();
  final HashMap<String, String> firstToolTimes = new HashMap<>();
  final HashMap<String, ArrayList<JSONObject>> toolUpdates = new HashMap<>();

  private ConversationPresentation(JSONObject source) {
    this.source = source;
    // A null snapshot leaves every map empty and the stamp empty.
    if (source == null) {
      contentStamp = "";
      return;
    }
    JSONObject contentState = new JSONObject();
    try {
      Iterator<String> keys = source.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // lastSeq is skipped, so a snapshot that differs only in its sequence counter yields the
        // same contentStamp.
        if (!"lastSeq".equals(key)) contentState.put(key, source.opt(key));
      }
    } catch (JSONException malformed) {
      // The error is rethrown as unchecked, so prepare needs no throws clause.
      throw new IllegalArgumentException(malformed);
    }
    contentStamp = contentState.toString();
    JSONArray messages = source.optJSONArray("messages");
    if (messages != null) {
      for (int index = 0; index < messages.length(); index++) {
        JSONObject message = messages.optJSONObject(index);
        if (message == null) continue;
        messageStamps.put(message, message.toString());
        messageTokens.put(message, message.optString("id"));
        String turn = message.optString("turnId");
        if (!turn.isEmpty() && "assistant".equals(message.optString("role"))) {
          owners.put(turn, message);
        }
      }
    }
    JSONArray events = source.optJSONArray("toolEvents");
    HashMap<String, JSONArray> orderedEvents = new HashMap<>();
    if (events != null) {
      for (int index = 0; index < events.length(); index++) {
        JSONObject event = events.optJSONObject(index);
        if (event != null && !ConversationPresentation.isMaintenance(event)) {
          // A missing turnId becomes "", so such events group under the empty key, which hasOwner
          // never matches.
          String turn = event.optString("turnId");
          toolsByTurn.computeIfAbsent(turn, ignored -> new ArrayList<>()).add(event);
          orderedEvents
              .computeIfAbsent(turn, ignored -> new JSONArray())
              .put(event);
          // callKey may return null; such an event is still grouped by turn but not tracked per
          // call.
          String callKey = ToolHistoryPolicy.callKey(turn, event.optString("itemId"));
          if (callKey != null) {
            toolUpdates.computeIfAbsent(callKey, ignored -> new ArrayList<>()).add(event);
            String createdAt = event.optString("createdAt");
            String firstTime = firstToolTimes.get(callKey);
            // Timestamps are compared as strings and the smallest is kept as the first time; an
            // empty createdAt is the smallest string, so it wins.
            if (firstTime == null || createdAt.compareTo(firstTime) < 0) {
              firstToolTimes.put(callKey, createdAt);
            }
            JSONObject latest = latestTools.get(callKey);
            if (latest == null
                || createdAt.compareTo(latest.optString("createdAt")) >= 0) {
              latestTools.put(callKey, event);
            }
          }
        }
      }
    }
    // Stamps are built after the loop, so each turn's string covers all of its events in their
    // original order.
    for (Map.Entry<String, JSONArray> entry : orderedEvents.entrySet()) {
      toolStamps.put(entry.getKey(), entry.getValue().toString());
    }
  }

  static ConversationPresentation prepare(JSONObject snapshot) {
    return new ConversationPresentation(snapshot);
  }

  static boolean isMaintenance(JSONObject event) {
    return "maintenance".equals(event.optString("kind"));
  }

  boolean hasOwner(String turnId) {
    return !turnId.isEmpty() && owners.containsKey(turnId);
  }

  boolean owns(JSONObject message) {
    // The check compares object identity. A message without a turnId looks up "", which is never
    // stored, so it is never an owner.
    return owners.get(message.optString("turnId")) == message;
  }

  ArrayList<JSONObject> tools(String turnId) {
    ArrayList<JSONObject> tools = toolsByTurn.get(turnId);
    // Returns a copy the caller may modify without touching the index; an unknown turn gives an
    // empty list.
    return tools == null ? new ArrayList<>() : new ArrayList<>(tools);
  }

  String evidenceStamp(JSONObject message) {
    // Only the owner message carries its turn's tool stamp, so a change to that turn's tools
    // re-stamps just the owner.
    return owns(message) ? toolStamps.getOrDefault(message.optString("turnId"), "") : "";
  }
}
