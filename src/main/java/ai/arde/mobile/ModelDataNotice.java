/*
 * Picks a data-use notice for a model: the MUSE text only when the provider is opencode-go and the
 * model is one of the two exact contributor ids listed, otherwise an empty string.
 */
package ai.arde.mobile;

final class ModelDataNotice {
    static final String MUSE = "Muse Contributor는 개인정보 유출 가능성과 입력·출력의 제품·서비스 개선·모델 학습 활용 가능성을 안내합니다. 내용을 알고 동의하면 선택한 실행 권한으로 진행합니다.";
    static boolean muse(String provider, String model) {
        return "opencode-go".equals(provider) && ("opencode-go/muse-spark-1.3-contributor".equals(model) || "opencode-go/muse-spark-1.2-contributor".equals(model));
    }
    static String forModel(String provider, String model) {
        return muse(provider, model) ? MUSE : "";
    }
    private ModelDataNotice() {}
}
