/*
 * Interprets reset-credit replies: only status 200 with one of four known codes is definitive, and
 * each code maps to a short notice, with unknown codes getting a generic one.
 */
package ai.arde.mobile;

final class ResetCreditPolicy {
    private ResetCreditPolicy() {}

    static boolean definitive(int status, String code) {
        return status == 200 && ("reset".equals(code)
                || "nothingToReset".equals(code)
                || "noCredit".equals(code)
                || "alreadyRedeemed".equals(code));
    }

    /**
     * A null code throws NullPointerException from the switch rather than reaching default.
     */
    static String notice(String code) {
        return switch (code) {
            case "reset" -> "Reset 완료";
            case "nothingToReset" -> "초기화 불필요";
            case "noCredit" -> "Reset 크레딧 없음";
            case "alreadyRedeemed" -> "이미 사용한 요청";
            default -> "Reset 결과 확인 필요";
        };
    }
}
