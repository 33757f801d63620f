/*
 * Returns fixed user guidance for two status and code pairs, a clock-skew rejection and an
 * upstream access failure, and null for anything else so callers can fall back to their own
 * message.
 */
package ai.arde.mobile;

/** Maps already authenticated Connect failures to safe, actionable user guidance. */
final class ConnectErrorText {
    static String authenticatedGuidance(int status, String code) {
        if (status == 422 && "clock_skew".equals(code)) {
            return "연결 시간 자동 보정을 완료하지 못했습니다. 연결 상태를 다시 확인해 주세요.";
        }
        if (status == 502 && "upstream_access_failed".equals(code)) {
            return "PC ARDE 연결 권한을 확인할 수 없습니다. PC에서 ARDE를 확인하세요.";
        }
        return null;
    }
}
