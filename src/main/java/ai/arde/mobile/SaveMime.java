/*
 * Chooses the MIME type handed to the system save picker (ACTION_CREATE_DOCUMENT) for an
 * attachment. The file name's extension wins when MimeTypeMap knows it, so the provider keeps
 * that extension; otherwise a syntactically valid declared type/subtype is used, lower-cased and
 * without parameters; otherwise application/octet-stream. The result is never null or empty.
 */
package ai.arde.mobile;

import android.webkit.MimeTypeMap;

import java.util.Locale;
import java.util.regex.Pattern;

/** MIME type selection for saving attachments. */
final class SaveMime {
    private SaveMime() {}

    private static final String FALLBACK = "application/octet-stream";
    /** RFC 6838 restricted names, so a wildcard type is rejected too. */
    private static final Pattern VALID = Pattern.compile(
        "[a-z0-9][a-z0-9!#$&^_.+-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}");

    static String forName(String name, String declaredMime) {
        String extension = extension(name);
        if (!extension.isEmpty()) {
            String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mapped != null && !mapped.isEmpty()) return mapped;
        }
        if (declaredMime == null) return FALLBACK;
        // Parameters such as "; charset=utf-8" are dropped before the check.
        int semicolon = declaredMime.indexOf(';');
        String declared = (semicolon < 0 ? declaredMime : declaredMime.substring(0, semicolon))
                .trim().toLowerCase(Locale.ROOT);
        return VALID.matcher(declared).matches() ? declared : FALLBACK;
    }

    /** Lower-case text after the last dot of the last path segment; "" for ".profile" or "a.". */
    private static String extension(String name) {
        if (name == null) return "";
        String file = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
