/*
 * Rebuilds a target file from a local base file and a streamed patch. The patch starts with an
 * 8-byte ARDEP001 magic and a 4-byte big-endian header length, then a JSON header, then the
 * literal bytes. The header is bound to the expected target size and SHA-256 and to the base
 * file's size and SHA-256. Its ops list either copies a range from the base or takes a number of
 * bytes from the stream. Output is written and hashed as it is built. At the end, the total
 * length, the number of stream bytes consumed, the absence of trailing bytes and the final hash
 * must all match before the file is synced.
 */
package ai.arde.mobile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Streaming ARDEP001 patch decoder; verifies the size and SHA-256 of the reconstructed output. */
final class ApkPatch {
    interface Progress { void received(long received, long total); }
    /**
     * Hashes the whole file in 64 KiB blocks and returns lowercase hex.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(64);
        // Masking with 255 prevents sign extension, so byte -1 becomes ff.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }
    static void apply(InputStream input, long responseSize, File base, File output,
                      long targetSize, String targetSha256, Progress progress) throws Exception {
        // The target is capped at 100 MiB. The response must hold at least the 12-byte magic and
        // length prefix, and it may not be larger than the file it builds.
        if (targetSize < 1L || targetSize > 100L*1024L*1024L || responseSize < 12L
                || responseSize > targetSize) throw new IOException("Invalid patch size");
        DataInputStream data = new DataInputStream(input);
        byte[] magic = new byte[8]; data.readFully(magic);
        if (!"ARDEP001".equals(new String(magic, StandardCharsets.US_ASCII)))
            throw new IOException("Invalid patch");
        int headerSize = data.readInt();
        // The header must be between 2 and 65536 bytes and must fit in the response after the
        // 12-byte prefix.
        if (headerSize < 2 || headerSize > 65536
                || 12L + headerSize > responseSize) throw new IOException("Invalid patch header");
        byte[] headerBytes = new byte[headerSize]; data.readFully(headerBytes);
        JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        // The whole base file is hashed here, before any output is written.
        if (header.getLong("targetSize") != targetSize
                || !targetSha256.equals(header.getString("targetSha256"))
                || header.getLong("baseSize") != base.length()
                || !hash(base).equals(header.getString("baseSha256")))
            throw new IOException("Patch base mismatch");
        JSONArray operations = header.getJSONArray("ops");
        if (operations.length() < 1 || operations.length() > 4096)
            throw new IOException("Invalid patch operations");
        MessageDigest outputDigest = MessageDigest.getInstance("SHA-256");
        // consumed counts response bytes read so far, starting after the prefix and the
        // header; written counts output bytes.
        long consumed = 12L + headerSize, written = 0L;
        try (RandomAccessFile baseFile = new RandomAccessFile(base, "r");
             FileOutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            for (int index = 0; index < operations.length(); index++) {
                JSONObject operation = operations.getJSONObject(index);
                // Each operation object must contain exactly one key, either copy or data.
                if (operation.length() != 1) throw new IOException("Invalid patch operation");
                long length;
                boolean copy = operation.has("copy");
                if (copy) {
                    JSONArray copyRange = operation.getJSONArray("copy");
                    if (copyRange.length() != 2) throw new IOException("Invalid copy");
                    long offset = copyRange.getLong(0); length = copyRange.getLong(1);
                    // The subtraction form avoids overflowing offset plus length. For example,
                    // with a 1000-byte base, copy [900, 200] fails because 900 > 800.
                    if (offset < 0L || length < 1L || length > base.length()
                            || offset > base.length() - length) throw new IOException("Invalid copy range");
                    baseFile.seek(offset);
                } else length = operation.getLong("data");
                // No operation may push the output past targetSize; with a 500-byte target and 400
                // written, a 150-byte operation is rejected.
                if (length < 1L || length > targetSize - written)
                    throw new IOException("Invalid output size");
                // A literal may not claim more bytes than remain in the response.
                if (!copy && length > responseSize - consumed)
                    throw new IOException("Invalid literal size");
                while (length > 0L) {
                    // chunk is at most 65536, so the int cast cannot overflow.
                    int chunk = (int) Math.min(buffer.length, length);
                    if (copy) baseFile.readFully(buffer, 0, chunk);
                    else {
                        data.readFully(buffer, 0, chunk);
                        consumed += chunk;
                        if (progress != null) progress.received(consumed, responseSize);
                    }
                    out.write(buffer, 0, chunk); outputDigest.update(buffer, 0, chunk);
                    length -= chunk; written += chunk;
                }
            }
            // data.read() must return end of stream, so a response with extra trailing bytes is
            // rejected even if the output hash matches.
            if (written != targetSize || consumed != responseSize || data.read() != -1
                    || !targetSha256.equals(hex(outputDigest.digest())))
                throw new IOException("Reconstructed APK mismatch");
            // Forces the output to storage before the stream is closed and success is reported.
            out.getFD().sync();
        }
        if (progress != null) progress.received(responseSize, responseSize);
    }
}
