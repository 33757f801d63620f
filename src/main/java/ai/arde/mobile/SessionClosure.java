/*
 * Static predicates that interpret session status strings and server error status/code pairs when
 * sessions are archived or deleted, plus the notice text and which local storage keys survive a
 * closure.
 */
package ai.arde.mobile;

/** Pure session-lifecycle predicates. */
final class SessionClosure {
  private SessionClosure() {}

  static boolean archived(String status) { return "archived".equals(status); }

  /** True when the target is already archived, or is missing after an explicit delete request. */
  static boolean deleteTargetUnavailable(int status, String code, boolean deletedRequest) {
    // Unlike unavailable(), a 404 counts here only when a delete was explicitly requested.
    return (status == 410 && "thread_archived".equals(code))
        || (deletedRequest && status == 404 && "not_found".equals(code));
  }

  static boolean unavailable(int status, String code) {
    return status == 404 && "not_found".equals(code)
        || status == 410 && "thread_archived".equals(code);
  }

  /**
   * Applies only when a snapshot is present, UiPolicy.applySnapshot accepts it, and either an
   * archive was intended or the server reports the session as archived.
   */
  static boolean apply(int sequence, int currentSequence, String json, String expectedId,
      boolean archiveIntent, String returnedStatus) {
    return json != null && UiPolicy.applySnapshot(sequence, currentSequence, json, expectedId)
        && (archiveIntent || archived(returnedStatus));
  }

  static String notice(boolean protectedPending) {
    return protectedPending
        ? "입력이 없어 자동 정리된 세션입니다. 내용은 별도로 보관되었습니다."
        : "세션이 목록에서 삭제되었습니다.";
  }

  /**
   * Keys with pending, outbox order, draft or file prefixes are kept; key must be non-null.
   */
  static boolean preserveLocalEntry(String key) {
    return key.startsWith("pending_") || key.startsWith("outbox_order_")
        || key.startsWith("draft_") || key.startsWith("files_");
  }
}
