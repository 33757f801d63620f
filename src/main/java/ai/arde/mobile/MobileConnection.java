/*
 * Owns the device's single connection to the PC host: the stored credentials, the active
 * CoreClient, and the pairing and approval steps that replace them. State changes are
 * synchronized, while long network calls run outside the lock. Those calls take a ticket from the
 * SessionGate first and recheck it afterwards. A pairing runs beginPairing, requestPair and
 * install with one ticket, or restorePrevious if it fails. Credentials reach SecureSession before
 * the in-memory client changes.
 */
package ai.arde.mobile;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/** One transport authority: state is read and replaced atomically under its mutex. */
final class MobileConnection {
    static final class Info {
        final String baseUrl;
        final String deviceId;
        Info(String baseUrl, String deviceId) {
            this.baseUrl = baseUrl;
            this.deviceId = deviceId;
        }
    }

    private final SessionGate gate = new SessionGate();
    private final SecureSession secure;
    /**
     * Null when the connection profile failed to load. profileProblem then holds the user-facing
     * message, and relay operations are refused.
     */
    private final ConnectProfile profile;
    private final String profileProblem;
    /**
     * Set only while requestPair talks to the host, so closeClients can close it mid-request.
     */
    private volatile CoreClient pairingClient;
    /**
     * The stored credential record, read from SecureSession or written by install. restore and
     * messageScope read transport, baseUrl, fingerprint, hostId, hostPublicKey and token from it.
     */
    private JSONObject metadata;
    private volatile CoreClient client;

    MobileConnection(Context context) {
        secure = new SecureSession(context);
        ConnectProfile loaded;
        String problem;
        try {
            loaded = ConnectProfile.load(context);
            problem = null;
        } catch (Exception error) {
            loaded = null;
            problem = "연결 서비스 설정을 검증할 수 없습니다.";
        }
        profile = loaded;
        profileProblem = problem;
        // A corrupt or incomplete stored record leaves the connection empty instead of failing
        // construction.
        try {
            restore();
        } catch (Exception error) {
            metadata = null;
            client = null;
        }
    }

    ConnectProfile profile() { return profile; }
    String profileProblem() { return profileProblem; }
    synchronized CoreClient client() { return client; }
    synchronized Info info() {
        return metadata == null ? null : new Info(
                metadata.optString("baseUrl", ""), metadata.optString("deviceId", ""));
    }

    synchronized String messageScope() {
        // Returns "" unless a client is active. A relay record must name the current profile's
        // relay URL, host id and Base64 host key, so credentials saved for another host produce no
        // scope; any exception also yields "".
        if (client == null || metadata == null) return "";
        try {
            if (!"relay".equals(metadata.optString("transport"))) {
                return MessageScope.direct(ProtocolRules.endpoint(metadata.optString("baseUrl")),
                        ProtocolRules.fingerprint(metadata.optString("fingerprint")));
            }
            if (profile == null || !profile.relayUrl.equals(metadata.optString("baseUrl")) ||
                    !profile.hostId.equals(metadata.optString("hostId"))) return "";
            String encodedHostKey = Base64.getEncoder()
                    .encodeToString(profile.hostPublicKey.getEncoded());
            if (!encodedHostKey.equals(metadata.optString("hostPublicKey"))) return "";
            return MessageScope.relay(profile.relayUrl, profile.hostId, encodedHostKey);
        } catch (Exception error) {
            return "";
        }
    }

    synchronized String messageScopeDescription() {
        // A non-empty scope implies that metadata is set and, for relay, that profile matches,
        // which the lines below rely on.
        if (messageScope().isEmpty()) return "";
        if ("relay".equals(metadata.optString("transport"))) {
            return "Relay\n" + profile.relayUrl + "\nPC hostId: " + profile.hostId +
                    "\n연결 식별: " + messageScope();
        }
        return "직접 연결\n" + metadata.optString("baseUrl") + "\n인증서 SHA-256: " +
                metadata.optString("fingerprint");
    }

    long ticket() { return gate.capture(); }
    boolean current(CoreClient observed, long ticket) {
        // Both the ticket and the client identity must still hold. A request made with a client
        // that install or restore has since replaced is therefore stale, even under the same
        // ticket.
        return gate.current(ticket) && observed == client;
    }
    boolean currentPairing(long ticket) { return gate.current(ticket); }

    /** Invalidates the current session and drops every client before pairing. */
    synchronized long beginPairing() {
        // The stored record and metadata are left alone, so restorePrevious can rebuild the old
        // client if pairing fails.
        gate.advance();
        closeClients();
        client = null;
        return gate.capture();
    }

    /** Pairs through a token-less client and returns the issued credentials. */
    PairReceipt requestPair(Pairing pairing, long ticket) throws Exception {
        // The ticket is checked again under the lock before the short-lived client is published. A
        // concurrent beginPairing or disconnect then either closes it through closeClients or
        // makes this call close it itself.
        if (!gate.current(ticket)) throw new IllegalStateException("Pairing session changed");
        CoreClient shortLived = new CoreClient(pairing.baseUrl, pairing.fingerprint, null);
        synchronized (MobileConnection.this) {
            if (!gate.current(ticket)) {
                shortLived.close();
                throw new IllegalStateException("Pairing session changed");
            }
            pairingClient = shortLived;
        }
        try {
            // Control characters become spaces, and the name is cut to 80 characters.
            String deviceName = ("ARDE Android · " + Build.MANUFACTURER + " " + Build.MODEL)
                    .replaceAll("[\\p{Cntrl}]", " ").trim();
            if (deviceName.length() > 80) deviceName = deviceName.substring(0, 80).trim();
            JSONObject response = shortLived.request("POST", "/pair", new JSONObject()
                    .put("code", pairing.code)
                    .put("deviceName", deviceName), null).body;
            String baseUrl = response.getString("baseUrl");
            String deviceId = response.getString("deviceId");
            String token = response.getString("token");
            // The host must echo the requested baseUrl and issue a device id and a token of at
            // least 32 characters; getString throws when a field is missing.
            if (!pairing.baseUrl.equals(baseUrl) || deviceId.isEmpty() || token.length() < 32)
                throw new IllegalStateException("Invalid pairing response");
            return new PairReceipt(pairing.baseUrl, pairing.fingerprint, deviceId, token);
        } finally {
            // Clears the field only if no newer pairing replaced it, then always closes this
            // request's client.
            synchronized (MobileConnection.this) {
                if (pairingClient == shortLived) pairingClient = null;
            }
            shortLived.close();
        }
    }

    /** Persists first and only then exposes the new authority. */
    synchronized void install(PairReceipt pairing, long ticket) throws Exception {
        // A stale ticket returns silently. Credentials are saved before metadata and client
        // change, so a failed save leaves the previous connection in place.
        if (!gate.current(ticket)) return;
        CoreClient next = new CoreClient(
                pairing.baseUrl, pairing.fingerprint, pairing.token);
        JSONObject configured = new JSONObject()
                .put("baseUrl", pairing.baseUrl)
                .put("fingerprint", pairing.fingerprint)
                .put("deviceId", pairing.deviceId)
                .put("token", pairing.token);
        secure.save(pairing.baseUrl, pairing.fingerprint,
                pairing.deviceId, pairing.token);
        metadata = configured;
        client = next;
    }

    synchronized void installRelay(String deviceId, String token, long ticket) throws Exception {
        if (!gate.current(ticket)) return;
        if (profile == null || deviceId == null || deviceId.isEmpty() || token == null || token.length() < 32) {
            throw new IllegalArgumentException("Invalid approval response");
        }
        CoreClient approved = new CoreClient(profile, token);
        secure.saveRelay(profile, deviceId, token);
        // Metadata is reloaded from storage, so it holds the same record that restore reads on the
        // next start.
        metadata = secure.load();
        client = approved;
    }

    CoreClient.Response connect(String path, String nonce, String deviceName, long ticket)
            throws Exception {
        // The ticket is checked before and after the relay round trip, so a reply that arrives
        // after a disconnect or a new pairing ends in an exception.
        if (!gate.current(ticket) || profile == null) throw new IllegalStateException("Connection changed");
        JSONObject body = new JSONObject().put("nonce", nonce);
        if (deviceName != null) body.put("deviceName", deviceName);
        RelayClient.Result result = new RelayClient(profile)
                .send("POST", path, null, body, null);
        if (!gate.current(ticket)) throw new IllegalStateException("Connection changed");
        // The content type must equal "application/json" exactly. The body is parsed before the
        // status check, so a non-JSON error body throws a parse error instead of HttpFailure.
        if (!"application/json".equals(result.contentType))
            throw new IllegalArgumentException("Invalid approval response");
        JSONObject response = new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
        if (result.status < 200 || result.status >= 300) {
            JSONObject error = response.optJSONObject("error");
            throw new CoreClient.HttpFailure(result.status,
                    error != null ? error.optString("code", "http_error") : "http_error");
        }
        return new CoreClient.Response(result.status, response);
    }

    synchronized void restorePrevious(long ticket) throws Exception {
        if (!gate.current(ticket)) return;
        restore();
    }

    private void restore() throws Exception {
        // A relay record that no longer matches the loaded profile keeps its metadata but leaves
        // no client, so messageScope returns "".
        metadata = secure.load();
        if (metadata == null) return;
        if ("relay".equals(metadata.optString("transport"))) {
            if (profile == null || !profile.relayUrl.equals(metadata.getString("baseUrl")) ||
                    !profile.hostId.equals(metadata.getString("hostId")) ||
                    !Base64.getEncoder().encodeToString(profile.hostPublicKey.getEncoded())
                            .equals(metadata.getString("hostPublicKey"))) {
                client = null;
                return;
            }
            client = new CoreClient(profile, metadata.getString("token"));
        } else {
            client = new CoreClient(metadata.getString("baseUrl"),
                    metadata.getString("fingerprint"), metadata.getString("token"));
        }
    }

    /** Invalidate before destructive work, then atomically clear every handle. */
    synchronized void disconnect() {
        gate.advance();
        closeClients();
        client = null;
        metadata = null;
        secure.clear();
    }

    /** Process teardown: retire the session generation and sever every client. */
    synchronized void destroy() {
        // Unlike disconnect, this keeps the stored credentials and metadata.
        gate.destroy();
        closeClients();
        client = null;
    }

    private void closeClients() {
        // The caller nulls client; pairingClient is cleared here.
        if (client != null) client.close();
        if (pairingClient != null) pairingClient.close();
        pairingClient = null;
    }

    /**
     * Only MobileConnection can build one and read its fields, so outside code can only hand it
     * from requestPair to install.
     */
    static final class PairReceipt {
        private final String baseUrl;
        private final String fingerprint;
        private final String deviceId;
        private final String token;
        private PairReceipt(String baseUrl, String fingerprint,
                String deviceId, String token) {
            this.baseUrl = baseUrl;
            this.fingerprint = fingerprint;
            this.deviceId = deviceId;
            this.token = token;
        }
    }
}
