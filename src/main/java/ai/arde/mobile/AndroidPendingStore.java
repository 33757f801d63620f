/*
 * Backs the pending-command journal's storage with SharedPreferences, committing each write
 * synchronously and returning whether it reached disk. get returns null for a missing key. batch
 * captures the previous value of every key it touches, applies all puts and removes in one editor
 * commit, and writes the captured values back if that commit fails.
 */
package ai.arde.mobile;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class AndroidPendingStore implements PendingCommandJournal.Storage {
    private final SharedPreferences prefs;
    AndroidPendingStore(SharedPreferences prefs) { this.prefs = prefs; }
    public String get(String key) { return prefs.getString(key, null); }
    public boolean put(String key, String value) { return prefs.edit().putString(key, value).commit(); }
    public boolean remove(String key) { return prefs.edit().remove(key).commit(); }
    public boolean batch(Map<String, String> puts, Set<String> removes) {
        Map<String, String> snapshot = new HashMap<String, String>();
        // The snapshot records null for absent keys, so the rollback knows to remove them again
        // instead of writing a value.
        for (String key : puts.keySet()) snapshot.put(key, get(key));
        for (String key : removes) snapshot.put(key, get(key));
        SharedPreferences.Editor edit = prefs.edit();
        for (Map.Entry<String, String> put : puts.entrySet()) edit.putString(put.getKey(), put.getValue());
        for (String key : removes) edit.remove(key);
        // The removes are added to the editor after the puts.
        if (edit.commit()) return true;
        // A failed multi-key commit must not leave part of the change applied.
        // Put the exact previous values back.
        SharedPreferences.Editor rollback = prefs.edit();
        for (Map.Entry<String, String> old : snapshot.entrySet()) {
            if (old.getValue() == null) rollback.remove(old.getKey());
            else rollback.putString(old.getKey(), old.getValue());
        }
        rollback.commit();
        // Returns false so the caller treats the whole batch as not applied.
        return false;
    }
}
