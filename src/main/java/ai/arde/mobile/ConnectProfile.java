/*
 * Loads the packaged JSON service profile from app assets and builds an immutable value holding
 * the relay origin, host UUID, RSA host key and, in version 2, a direct LAN endpoint. load reads
 * at most 8192 bytes through CoreClient.readBoundedBytes, decodes them as UTF-8 and hands the
 * object to parse. A missing asset yields null rather than an error. parse accepts only an exact
 * shape: a wrong version, extra or missing keys, non-string fields, a non-canonical URL, UUID or
 * Base64, or a key size outside 2048 to 8192 bits all throw IllegalArgumentException.
 */
package ai.arde.mobile;

import android.content.Context;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/** Immutable, parsed ArDE Connect transport material from the packaged service profile. */
final class ConnectProfile {
  final String relayUrl;
  final String hostId;
  final PublicKey hostPublicKey;
  final DirectEndpoint direct;
  /**
   * Each profile gets its own clock, which pairs wall time with SystemClock.elapsedRealtime;
   * elapsedRealtime keeps counting through sleep and is not moved by wall-clock changes.
   */
  final ConnectClock clock = new ConnectClock(System::currentTimeMillis, SystemClock::elapsedRealtime);

  private ConnectProfile(
      String relayUrl,
      String hostId,
      PublicKey hostPublicKey,
      DirectEndpoint direct) {
    this.direct = direct;
    this.relayUrl = relayUrl;
    this.hostId = hostId;
    this.hostPublicKey = hostPublicKey;
  }

  /**
   * Returns null only when the asset is absent. Oversized, malformed or invalid content propagates
   * as an exception, so "not configured" and "broken" stay distinct for the caller.
   */
  static ConnectProfile load(Context context) throws Exception {
    try (InputStream stream = context.getAssets().open("arde-connect.json")) {
      byte[] bytes =
          CoreClient.readBoundedBytes(stream, 8192);
      return parse(new JSONObject(ConnectJweCrypto.utf8(bytes)));
    } catch (FileNotFoundException missingProfile) {
      return null;
    }
  }

  static ConnectProfile parse(JSONObject profileJson) throws Exception {
    Object rawVersion = profileJson.opt("version");
    // Only Integer or Long pass, so a fractional number or a quoted version string is rejected
    // before the cast.
    if (!(rawVersion instanceof Integer) && !(rawVersion instanceof Long)) {
      throw new IllegalArgumentException("Invalid profile version");
    }
    long version = ((Number) rawVersion).longValue();
    if (version != 1L
        && version != 2L) {
      throw new IllegalArgumentException("Unsupported profile version");
    }
    int safeVersion = (int) version;
    // The key count must match exactly: version 1 has version, relayUrl, hostId and hostPublicKey
    // (4), and version 2 adds direct (5). Any extra key changes length() and fails.
    int expectedSize = safeVersion == 1 ? 4 : 5;
    if (safeVersion != 1
            && safeVersion != 2
        || profileJson.length() != expectedSize
        || !profileJson.has("relayUrl")
        || !profileJson.has("hostId")
        || !profileJson.has("hostPublicKey")
            || safeVersion == 2
                && !profileJson.has("direct")) {
      throw new IllegalArgumentException("Invalid service profile");
    }
    for (String field : new String[] {"relayUrl", "hostId", "hostPublicKey"}) {
      if (!(profileJson.opt(field) instanceof String)) {
        throw new IllegalArgumentException("Invalid profile field type");
      }
    }
    DirectEndpoint direct = null;
    // direct must be an object with exactly two string keys, baseUrl and certSha256;
    // DirectEndpoint then validates the values and may throw.
    if (safeVersion == 2) {
      JSONObject directJson = profileJson.optJSONObject("direct");
      if (directJson == null
          || directJson.length() != 2
          || !(directJson.opt("baseUrl") instanceof String)
          || !(directJson.opt("certSha256") instanceof String)) {
        throw new IllegalArgumentException("Invalid LAN profile");
      }
      direct =
          new DirectEndpoint(
              directJson.getString("baseUrl"), directJson.getString("certSha256"));
    }
    String relayUrl = profileJson.getString("relayUrl");
    URI relay = new URI(relayUrl);
    if (!"https".equals(relay.getScheme())
        || relay.getHost() == null
        || relay.getHost().isEmpty()
        || relay.getUserInfo() != null
        || relay.getRawQuery() != null
        || relay.getRawFragment() != null
        || (relay.getRawPath() != null && !relay.getRawPath().isEmpty())
        || (relay.getPort() != -1 && relay.getPort() != 443)
        || !relayUrl.equals(relay.toASCIIString())
        || relayUrl.endsWith("/")) {
      throw new IllegalArgumentException("Invalid service origin");
    }
    String hostId = profileJson.getString("hostId");
    try {
      // Round-tripping through UUID rejects text that fromString tolerates but that differs from
      // its canonical lower-case output, such as upper-case hex.
      if (!UUID.fromString(hostId).toString().equals(hostId)) {
        // Both this mismatch and any parse failure end in the same IllegalArgumentException below.
        throw new Exception();
      }
    } catch (Exception invalid) {
      throw new IllegalArgumentException("Invalid host identity");
    }
    String encodedHostKey = profileJson.getString("hostPublicKey");
    // The length is capped before decoding. Re-encoding must then reproduce the input exactly,
    // which rejects missing padding and non-canonical trailing bits; an illegal character makes
    // decode throw directly.
    if (encodedHostKey.length() > 8192
        || !Base64.getEncoder()
            .encodeToString(Base64.getDecoder().decode(encodedHostKey))
            .equals(encodedHostKey)) {
      throw new IllegalArgumentException("Invalid host key encoding");
    }
    // The decoded bytes are read as an X.509 SubjectPublicKeyInfo; non-RSA or malformed bytes
    // throw from KeyFactory.
    PublicKey hostKey =
        KeyFactory.getInstance("RSA")
            .generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(encodedHostKey)));
    // The modulus must be 2048 to 8192 bits inclusive, so a 1024-bit key fails and a 4096-bit key
    // passes.
    if (!(hostKey instanceof RSAPublicKey)
        || ((RSAPublicKey) hostKey).getModulus().bitLength() < 2048
        || ((RSAPublicKey) hostKey).getModulus().bitLength() > 8192) {
      throw new IllegalArgumentException("Unsupported host key");
    }
    return new ConnectProfile(relayUrl, hostId, hostKey, direct);
  }
}
