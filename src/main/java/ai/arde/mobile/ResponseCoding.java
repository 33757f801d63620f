/*
 * Holds the client side of a response-coding exchange: `offer` advertises the SHA-256 names of
 * bodies kept in `held`, and the caller sends that with a request. `decode` then rebuilds the
 * reply from the coding object and calls `remember` so the result can be a later base. The held
 * map and its byte total are shared state guarded by the instance lock. `unsupported` turns offers
 * off permanently and `forget` only drops the cache.
 */
package ai.arde.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 응답 본문을 gzip 전체 본문 또는 이전 응답을 기준으로 한 델타에서 복원하고
 * SHA-256으로 검증한다. 검증된 응답은 다음 델타의 기준 후보로 보관한다.
 */
final class ResponseCoding {
    /**
     * Upper bound on a declared body size; decode rejects larger sizes before any inflation.
     */
    static final int MAX_BODY = 3_000_000;
    /**
     * The cache is trimmed to at most 8 entries and 5,000,000 bytes, oldest first.
     */
    private static final int MAX_HELD_BYTES = 5_000_000, MAX_OFFER = 8;
    private final LinkedHashMap<String, byte[]> held = new LinkedHashMap<>();
    private long heldBytes;
    private boolean supported = true;

    /**
     * Returns null once `unsupported` has been called; otherwise it lists held hashes oldest
     * first, which is the map's insertion order.
     */
    synchronized JSONObject offer() throws Exception {
        if (!supported) return null;
        JSONArray have = new JSONArray();
        for (String sha : held.keySet()) have.put(sha);
        return new JSONObject().put("version", 1).put("have", have);
    }

    synchronized void unsupported() { supported = false; held.clear(); heldBytes = 0; }
    synchronized void forget() { held.clear(); heldBytes = 0; }

    /**
     * The coding object must have exactly four keys, with version 1. A null base means a full gzip
     * body; otherwise the body is a gzip-compressed delta against a held body. Only the cache
     * lookup is locked, so inflation and patching run without holding the lock.
     */
    byte[] decode(JSONObject coding, byte[] body) throws Exception {
        if (coding.length() != 4 || coding.getInt("version") != 1) throw new IOException("Invalid response coding");
        String sha = coding.getString("sha256");
        String base = coding.isNull("base") ? null : coding.getString("base");
        int size = coding.getInt("size");
        // The hash must be 64 lowercase hex characters, the same form `digest` produces, so the
        // later string comparison can succeed.
        if (size < 0 || size > MAX_BODY || !sha.matches("[0-9a-f]{64}")) throw new IOException("Invalid response coding");
        byte[] out;
        if (base == null) out = inflate(body, size);
        else {
            byte[] previous; synchronized (this) { previous = held.get(base); }
            if (previous == null) throw new IOException("Unknown response base");
            // The delta script is allowed to inflate up to 1.5× size plus 4096 bytes, for example
            // 5596 for a 1000-byte body, which leaves room for 8-byte op headers and literal
            // bytes.
            out = apply(previous, inflate(body, size / 2 + size + 4096), size);
        }
        // Length and hash are both checked before `remember`, so only verified bodies ever become
        // delta bases.
        if (out.length != size || !sha.equals(digest(out))) throw new IOException("Response digest mismatch");
        remember(sha, out);
        return out;
    }

    /**
     * Re-remembering a hash moves it to the newest position. Eviction always leaves at least one
     * entry, so the body just stored survives even if it alone exceeds the byte cap.
     */
    private synchronized void remember(String sha, byte[] bytes) {
        byte[] previous = held.remove(sha);
        if (previous != null) heldBytes -= previous.length;
        held.put(sha, bytes); heldBytes += bytes.length;
        while (held.size() > 1 && (held.size() > MAX_OFFER || heldBytes > MAX_HELD_BYTES)) {
            // 가장 오래된 항목부터 제거한다.
            Map.Entry<String, byte[]> eldest = new ArrayList<>(held.entrySet()).get(0);
            held.remove(eldest.getKey());
            heldBytes -= eldest.getValue().length;
        }
    }

    /**
     * Reads in 16 KB chunks and fails as soon as the total would pass `max`; shorter output is
     * returned as is and caught by the caller's size check.
     */
    static byte[] inflate(byte[] compressed, int max) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
             ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, compressed.length * 4 + 64))) {
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = in.read(buffer)) >= 0) {
                if (out.size() + read > max) throw new IOException("Response too large");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * The script is a sequence of big-endian int pairs (source, length). A source of -1 copies
     * `length` literal bytes that follow in the script; any other source copies from `base` at
     * that offset. For example, size 10 with ops (0,6) and (-1,4,"abcd") copies six base bytes,
     * then four literal ones.
     */
    static byte[] apply(byte[] base, byte[] script, int size) throws IOException {
        byte[] out = new byte[size]; int writeAt = 0; ByteBuffer in = ByteBuffer.wrap(script);
        while (in.hasRemaining()) {
            if (in.remaining() < 8) throw new IOException("Invalid delta");
            int source = in.getInt(), length = in.getInt();
            // Bounds are checked by subtraction, not `writeAt + length`, so large lengths cannot
            // overflow past the checks.
            if (length < 0 || length > size - writeAt) throw new IOException("Invalid delta");
            if (source == -1) {
                if (length > in.remaining()) throw new IOException("Invalid delta");
                in.get(out, writeAt, length);
            } else if (source < 0 || length > base.length - source) throw new IOException("Invalid delta");
            else System.arraycopy(base, source, out, writeAt, length);
            writeAt += length;
        }
        // The script must fill the output exactly; gaps fail here.
        if (writeAt != size) throw new IOException("Invalid delta");
        return out;
    }

    /**
     * Builds lowercase hex two digits per byte, high nibble first, giving 64 characters.
     */
    static String digest(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
