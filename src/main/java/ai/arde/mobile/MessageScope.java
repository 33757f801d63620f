/*
 * Derives a lowercase hex SHA-256 value that identifies one direct or relayed connection, and
 * compares two such values.
 */
package ai.arde.mobile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** SHA-256 identity of the connection a message belongs to. */
final class MessageScope {
    static String direct(String endpoint, String fingerprint) {
        // The leading label keeps direct scopes apart from relay scopes built from equal strings.
        return hash("direct", endpoint, fingerprint);
    }

    static String relay(String relayUrl, String hostId, String hostPublicKey) {
        return hash("relay", relayUrl, hostId, hostPublicKey);
    }

    /** Length-prefixed input keeps argument boundaries unambiguous. */
    private static String hash(String... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String value : values) {
                // A null or empty part, like a digest failure, makes the whole scope "".
                if (value == null || value.isEmpty()) return "";
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                // Each part is preceded by its byte length as a 4-byte big-endian int, e.g. 00 00
                // 00 06 for "direct".
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            StringBuilder result = new StringBuilder();
            for (byte item : digest.digest())
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception error) {
            return "";
        }
    }

    static boolean matches(String first, String second) {
        // Both values must be 64 lowercase hex digits, so the empty failure value never matches,
        // not even itself.
        return first != null && second != null &&
                first.matches("[0-9a-f]{64}") && second.matches("[0-9a-f]{64}") &&
                MessageDigest.isEqual(first.getBytes(StandardCharsets.US_ASCII),
                        second.getBytes(StandardCharsets.US_ASCII));
    }
}
