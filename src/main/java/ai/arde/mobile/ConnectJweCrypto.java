/*
 * Implements compact JWE with an RSA-OAEP-256 wrapped key and AES-256-GCM content, in five
 * dot-separated base64url parts. sealRequest makes a fresh 32-byte content key, wraps it to the
 * host's RSA key and seals the payload. It returns the key as well, and openResponse needs that
 * same key for the reply, which must leave the key part empty. The encoded protected header is the
 * GCM additional data on both sides, so any change to it fails the tag check.
 */
package ai.arde.mobile;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/** RSA-OAEP-256/A256GCM JWE helpers. */
final class ConnectJweCrypto {
    /**
     * Envelope length caps in characters: 2 MiB for outgoing requests, 16 MiB for incoming
     * responses.
     */
    static final int MAX_REQUEST = 2 * 1024 * 1024;
    static final int MAX_RESPONSE = 16 * 1024 * 1024;
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Unpadded output matches decode, which rejects '=' characters.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    /**
     * Pins SHA-256 for both the OAEP digest and MGF1 so neither depends on provider defaults.
     */
    private static final OAEPParameterSpec OAEP_SHA256 = new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private ConnectJweCrypto() {}

    static final class Sealed {
        final String envelope;
        final byte[] key;
        Sealed(String envelope, byte[] key) {
            this.envelope = envelope;
            this.key = key;
        }
        /**
         * Zeroes the content key in place once the caller no longer needs it to open the response.
         */
        void clear() { Arrays.fill(key, (byte) 0); }
    }

    static final class Opened {
        final String header;
        final String payload;
        Opened(String header, String payload) {
            this.header = header;
            this.payload = payload;
        }
    }

    static Sealed sealRequest(PublicKey publicKey, String header, String payload) throws Exception {
        if (!(publicKey instanceof RSAPublicKey)) {
            throw new IllegalArgumentException("Unsupported host key");
        }
        int modulusBits = ((RSAPublicKey) publicKey).getModulus().bitLength();
        // Accepts RSA moduli from 2048 to 8192 bits.
        if (modulusBits < 2048 || modulusBits > 8192) {
            throw new IllegalArgumentException("Unsupported host key");
        }
        byte[] key = new byte[32];
        RNG.nextBytes(key);
        try {
            Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
            wrap.init(Cipher.ENCRYPT_MODE, publicKey, OAEP_SHA256);
            byte[] wrapped = wrap.doFinal(key);
            return new Sealed(seal(header, wrapped, key, payload, MAX_REQUEST), key);
        } catch (Exception error) {
            Arrays.fill(key, (byte) 0);
            throw error;
        }
    }

    static Opened openResponse(String jwe, byte[] key) throws Exception {
        if (key == null || key.length != 32 || jwe == null || jwe.length() > MAX_RESPONSE) {
            throw new IllegalArgumentException("Invalid encrypted response");
        }
        // Limit -1 keeps empty trailing parts so the count of five is exact; part 1, the wrapped
        // key, must be empty because replies use the shared key directly.
        String[] parts = jwe.split("\\.", -1);
        if (parts.length != 5 || !parts[1].isEmpty()) {
            throw new IllegalArgumentException("Invalid encrypted response");
        }
        // Each part is capped before decoding; only the ciphertext may be empty, for an empty
        // plaintext.
        byte[] protectedHeader = decode(parts[0], 2048, false);
        byte[] iv = decode(parts[2], 12, false);
        byte[] ciphertext = decode(parts[3], MAX_RESPONSE, true);
        byte[] tag = decode(parts[4], 16, false);
        if (iv.length != 12 || tag.length != 16) {
            throw new IllegalArgumentException("Invalid encrypted response");
        }
        Cipher content = Cipher.getInstance("AES/GCM/NoPadding");
        content.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The AAD is the header part exactly as received, not re-encoded, matching what seal
        // authenticates.
        content.updateAAD(parts[0].getBytes(StandardCharsets.US_ASCII));
        // The JCE GCM cipher expects the tag appended to the ciphertext, so the separate tag part
        // is joined back on.
        byte[] joined = Arrays.copyOf(ciphertext, ciphertext.length + tag.length);
        System.arraycopy(tag, 0, joined, ciphertext.length, tag.length);
        // doFinal throws when the tag fails to verify, so altered data never yields plaintext.
        byte[] plaintext = content.doFinal(joined);
        try {
            // Both texts are decoded strictly, and the plaintext buffer is zeroed whether decoding
            // succeeds or throws.
            return new Opened(utf8(protectedHeader), utf8(plaintext));
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    /**
     * Uses a fresh random 12-byte IV on every call and splits the last 16 bytes of the GCM output
     * off as the separate tag part.
     */
    static String seal(String header, byte[] wrappedKey, byte[] key, String payload, int maxEnvelope)
            throws Exception {
        if (key == null || key.length != 32 || header == null || payload == null) {
            throw new IllegalArgumentException("Invalid JWE input");
        }
        String encodedHeader = ENCODER.encodeToString(header.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        Cipher content = Cipher.getInstance("AES/GCM/NoPadding");
        content.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        content.updateAAD(encodedHeader.getBytes(StandardCharsets.US_ASCII));
        byte[] plain = payload.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] encrypted = content.doFinal(plain);
            String jwe = encodedHeader + "."
                    + ENCODER.encodeToString(wrappedKey) + "."
                    + ENCODER.encodeToString(iv) + "."
                    + ENCODER.encodeToString(Arrays.copyOf(encrypted, encrypted.length - 16)) + "."
                    + ENCODER.encodeToString(Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length));
            // The size limit applies to the finished envelope, after encryption and encoding.
            if (jwe.length() > maxEnvelope) throw new IllegalArgumentException("Envelope too large");
            return jwe;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    static byte[] decode(String value, int maxBytes, boolean allowEmpty) {
        // The character cap is the encoded length of maxBytes plus slack, e.g. maxBytes 12 allows
        // (48+2)/3+4 = 20; a length of 1 mod 4 cannot encode whole bytes.
        if (value == null || value.length() > (maxBytes * 4L + 2) / 3 + 4
                || (!allowEmpty && value.isEmpty()) || value.length() % 4 == 1) {
            throw new IllegalArgumentException("Invalid JWE encoding");
        }
        // After the loop, lastDigit holds the final digit's value for the tail-bit check.
        int lastDigit = 0;
        for (int i = 0; i < value.length(); i++) {
            lastDigit = base64UrlDigit(value.charAt(i));
            if (lastDigit < 0) {
                throw new IllegalArgumentException("Invalid JWE encoding");
            }
        }
        // Remainder 2 encodes one byte and leaves 4 unused bits, and remainder 3 encodes two bytes
        // and leaves 2; those bits must be zero.
        int remainder = value.length() % 4;
        if ((remainder == 2 && (lastDigit & 15) != 0)
                || (remainder == 3 && (lastDigit & 3) != 0)) {
            throw new IllegalArgumentException("Invalid JWE encoding");
        }
        byte[] decoded = DECODER.decode(value);
        // The exact decoded length is checked against maxBytes, since the character cap includes
        // slack.
        if (decoded.length > maxBytes) {
            throw new IllegalArgumentException("Invalid JWE encoding");
        }
        return decoded;
    }

    private static int base64UrlDigit(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return 26 + value - 'a';
        if (value >= '0' && value <= '9') return 52 + value - '0';
        if (value == '-') return 62;
        if (value == '_') return 63;
        return -1;
    }

    /**
     * A REPORT decoder throws CharacterCodingException on malformed bytes instead of replacing
     * them.
     */
    static String utf8(byte[] value) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value))
                .toString();
    }
}
