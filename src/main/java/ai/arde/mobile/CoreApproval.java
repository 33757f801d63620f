/*
 * Reads an approval's title and detail, picks the approve-button label by kind, and tests whether
 * a shown approval still matches a pending record.
 */
package ai.arde.mobile;

import org.json.JSONObject;

/** Schema adapter for Core-owned approval states. Kinds and contents are data, not enums. */
final class CoreApproval {
  private CoreApproval() {}

  static String title(JSONObject approval) {
    return approval.optString("title");
  }

  static String detail(JSONObject approval) {
    return approval.optString("detail");
  }

  static String approveLabel(JSONObject approval) {
    // Only kind musePrivacyConfirmation gets the acknowledgement label; any other or missing kind
    // gets the one-time label.
    return "musePrivacyConfirmation".equals(approval.optString("kind"))
        ? "내용을 알고 있으며 진행"
        : "이번만 승인";
  }

  static boolean samePending(
      JSONObject approval, JSONObject pending, String expectedThreadId) {
    // The pending record must belong to the expected thread and have status pending, and then all
    // seven fields must match as strings. A field absent on both sides reads as "" and so counts
    // as equal.
    if (approval == null || pending == null || !expectedThreadId.equals(pending.optString("threadId"))
        || !"pending".equals(pending.optString("status"))) {
      return false;
    }
    for (String field : new String[] {
      "id", "threadId", "requestId", "kind", "bindingRevision", "title", "detail"
    }) {
      if (!approval.optString(field).equals(pending.optString(field))) return false;
    }
    return true;
  }
}
