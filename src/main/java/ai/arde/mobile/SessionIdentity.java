/*
 * Turns raw model and account ids into short display labels, with placeholders for null or empty
 * ids.
 */
package ai.arde.mobile;

final class SessionIdentity {
  static String modelLabel(String id) {
    if (id == null || id.isEmpty()) return "모델";
    // One of two known vendor prefixes is stripped before the id is split.
    if (id.startsWith("gpt-")) id = id.substring(4);
    else if (id.startsWith("claude-")) id = id.substring(7);
    // Limit -1 keeps trailing empty parts, so "x-" yields an empty second part that fails the
    // checks below.
    String[] parts = id.split("-", -1);
    // Version-first ids swap order: "4-x" becomes "X 4".
    if (parts.length > 1 && !parts[0].isEmpty() && !parts[1].isEmpty()
        && Character.isDigit(parts[0].charAt(0))) {
      return Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1) + " " + parts[0];
    }
    // Name-first ids keep order and join a third part with a dot: "abc-4-5" becomes "Abc 4.5";
    // further parts are dropped.
    if (parts.length > 1 && !parts[0].isEmpty() && !parts[1].isEmpty()
        && Character.isDigit(parts[1].charAt(0))) {
      return Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1) + " " + parts[1]
          + (parts.length > 2 ? "." + parts[2] : "");
    }
    return id;
  }

  /**
   * Known account ids get a short code; any other id returns the supplied name unchanged, even if
   * it is null.
   */
  static String accountLabel(String id, String name) {
    if ("codex-cypher".equals(id) || "codex-mimi".equals(id) || "codex-plasma".equals(id)
        || "cursor-current".equals(id) || "claude-current".equals(id)
        || "opencode-go".equals(id) || "deeprelay".equals(id) || "grok-bot-mac".equals(id)) {
      return accountLabel(id);
    }
    return name;
  }

  static String accountLabel(String id) {
    if ("codex-cypher".equals(id)) return "CYP";
    if ("codex-mimi".equals(id)) return "MIM";
    if ("codex-plasma".equals(id)) return "PLA";
    if ("cursor-current".equals(id)) return "CUR";
    if ("claude-current".equals(id)) return "PIL";
    if ("opencode-go".equals(id)) return "OCG";
    if ("deeprelay".equals(id)) return "DRL";
    if ("grok-bot-mac".equals(id)) return "GRK";
    if ("mac-studio".equals(id)) return "Mac Studio";
    if ("claude-current".equals(id)) return "Claude";
    if ("opencode-go".equals(id)) return "OpenCode Go";
    // Unknown ids are returned as is.
    return id == null || id.isEmpty() ? "계정 정보 없음" : id;
  }
}
