/*
 * Sends authenticated API calls through a relay: each call's method, path, token, idempotency key
 * and body are sealed by ConnectJwe into an envelope and posted over HTTPS to the relay URL for
 * the profile's host. The reply envelope is opened with the same sealed key and checked against a
 * per-attempt request id. The package-level send may first offer a response coding on GET calls,
 * and falls back to a plain call when the relay rejects the coding or decoding fails. The private
 * send runs sendOnce at most twice, repeating only on narrow first-attempt failures. Open
 * connections live in a shared set so that close() on any thread can cut them off.
 */
package ai.arde.mobile;

import android.os.SystemClock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RelayClient {
    private final ConnectProfile profile;
    private final ResponseCoding coding;
    /**
     * Connections are added in sendOnce just after opening and removed in its finally block; a
     * concurrent key set lets close() iterate while request threads add and remove entries.
     */
    private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that close() on one thread is seen by request threads; nothing resets it, so a
     * closed client refuses every later call.
     */
    private volatile boolean closed;
    // Overall limit for one relay exchange, on top of the connect and read timeouts.
    private long requestDeadlineMs = 45_000L;

    RelayClient(ConnectProfile profile) {
        this(profile, null);
    }

    RelayClient(ConnectProfile profile, ResponseCoding coding) {
        this.profile = profile;
        this.coding = coding;
    }

    /**
     * The flag is set before disconnecting, so a request that registers its connection after this
     * loop still stops at the recheck in sendOnce.
     */
    void close() {
        closed = true;
        for (HttpURLConnection connection : active) connection.disconnect();
        active.clear();
    }

    /**
     * A coding is offered only for a GET with an account token and a configured coding; a POST,
     * for example, always goes straight to the plain call at the end.
     */
    Result send(String method, String path, String accountToken, JSONObject body,
                String idempotencyKey) throws Exception {
        JSONObject offer = coding == null || accountToken == null
                || !"GET".equals(method) ? null : coding.offer();
        if (offer != null) {
            try {
                Result result = send(method, path, accountToken, body, idempotencyKey, offer);
                // A 422 with error code invalid_request marks the coding unsupported and falls
                // through to a plain resend; any other status, error statuses included, is
                // returned as is.
                if (result.status == 422
                        && "invalid_request".equals(errorCode(result))) coding.unsupported();
                else return result;
            } catch (CodingFailure ignored) {
                // A response coding that fails to decode is forgotten and the
                // request is sent again without one.
                coding.forget();
            }
        }
        return send(method, path, accountToken, body, idempotencyKey, null);
    }

    /**
     * Returns an empty string when the body is not JSON or has no error object, so a malformed 422
     * never counts as invalid_request.
     */
    private static String errorCode(Result result) {
        try {
            return new JSONObject(new String(result.bytes, StandardCharsets.UTF_8))
                    .getJSONObject("error").optString("code");
        } catch (Exception ignored) {
            return "";
        }
    }

    private Result send(String method, String path, String accountToken, JSONObject body,
                        String idempotencyKey, JSONObject responseCoding) throws Exception {
        // Every continue below requires attempt 0, so the second attempt always returns or throws.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Measured per attempt: it drives the 3-second retry window and the round-trip time
            // passed to the clock.
            long started = SystemClock.elapsedRealtime();
            Result result;
            try {
                result = sendOnce(method, path, accountToken, body, idempotencyKey, responseCoding);
            } catch (BeforeBodyConnectionFailure e) {
                // Raised only when opening the output stream fails, before the payload is written,
                // so any method gets one retry; this catch must come before IOException because it
                // is a subclass.
                if (!closed && attempt == 0) continue;
                throw e;
            } catch (IOException e) {
                // A dropped GET is retried once, only if it failed within 3 seconds.
                if (closed || attempt != 0 || !"GET".equals(method)
                        || !dropped(e)
                        || SystemClock.elapsedRealtime() - started > 3_000L)
                    throw e;
                continue;
            }
            // serverTime must be an integral number: 1000.5 gives a double of 1000.5 against a
            // long of 1000, so no retry. When learnRejected returns true for the status, code,
            // server time and elapsed milliseconds, the call is sent once more.
            if (attempt == 0 && result.status == 422
                    && "application/json".equals(result.contentType)) {
                JSONObject response = new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
                JSONObject error = response.optJSONObject("error");
                Object v = response.opt("serverTime");
                if (v instanceof Number n && n.doubleValue() == n.longValue()
                        && profile.clock.learnRejected(result.status,
                        error == null ? "" : error.optString("code"), n.longValue(),
                        SystemClock.elapsedRealtime() - started)) continue;
            }
            // Only 202 replies on the two enrollment paths are reparsed and re-serialized; every
            // other reply is returned unchanged.
            if (result.status == 202
                    && ("/connect/start".equals(path) || "/connect/status".equals(path))) {
                JSONObject response = new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
                // expiresAt is converted to the local clock.
                if (response.has("expiresAt"))
                    response.put("expiresAt", profile.clock.localExpiry(response.getLong("expiresAt")));
                return new Result(result.status, result.contentType,
                        response.toString().getBytes(StandardCharsets.UTF_8));
            }
            return result;
        }
        throw new IllegalStateException("Clock synchronization failed");
    }

    /**
     * Timeouts are excluded: SocketTimeoutException is an InterruptedIOException, not a
     * SocketException, so a slow GET is never retried here.
     */
    private static boolean dropped(IOException error) {
        return error instanceof SocketException || error instanceof EOFException
                || error.getCause() instanceof EOFException;
    }

    private Result sendOnce(String method, String path, String accountToken, JSONObject body,
                            String idempotencyKey, JSONObject responseCoding) throws Exception {
        // NotSent marks checks that fail before anything is written; the closed flag is tested
        // again once the connection is registered.
        if (closed) throw new RequestFailure.NotSent("Connection closed");
        if (!"GET".equals(method) && !"POST".equals(method) && !"DELETE".equals(method)
                && !("PUT".equals(method)
                && "/v1/accounts/mac-studio/model-policy".equals(path)))
            throw new RequestFailure.NotSent("Unsupported method");
        // Enrollment paths must be POST with no token or idempotency key. Other paths must pass
        // ProtocolRules.apiPath, begin with /v1/ and avoid /v1/events and everything under it.
        // /v1/eventsx still passes, because it neither equals /v1/events nor starts with
        // /v1/events/.
        boolean enrollment = "/connect/start".equals(path) || "/connect/status".equals(path);
        if (enrollment) {
            if (!"POST".equals(method) || accountToken != null || idempotencyKey != null)
                throw new RequestFailure.NotSent("Invalid enrollment request");
        } else {
            try { ProtocolRules.apiPath(path); } catch (IllegalArgumentException invalid) {
                throw new RequestFailure.NotSent("Invalid relay path");
            }
            if (!path.startsWith("/v1/") || "/v1/events".equals(path)
                    || path.startsWith("/v1/events/"))
                throw new RequestFailure.NotSent("Unsupported relay path");
        }
        // A fresh id is made for each attempt and goes into both the sealed request and the outer
        // body; readEnvelope rejects a reply that carries any other id.
        String requestId = UUID.randomUUID().toString();

        JSONObject inner = new JSONObject()
                .put("method", method)
                .put("path", path)
                .put("token", accountToken == null ? JSONObject.NULL : accountToken)
                .put("idempotencyKey", idempotencyKey == null ? JSONObject.NULL : idempotencyKey)
                .put("body", body == null ? JSONObject.NULL : body);
        if (responseCoding != null) inner.put("accept", responseCoding);
        // The sealed key opens the reply later and is cleared in the finally block on every path.
        ConnectJweCrypto.Sealed sealed = ConnectJwe.request(profile, requestId, inner);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(profile.relayUrl + "/relay/" + profile.hostId);
            connection = (HttpURLConnection) url.openConnection();
            // openConnection does not connect, so a non-HTTPS URL is refused before any traffic;
            // the finally block still disconnects it.
            if (!(connection instanceof HttpsURLConnection)) throw new RequestFailure.NotSent("HTTPS required");
            // Registered before the recheck, so close() either disconnects this connection or this
            // check sees the flag.
            active.add(connection);
            if (closed) throw new RequestFailure.NotSent("Connection closed");
            // Redirects are not followed, so a 3xx shows up as a non-200 status and becomes a
            // Transport failure.
            connection.setInstanceFollowRedirects(false);
            // The 8 s connect limit and the 36 s per-read limit apply to each step; SocketDeadline
            // bounds the whole exchange by requestDeadlineMs.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(36_000);
            try (SocketDeadline deadline = new SocketDeadline(connection, requestDeadlineMs)) {
                try {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("Accept", "application/json");
                    byte[] payload = new JSONObject().put("requestId", requestId)
                            .put("envelope", sealed.envelope).toString().getBytes(StandardCharsets.UTF_8);
                    // 2 * 1024 * 1024 is 2,097,152 bytes; the check runs before output is enabled,
                    // so an oversized request never opens a stream.
                    if (payload.length > 2 * 1024 * 1024) throw new RequestFailure.NotSent("Request too large");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(payload.length);
                    OutputStream stream;
                    try {
                        // Only ConnectException and UnknownHostException are wrapped; other stream
                        // failures propagate as ordinary IOExceptions.
                        stream = connection.getOutputStream();
                    } catch (ConnectException | UnknownHostException failure) {
                        throw new BeforeBodyConnectionFailure(failure);
                    }
                    try (OutputStream out = stream) {
                        out.write(payload);
                    }

                    int status = connection.getResponseCode();
                    RequestFailure.requireEncryptedEnvelope(status);
                    // The status is read only after the body is written, and readEnvelope accepts
                    // only an outer object with exactly the keys requestId and envelope.
                    ConnectJwe.Response response = ConnectJwe.response(
                            readEnvelope(connection.getInputStream(), requestId),
                            sealed.key, profile.hostId, requestId,
                            responseCoding != null);
                    // Checked after the reply is read and opened, before any decoding.
                    deadline.check();
                    byte[] responseBytes = response.body;
                    // Decode errors become CodingFailure, the type the package-level send catches
                    // in order to forget the coding and resend plain.
                    if (response.coding != null) {
                        try {
                            responseBytes = coding.decode(
                                    response.coding, response.body);
                        } catch (Exception invalid) {
                            throw new CodingFailure(invalid);
                        }
                    }
                    return new Result(response.status, response.contentType, responseBytes);
                } catch (Exception error) {
                    // Every failure inside the exchange passes through deadline.failure, which
                    // supplies the exception that is thrown.
                    throw deadline.failure(error);
                }
            }
        } finally {
            // Runs on success and on failure alike: the key is cleared, and the connection is
            // unregistered and disconnected.
            sealed.clear();
            if (connection != null) {
                active.remove(connection);
                connection.disconnect();
            }
        }
    }

    private static final class CodingFailure extends IOException {
        CodingFailure(Exception cause) { super(cause); }
    }

    private static final class BeforeBodyConnectionFailure extends IOException {
        BeforeBodyConnectionFailure(IOException cause) { super(cause); }
    }

    /**
     * Reads at most 16 * 1024 * 1024 + 4096 = 16,781,312 bytes; an outer object with an extra key
     * or a different requestId is rejected.
     */
    private static String readEnvelope(InputStream source, String requestId) throws Exception {
        JSONObject outer = new JSONObject(new String(
                CoreClient.readBoundedBytes(source, 16 * 1024 * 1024 + 4096), StandardCharsets.UTF_8));
        if (outer.length() != 2 || !requestId.equals(outer.getString("requestId")))
            throw new IllegalArgumentException("Invalid relay response");
        return outer.getString("envelope");
    }

    static final class Result {
        final int status;
        final String contentType;
        final byte[] bytes;
        Result(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
