/*
 * Builds the protected header for encrypted requests to a host and validates decrypted replies.
 * request stamps the host id, a canonical UUID request id and a 60 s lifetime from the profile
 * clock, then leaves sealing to ConnectJweCrypto. response opens the reply with the request's
 * content key and requires the header to echo exactly the expected fields. It then checks the
 * payload shape and decodes the body with strict standard Base64 and a size cap chosen by content
 * type.
 */
package ai.arde.mobile;

import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

final class ConnectJwe {
    private ConnectJwe() {}

    static ConnectJweCrypto.Sealed request(ConnectProfile profile, String requestId,
            JSONObject payload) throws Exception {
        validId(requestId);
        // Times come from the profile clock, so after a clock-skew correction iat and exp follow
        // server time.
        long now = profile.clock.now();
        JSONObject header = new JSONObject()
                .put("alg", "RSA-OAEP-256")
                .put("enc", "A256GCM")
                .put("typ", "ARDE-REQ")
                .put("kid", profile.hostId)
                .put("rid", requestId)
                .put("iat", now)
                .put("exp", now + 60_000);
        return ConnectJweCrypto.sealRequest(profile.hostPublicKey, header.toString(), payload.toString());
    }

    /**
     * A decoded reply: status code, one of two content types, raw body bytes and the coding object
     * when present.
     */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final JSONObject coding;
        Response(int status, String contentType, byte[] body, JSONObject coding) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.coding = coding;
        }
    }

    /**
     * Form for replies without the coding protocol, whose payload must then have exactly three
     * keys.
     */
    static Response response(String jwe, byte[] key, String hostId, String requestId) throws Exception {
        return response(jwe, key, hostId, requestId, false);
    }

    static Response response(String jwe, byte[] key, String hostId, String requestId,
            boolean codingProtocol) throws Exception {
        validId(hostId);
        validId(requestId);
        ConnectJweCrypto.Opened opened = ConnectJweCrypto.openResponse(jwe, key);
        JSONObject header = new JSONObject(opened.header);
        // Exactly five header members are allowed, so an extra field is rejected just like a wrong
        // value.
        if (header.length() != 5 || !"dir".equals(header.optString("alg"))
                || !"A256GCM".equals(header.optString("enc"))
                || !"ARDE-RES".equals(header.optString("typ"))
                || !hostId.equals(header.optString("kid"))
                || !requestId.equals(header.optString("rid"))) {
            throw new IllegalArgumentException("Invalid response header");
        }
        JSONObject payload = new JSONObject(opened.payload);
        // With codingProtocol, a coding object allows a fourth key; a coding key whose value is
        // not an object leaves coding null and fails the three-key count.
        JSONObject coding = codingProtocol ? payload.optJSONObject("coding") : null;
        if (payload.length() != (coding == null ? 3 : 4) || !payload.has("status")
                || !payload.has("contentType") || !payload.has("bodyBase64")
                || payload.getInt("status") < 100 || payload.getInt("status") > 599
                || !(payload.get("status") instanceof Integer)
                || !Arrays.asList("application/json", "application/octet-stream")
                    .contains(payload.getString("contentType"))) {
            throw new IllegalArgumentException("Invalid response payload");
        }
        // Octet-stream bodies may reach 8 MiB; JSON bodies are capped at 3 000 000 bytes.
        int maximum = "application/octet-stream".equals(payload.getString("contentType"))
                ? 8 * 1024 * 1024 : 3_000_000;
        byte[] body = decodeBody(payload.getString("bodyBase64"), maximum);
        return new Response(payload.getInt("status"), payload.getString("contentType"), body, coding);
    }

    /**
     * Accepts only full 4-character groups in the standard alphabet with zeroed unused tail bits,
     * so every body has exactly one encoding, and checks the size both from the length and after
     * decoding.
     */
    static byte[] decodeBody(String value, int maximum) {
        if (value == null || value.length() > 12_000_000 || value.length() % 4 != 0) {
            throw new IllegalArgumentException("Invalid response body");
        }
        // Padding is counted only at the end; an '=' anywhere earlier fails the alphabet loop
        // because standardDigit returns -1 for it.
        int padding = value.endsWith("==") ? 2 : value.endsWith("=") ? 1 : 0;
        int dataLength = value.length() - padding;
        // Bounds the size from the length alone before decoding; e.g. 16 characters with one '='
        // give 16/4*3-1 = 11 bytes.
        if (value.length() / 4L * 3L - padding > maximum) {
            throw new IllegalArgumentException("Invalid response body");
        }
        for (int index = 0; index < dataLength; index++) {
            if (standardDigit(value.charAt(index)) < 0) {
                throw new IllegalArgumentException("Invalid response body");
            }
        }
        // With one '=' the last data character carries 2 unused low bits, and with two it carries
        // 4; both must be zero.
        if ((padding == 1 && (standardDigit(value.charAt(dataLength - 1)) & 3) != 0)
                || (padding == 2 && (standardDigit(value.charAt(dataLength - 1)) & 15) != 0)) {
            throw new IllegalArgumentException("Invalid response body");
        }
        byte[] decoded = Base64.getDecoder().decode(value);
        if (decoded.length > maximum) {
            throw new IllegalArgumentException("Invalid response body");
        }
        return decoded;
    }

    private static int standardDigit(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return value - 'a' + 26;
        if (value >= '0' && value <= '9') return value - '0' + 52;
        if (value == '+') return 62;
        if (value == '/') return 63;
        return -1;
    }

    /**
     * Accepts only a string identical to the UUID's own lowercase canonical form; null input and
     * parse failures end in the same exception.
     */
    static void validId(String value) {
        try {
            if (!UUID.fromString(value).toString().equals(value)) throw new Exception();
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid request identity");
        }
    }
}
