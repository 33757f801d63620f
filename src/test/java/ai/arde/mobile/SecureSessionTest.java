/*
 * Exercises SecureSession's storage through Robolectric's application context. Each record is
 * written by one instance and read back by a new one, so the values must come from shared
 * preferences and not from fields. The tests cover a direct record, a relay record built from a
 * parsed ConnectProfile, load returning null when the store is empty or cleared, and load throwing
 * on stored text that is not valid JSON.
 */
package ai.arde.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void directRecordSurvivesANewInstance() throws Exception {
        // The record is saved and loaded through separate instances, which shows it lives in
        // storage rather than in the saving object.
        new SecureSession(context).save("https://10.0.0.2:47441", "ab".repeat(32), "device-1", TOKEN);
        JSONObject record = new SecureSession(context).load();
        assertEquals("https://10.0.0.2:47441", record.getString("baseUrl"));
        assertEquals("ab".repeat(32), record.getString("fingerprint"));
        assertEquals("device-1", record.getString("deviceId"));
        assertEquals(TOKEN, record.getString("token"));
        // optString returns an empty string for an absent key, so the check passes whether the
        // direct record has no transport or a transport other than relay.
        assertFalse("relay".equals(record.optString("transport")));
    }

    @Test
    public void relayRecordCarriesTheProfileIdentity() throws Exception {
        // A freshly generated RSA public key, Base64-encoded, gives the profile a well-formed
        // hostPublicKey, and the record must return that exact text.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        ConnectProfile profile = ConnectProfile.parse(new JSONObject()
                .put("version", 1)
                .put("relayUrl", "https://relay.example.com")
                .put("hostId", "123e4567-e89b-42d3-a456-426614174000")
                .put("hostPublicKey", key));
        new SecureSession(context).saveRelay(profile, "device-2", TOKEN);
        JSONObject record = new SecureSession(context).load();
        assertEquals("relay", record.getString("transport"));
        assertEquals("https://relay.example.com", record.getString("baseUrl"));
        assertEquals("123e4567-e89b-42d3-a456-426614174000", record.getString("hostId"));
        assertEquals(key, record.getString("hostPublicKey"));
        assertEquals("device-2", record.getString("deviceId"));
        assertEquals(TOKEN, record.getString("token"));
    }

    @Test
    public void loadIsNullWhenEmptyOrClearedAndThrowsOnCorruptRecord() throws Exception {
        SecureSession session = new SecureSession(context);
        // A fresh store loads as null, and after clear a second instance also finds nothing.
        assertNull(session.load());
        session.save("https://10.0.0.2:47441", "ab".repeat(32), "device-1", TOKEN);
        session.clear();
        assertNull(new SecureSession(context).load());

        session.save("https://10.0.0.2:47441", "ab".repeat(32), "device-1", TOKEN);
        // Overwrites every stored value, so the test does not depend on the record's key name.
        SharedPreferences file = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = file.edit();
        // Every stored value is replaced with a truncated JSON object, so load is sure to meet
        // text it cannot parse, whatever key the record uses.
        for (String stored : file.getAll().keySet()) editor.putString(stored, "{\"baseUrl\":");
        editor.commit();
        try {
            session.load();
            fail("A corrupt record must not load");
        } catch (Exception expected) {
            // The connection treats any exception as an empty store.
        }
    }
}
