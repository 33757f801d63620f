/*
 * Lists the four execution permission levels and says which ones a host supports. choices keeps
 * the order read-only, workspace-write, mid-access, full-access and drops unsupported levels. The
 * exception is mid-access, which stays as a disabled choice labelled PREPARATION. label maps each
 * id to display text and uses a generic label for unknown ids.
 */
package ai.arde.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Complete top-level execution permission surface; Mid remains visible before preparation. */
final class ExecutionPermission {
  static final String MID = "mid-access";
  static final int MID_COLOR = 0xFF6DC598;

  static boolean known(String value) {
    return Arrays.asList(
            "read-only", "workspace-write", MID, "full-access")
        .contains(value);
  }

  static boolean selectable(List<String> supported, String value) {
    // A null supported list makes every level unselectable.
    return known(value) && supported != null && supported.contains(value);
  }

  /** All app-owned levels; an unsupported Mid remains discoverable but disabled. */
  static List<Choice> choices(List<String> supported) {
    List<Choice> values = new ArrayList<>();
    for (String value : Arrays.asList(
        "read-only", "workspace-write", MID, "full-access")) {
      // For example, supported [read-only, full-access] yields read-only, a disabled mid-access
      // and full-access.
      if (MID.equals(value) || selectable(supported, value)) {
        values.add(new Choice(value, selectable(supported, value)));
      }
    }
    return values;
  }

  static final class Choice {
    final String id;
    final String label;
    final boolean enabled;

    Choice(String id, boolean enabled) {
      this.id = id;
      this.enabled = enabled;
      // Only a disabled mid-access gets PREPARATION; an enabled one uses label(id).
      this.label = MID.equals(id) && !enabled ? PREPARATION : label(id);
    }
  }

  static String label(String value) {
    return MID.equals(value) ? "Mid access" : "full-access".equals(value) ? "전체 접근"
        : "workspace-write".equals(value) ? "프로젝트 쓰기"
        : "read-only".equals(value) ? "읽기 전용" : "권한 미확인";
  }

  static final String PREPARATION = "Mid access · 준비 필요";

  static final String MID_DETAIL =
      "선택한 폴더 안에서 읽기·수정·빌드·프로그램 실행을 허용합니다. "
          + "상위·다른 호스트 폴더 접근은 차단합니다. 검증된 격리 런타임이 필요합니다.";

  private ExecutionPermission() {}
}
