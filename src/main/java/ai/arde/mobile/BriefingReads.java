/*
 * Persists briefing read state in SharedPreferences: a since value fixed on first use and one open
 * time per request under an id: prefixed key, mirrored in the opened map. mark only moves a time
 * forward, and prune drops entries for conversations that are gone or archived; both update the
 * map and the preferences together.
 */
package ai.arde.mobile;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 브리핑 읽음 상태의 저장소. 처음 만든 시각을 기준 시각("since")으로 보존하고,
 * 요청별 열람 시각을 "id:" 키로 SharedPreferences에 기록한다.
 */
final class BriefingReads {
    final long cutoff;
    final Map<String, Long> opened = new HashMap<>();
    private final SharedPreferences preferences;

    BriefingReads(SharedPreferences preferences, long lastRead) {
        this.preferences = preferences;
        // An existing since value wins over lastRead, so the cutoff is set only once.
        cutoff = preferences.getLong("since", lastRead);
        if (!preferences.contains("since")) {
            preferences.edit().putLong("since", lastRead).apply();
        }
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only Long values under id: keys are loaded, with the prefix cut off to get the
            // request id.
            if (entry.getKey().startsWith("id:") && entry.getValue() instanceof Long) {
                opened.put(entry.getKey().substring(3), (Long) entry.getValue());
            }
        }
    }

    /** 기기 시각이 앞뒤로 움직여도 선택 요청별 시각을 낮추지 않는다. */
    void mark(String requestId, long now) {
        // Ignores null or empty ids and times not later than the stored one, so a clock moved back
        // never lowers a record.
        if (requestId == null || requestId.isEmpty() || now <= opened.getOrDefault(requestId, 0L)) return;
        opened.put(requestId, now);
        preferences.edit().putLong("id:" + requestId, now).apply();
    }

    /** 목록에 없거나 보관된 대화의 읽음 기록을 지운다. */
    void prune(JSONArray conversations) {
        // A null list leaves everything in place, while an empty array removes every record.
        if (opened.isEmpty() || conversations == null) return;
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.optJSONObject(i);
            if (conversation != null && !"archived".equals(conversation.optString("status"))) {
                existing.add(conversation.optString("id"));
            }
        }
        Iterator<String> iterator = opened.keySet().iterator();
        SharedPreferences.Editor editor = null;
        while (iterator.hasNext()) {
            String id = iterator.next();
            if (existing.contains(id)) continue;
            // The editor is created lazily and applied once for all removals.
            if (editor == null) editor = preferences.edit();
            editor.remove("id:" + id);
            iterator.remove();
        }
        if (editor != null) editor.apply();
    }
}
