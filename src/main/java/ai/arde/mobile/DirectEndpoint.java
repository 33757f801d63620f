package ai.arde.mobile;

import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/** Exact LAN URL plus pinned Core certificate SHA-256 digest. */
final class DirectEndpoint {
  final String baseUrl;
  final String certSha256;
  final String address;

  DirectEndpoint(String baseUrl, String certSha256) throws Exception {
    URI uri = new URI(baseUrl);
    String host = uri.getHost();
    // Comparing with the rebuilt origin rejects any text that differs from it, such as a trailing
    // slash or a missing port.
    if (!"https".equals(uri.getScheme())
        || uri.getPort() != 47441
        || host == null
        || uri.getUserInfo() != null
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null
        || uri.getRawPath() != null && !uri.getRawPath().isEmpty()
        || !baseUrl.equals("https://" + host + ":47441")) {
      throw new IllegalArgumentException("Invalid LAN origin");
    }
    // The -1 limit keeps trailing empty labels, so a host like 10.0.0.1. splits into five labels
    // and fails.
    String[] labels = host.split("\\.", -1);
    int[] octets = new int[4];
    if (labels.length != 4) {
      throw new IllegalArgumentException("LAN IPv4 required");
    }
    for (int index = 0; index < 4; index++) {
      // Only decimal without leading zeros is accepted, so 010 is rejected; the pattern allows at
      // most three digits, and the range is checked next.
      if (!labels[index].matches("0|[1-9][0-9]{0,2}")) {
        throw new IllegalArgumentException("Canonical IPv4 required");
      }
      octets[index] = Integer.parseInt(labels[index]);
      if (octets[index] > 255) {
        throw new IllegalArgumentException("Invalid IPv4");
      }
    }
    boolean privateIpv4 = octets[0] == 10
        || octets[0] == 172 && (octets[1] >= 16 && octets[1] <= 31)
        || octets[0] == 192 && octets[1] == 168;
    if (!privateIpv4) {
      throw new IllegalArgumentException("RFC1918 IPv4 required");
    }
    // Lower-case only: an upper-case digest is rejected, not normalized.
    if (certSha256 == null || !certSha256.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("Invalid LAN certificate pin");
    }
    this.baseUrl = baseUrl;
    this.certSha256 = certSha256;
    this.address = host;
  }

  /** Requires an IP-address subject alternative name (type 7) equal to the given address. */
  static void requireIpSan(X509Certificate certificate, String address)
      throws CertificateException {
    // For an IP entry, the second element is the address as text, so the match is plain string
    // equality with the canonical host; a certificate without SANs throws.
    Collection<List<?>> names = certificate.getSubjectAlternativeNames();
    if (names != null) {
      for (List<?> name : names) {
        if (name.size() >= 2 && Integer.valueOf(7).equals(name.get(0))
            && address.equals(name.get(1))) {
          return;
        }
      }
    }
    throw new CertificateException("LAN certificate IP SAN mismatch");
  }
}
