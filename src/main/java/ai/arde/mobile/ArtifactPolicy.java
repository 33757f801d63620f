/*
 * Applies limits to received artifacts: it truncates previews, turns arbitrary names into file
 * names, and optionally checks a SHA-256 digest.
 */
package ai.arde.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.BreakIterator;
import java.util.Locale;

final class ArtifactPolicy {
    static final int PREVIEW_CHARS = 20_000;
    static final int MAX_BYTES = 8 * 1024 * 1024;

    static String previewText(String text) {
        if (text == null) return "";
        // Text longer than 20000 chars keeps the first 20000 and gets a notice line appended; null
        // becomes empty.
        return text.length() <= PREVIEW_CHARS ? text
                : text.substring(0, PREVIEW_CHARS)
                + "\n… 미리보기는 여기까지입니다. 전체 내용은 저장하세요.";
    }

    static String safeName(String value) {
        // Replaces slashes, reserved filename characters and control characters with underscores,
        // then strips leading dots, for example "../a" becomes "_a".
        String clean = value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim()
                .replaceFirst("^\\.+", "").trim();
        if (clean.length() > 80) {
            int dot = clean.lastIndexOf('.');
            // An extension is kept only if its dot is neither first nor last and it is at most 16
            // chars including the dot.
            String ext = dot > 0 && dot < clean.length() - 1 && clean.length() - dot <= 16
                    ? clean.substring(dot) : "";
            // Cut on a character boundary so the name plus extension stays within 80 chars.
            BreakIterator characters = BreakIterator.getCharacterInstance(Locale.ROOT);
            characters.setText(clean);
            // preceding returns the last boundary strictly before 81 minus the extension length.
            // For a 100-char name ending ".pdf", that is at most 76, giving 76 + 4 = 80 chars. A
            // DONE result of -1 is clamped to 0.
            int end = characters.preceding(81 - ext.length());
            clean = clean.substring(0, Math.max(0, end)) + ext;
        }
        // Names that end up empty, such as "...", fall back to a fixed default.
        return clean.isEmpty() || ".".equals(clean) || "..".equals(clean)
                ? "ARDE-artifact.bin" : clean;
    }

    static void verifyDigest(byte[] bytes, String expected) throws Exception {
        // A null or empty expected digest skips the check.
        if (expected == null || expected.isEmpty()) return;
        String digest = expected.toLowerCase(Locale.ROOT);
        // Malformed digests throw IllegalArgumentException, while a real mismatch throws
        // IllegalStateException, so callers can tell the two apart.
        if (!digest.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid artifact digest");
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : actual) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                digest.getBytes(StandardCharsets.US_ASCII)))
            throw new IllegalStateException("Artifact digest mismatch");
    }
}
