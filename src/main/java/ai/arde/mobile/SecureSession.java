/*
 * Persists the one stored connection record for MobileConnection as a JSON object in the private
 * SharedPreferences file "secure_session". A direct record holds baseUrl, fingerprint, deviceId
 * and token; a relay record holds transport "relay", baseUrl (the profile's relay URL), hostId,
 * hostPublicKey (standard padded Base64 of the key's X.509 encoding, the form MobileConnection
 * compares byte for byte), deviceId and token. The record is not encrypted: it relies on the
 * app-private storage only, because no AndroidKeyStore provider can be assumed. Writes are
 * synchronous with commit(), and a failed write throws so the caller keeps its previous
 * connection. load gives null when nothing is stored and throws on a corrupt record.
 */
package ai.arde.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Base64;

import org.json.JSONObject;

/** Durable storage of the paired connection's credentials. */
final class SecureSession {
    private static final String FILE = "secure_session";
    private static final String RECORD = "record";

    private final SharedPreferences preferences;

    SecureSession(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    void save(String baseUrl, String fingerprint, String deviceId, String token) throws Exception {
        write(new JSONObject()
                .put("baseUrl", baseUrl)
                .put("fingerprint", fingerprint)
                .put("deviceId", deviceId)
                .put("token", token));
    }

    void saveRelay(ConnectProfile profile, String deviceId, String token) throws Exception {
        write(new JSONObject()
                .put("transport", "relay")
                .put("baseUrl", profile.relayUrl)
                .put("hostId", profile.hostId)
                .put("hostPublicKey", Base64.getEncoder().encodeToString(profile.hostPublicKey.getEncoded()))
                .put("deviceId", deviceId)
                .put("token", token));
    }

    /** Null when nothing is stored; a value that is not a JSON object throws. */
    JSONObject load() throws Exception {
        String stored = preferences.getString(RECORD, null);
        return stored == null ? null : new JSONObject(stored);
    }

    void clear() {
        // commit() updates the in-memory copy even when the disk write fails, so load() in this
        // process already returns null; there is nothing further to do on failure.
        preferences.edit().remove(RECORD).commit();
    }

    private void write(JSONObject record) throws IOException {
        if (!preferences.edit().putString(RECORD, record.toString()).commit()) {
            throw new IOException("Could not store the connection record");
        }
    }
}
