/*
 * Decides whether a delete failure may open a prompt, and shortens a thread name for the prompt
 * title.
 */
package ai.arde.mobile;

/** Small thread-delete response policy. */
final class DeleteAlertPolicy {
  private DeleteAlertPolicy() {}

  /** An unknown failure kind opens no prompt. */
  static boolean mayPrompt(String failureKind) {
    return !"unknown".equals(failureKind);
  }

  static String title(String name) {
    // Runs of whitespace, no-break spaces and line or paragraph separators collapse to one space.
    // A name over 48 code points keeps 47 plus an ellipsis, and counting code points keeps
    // surrogate pairs whole.
    String compact = (name == null ? "" : name)
        .replaceAll("[\\s\\u00A0\\u2028\\u2029]+", " ").trim();
    return compact.codePointCount(0, compact.length()) > 48
        ? compact.substring(0, compact.offsetByCodePoints(0, 47)) + "…"
        : compact;
  }
}
