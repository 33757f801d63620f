/*
 * Validates update metadata before the app acts on it. digest normalises SHA-256 strings,
 * requiredFreeBytes sizes the disk check, and Release accepts only a newer build of the same
 * package that fits this device and is signed with the current certificate.
 */
package ai.arde.mobile;

import java.util.Locale;

/** Update acceptance rules. */
final class UpdatePolicy {
  static final String PACKAGE_ID = "ai.arde.mobile";
  /**
   * 100 MiB, which is 104857600 bytes; the bound for every APK size check.
   */
  static final long MAX_APK_BYTES = 100 * 1024 * 1024;

  static String digest(String value) {
    // Accepts 64 hex digits in either case and returns lowercase, so later equals comparisons
    // ignore the case the server used.
    if (value == null || !value.matches("(?i)[0-9a-f]{64}")) {
      throw new IllegalArgumentException("SHA-256 값이 올바르지 않습니다.");
    }
    return value.toLowerCase(Locale.ROOT);
  }

  static long requiredFreeBytes(long apkSize) {
    if (apkSize <= 0 || apkSize > MAX_APK_BYTES) {
      throw new IllegalArgumentException("APK 크기가 올바르지 않습니다.");
    }
    // Twice the APK plus 20 MiB: a 50 MiB APK needs 120 MiB free. The size check keeps the result
    // well within a long.
    return apkSize * 2 + 20 * 1024 * 1024;
  }

  static final class Release {
    final long versionCode;
    final String versionName;
    final String sha256;
    final long size;
    final String signerCertSha256;
    final int minSdk;
    final String releaseNotes;
    final String publishedAt;
    final String downloadPath;

    Release(long versionCode, String versionName, String packageId,
            String sha256, long size, String signerCertSha256,
            String releaseNotes, String publishedAt, String downloadPath,
            int minSdk, long installedVersionCode, int deviceSdk,
            String currentSignerCertSha256) {
      if (!PACKAGE_ID.equals(packageId)) {
        throw new IllegalArgumentException("패키지 이름이 다릅니다.");
      }
      // The release must be strictly newer: with 41 installed, version 41 is rejected and 42 is
      // accepted.
      if (versionCode <= installedVersionCode || versionCode <= 0) {
        throw new IllegalArgumentException("새 버전이 아닙니다.");
      }
      if (size <= 0 || size > MAX_APK_BYTES) {
        throw new IllegalArgumentException("APK 크기가 허용 범위를 벗어났습니다.");
      }
      // Rejects a minSdk below 26 or above the device's SDK.
      if (minSdk < 26 || minSdk > deviceSdk) {
        throw new IllegalArgumentException("이 기기의 Android 버전에서 실행할 수 없습니다.");
      }
      if (versionName == null || versionName.isEmpty() ||
          versionName.length() > 80 || releaseNotes == null ||
          releaseNotes.length() > 4000 || publishedAt == null ||
          publishedAt.isEmpty() || publishedAt.length() > 80) {
        throw new IllegalArgumentException("업데이트 설명이 올바르지 않습니다.");
      }
      // The normalised digest is what the path check sees and what later requests use.
      this.sha256 = digest(sha256);
      this.downloadPath =
          ProtocolRules.updateDownloadPath(this.sha256, downloadPath);
      this.signerCertSha256 = digest(signerCertSha256);
      // The installed certificate digest goes through the same normalisation, so a null or
      // malformed value throws and a case difference alone does not cause a mismatch.
      if (!this.signerCertSha256.equals(digest(currentSignerCertSha256))) {
        throw new IllegalArgumentException("현재 앱과 서명 인증서가 다릅니다.");
      }
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.size = size;
      this.minSdk = minSdk;
      this.releaseNotes = releaseNotes;
      this.publishedAt = publishedAt;
    }
  }
}
