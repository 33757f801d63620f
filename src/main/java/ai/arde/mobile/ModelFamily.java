/*
 * Supports filtering and grouping in a model list. A free-text query is matched case-insensitively
 * against all of a model's descriptive fields at once. Ids are sorted under a display family
 * heading by stripping path and provider prefixes and checking known name prefixes. Unknown ids
 * fall back to their first segment, capitalized.
 */
package ai.arde.mobile;

import java.util.Locale;

final class ModelFamily {
    static boolean matches(String query, String provider, String id, String label, String desktop) {
        // A null query becomes empty, and an empty or whitespace-only query matches every model.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return needle.isEmpty()
                || (provider + " " + id + " " + label + " " + desktop)
                    .toLowerCase(Locale.ROOT)
                    .contains(needle);
    }

    static int initialRows() {
        return 24;
    }

    static boolean fast(String id) {
        return id != null && id.endsWith("-fast");
    }

    static String group(String id) {
        if (id == null || id.isEmpty()) return "기타 모델";
        String value = id.toLowerCase(Locale.ROOT);
        // Only the part after the last slash is kept, so "vendor/claude-opus-4" becomes
        // "claude-opus-4".
        int slash = value.lastIndexOf('/');
        if (slash >= 0) value = value.substring(slash + 1);
        if (value.startsWith("cursor-")) value = value.substring("cursor-".length());
        if (value.startsWith("opencode-go/")) value = value.substring("opencode-go/".length());
        // Prefixes are tested top-down, e.g. "cursor-claude-sonnet-4" loses "cursor-" and returns
        // "Claude Sonnet".
        if (value.startsWith("gpt-6")) return "GPT-6";
        if (value.startsWith("gpt-5")) return "GPT-5";
        if (value.startsWith("claude-opus")) return "Claude Opus";
        if (value.startsWith("claude-sonnet")) return "Claude Sonnet";
        if (value.startsWith("claude-fable")) return "Claude Fable";
        if (value.startsWith("claude-haiku")) return "Claude Haiku";
        if (value.startsWith("grok")) return "Grok";
        if (value.startsWith("gemini")) return "Gemini";
        if (value.startsWith("qwen")) return "Qwen";
        if (value.startsWith("deepseek")) return "DeepSeek";
        if (value.startsWith("glm")) return "GLM";
        if (value.startsWith("mimo")) return "MiMo";
        if (value.startsWith("kimi")) return "Kimi";
        if (value.startsWith("minimax")) return "MiniMax";
        if (value.startsWith("muse")) return "Muse";
        // Unknown families are named after the first dash-separated segment.
        int dash = value.indexOf('-');
        // e.g. "llama-3-70b" keeps "llama" and returns "Llama"; an id starting with a dash leaves
        // an empty segment and gets the other-models heading.
        if (dash >= 0) value = value.substring(0, dash);
        if (value.isEmpty()) return "기타 모델";
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    private ModelFamily() {}
}
