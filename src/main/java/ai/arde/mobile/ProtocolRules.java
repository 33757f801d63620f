/*
 * Validates the strings used for pairing and HTTP requests: pasted pairing text, gateway endpoint,
 * certificate fingerprint, pairing code, pairing link and each API path. Each method either
 * returns its input, lowercased for fingerprint and trimmed for pairingInput, or throws. syncPath
 * and updateDownloadPath build a path and then pass it through apiPath, so built paths obey the
 * same allowlist as any other.
 */
package ai.arde.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ProtocolRules {
    static final String TOKEN_USAGE = "/v1/token-usage";
    static final String USAGE_DAYS = "/v1/token-usage/days";

    static String pairingInput(String text) {
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("PC ARDE의 관리 및 연결 → 휴대폰 연결에서 연결 문자열을 복사해 붙여넣으세요.");
        // The length limit applies to the untrimmed text.
        if (text.length() > 8_192) throw new IllegalArgumentException("연결 정보가 너무 깁니다. PC에서 연결 문자열을 다시 복사해 주세요.");
        return text.trim();
    }

    static String endpoint(String value) throws Exception {
        final URI uri = new URI(value);
        final String path = uri.getRawPath();
        // getPort returns -1 when no port is written, so the port must be explicit. A trailing
        // slash counts as a path and is rejected.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
            || uri.getUserInfo() != null || uri.getRawQuery() != null
            || uri.getRawFragment() != null || path != null && !path.isEmpty()
            || uri.getPort() != 47_441) {
            throw new IllegalArgumentException("HTTPS 게이트웨이 47441 포트만 허용합니다.");
        }
        return value;
    }

    static String fingerprint(String value) {
        final String lower = value.toLowerCase(Locale.ROOT);
        // Uppercase hex is accepted because the check runs after lowercasing.
        if (!lower.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("인증서 지문이 올바르지 않습니다.");
        return lower;
    }

    static String code(String value) {
        if (value.length() < 22 || value.length() > 512 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("페어링 코드가 올바르지 않습니다.");
        }
        return value;
    }

    /**
     * The exact token-usage paths pass first. Any other path under that prefix, such as one with a
     * query, is refused before the general rules.
     */
    static String apiPath(String value) {
        if (TOKEN_USAGE.equals(value) || USAGE_DAYS.equals(value)) return value;
        if (value.startsWith("/v1/token-usage")) throw new IllegalArgumentException("Invalid API path");
        final boolean update = "/updates/android".equals(value)
            || value.matches("/updates/android/apk\\?sha256=[0-9a-f]{64}");
        final boolean attachment = value.matches("/v1/threads/[0-9a-fA-F-]{36}/attachments/[0-9a-fA-F-]{36}/content" +
            "\\?offset=[0-9]+&length=[0-9]+");
        final boolean sync = value.matches("/v1/sync(?:\\?after=[0-9]+(?:&threadId=[0-9a-fA-F-]{36})?" +
            "|\\?threadId=[0-9a-fA-F-]{36}(?:&after=[0-9]+)?)?")
            || value.matches("/v1/sync\\?(?:after=[0-9]+&)?threadId=[0-9a-fA-F-]{36}&recent=[1-9][0-9]{0,3}");
        // A path is refused if it is outside /v1/ and is not an update path, or if it begins with
        // //, or contains .., #, %, a backslash, @ or a space. It is also refused if it carries a
        // query that matches none of the allowed forms, the catalog refresh query included. A
        // plain /v1/ path without a query passes.
        if (!value.startsWith("/v1/") && !update || value.startsWith("//") || value.contains("..")
            || value.contains("#") || !update && !attachment && !sync
            && !"/v1/catalog?usage=refresh".equals(value) && value.contains("?")
            || value.contains("%") || value.contains("\\") || value.contains("@")
            || value.indexOf(' ') >= 0) throw new IllegalArgumentException("Invalid API path");
        return value;
    }

    static String syncPath(Long after, String threadId) {
        if (after != null && after < 0) throw new IllegalArgumentException("Invalid sync cursor");
        if (threadId != null && !threadId.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Invalid sync thread");
        }
        // Example: after 42 with a null threadId gives /v1/sync?after=42. When both are set, after
        // comes first and the two are joined by &.
        String query = "";
        if (after != null || threadId != null) {
            query = (after == null ? "" : "after=" + after) +
                ((after != null && threadId != null) ? "&" : "") +
                (threadId == null ? "" : "threadId=" + threadId);
            query = "?" + query;
        }
        return apiPath("/v1/sync" + query);
    }

    static String updateDownloadPath(String sha256, String manifestPath) {
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Manifest SHA-256 must be lowercase hex");
        }
        final String expected = "/updates/android/apk?sha256=" + sha256;
        // The manifest path must be exactly the path built from the hash, so a manifest that names
        // a different hash or adds other text is refused.
        if (!expected.equals(manifestPath)) {
            throw new IllegalArgumentException("Update download path does not match manifest hash");
        }
        return apiPath(expected);
    }

    static String pairData(String raw) throws Exception {
        final URI uri = new URI(raw);
        final String path = uri.getRawPath();
        if (!"arde".equals(uri.getScheme()) || !"pair".equals(uri.getHost())
            || path != null && !path.isEmpty() || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Invalid pairing link");
        }
        final String query = uri.getRawQuery();
        // Only a single data parameter is allowed. The checks run on the raw query, and the value
        // is decoded once, after the data= prefix is removed, then checked again for its character
        // set.
        if (query == null || !query.startsWith("data=") || query.indexOf('&') >= 0) throw new IllegalArgumentException("Missing pairing data");
        final String data = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8.name());
        if (data.isEmpty() || !data.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid pairing data");
        return data;
    }
}
