package ai.arde.mobile;

import android.util.Base64;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Pairing {
    final String baseUrl;
    final String fingerprint;
    final String code;

    private Pairing(String baseUrl, String fingerprint, String code) {
        this.baseUrl = baseUrl;
        this.fingerprint = fingerprint;
        this.code = code;
    }

    static Pairing parse(String value) throws Exception {
        value = ProtocolRules.pairingInput(value);
        try {
            JSONObject object = value.startsWith("arde://pair?")
                    ? new JSONObject(new String(
                            Base64.decode(ProtocolRules.pairData(value), Base64.URL_SAFE
                                    | Base64.NO_PADDING | Base64.NO_WRAP),
                            StandardCharsets.UTF_8))
                    : new JSONObject(value);
            // A missing version reads as -1 and is rejected like any other unsupported value.
            if (object.optInt("version", -1) != 1) {
                throw new IllegalArgumentException("지원하지 않는 페어링 버전입니다.");
            }
            return new Pairing(
                    ProtocolRules.endpoint(object.getString("baseUrl")),
                    ProtocolRules.fingerprint(object.getString("certSha256")),
                    ProtocolRules.code(object.getString("code")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("연결 정보가 올바르지 않습니다. PC의 휴대폰 연결에서 문자열 전체를 다시 복사해 주세요.");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("연결 주소가 올바르지 않습니다. PC에서 연결 문자열을 다시 복사해 주세요.");
        }
    }
}
