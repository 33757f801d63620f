/*
 * Downloads Android update metadata, full APKs and delta patches over HTTPS from the profile's
 * relay URL, trying a LAN transfer through the owning CoreClient first when one is offered.
 * manifest returns the JSON descriptor. download tries LAN, falls back to the resumable relay copy
 * in fetchFile, then checks the file's SHA-256. downloadPatch fetches a patch and applies it to a
 * base APK. Every request goes through open, which accepts only three path shapes and records the
 * live connection in active so close on another thread can disconnect it. checkActive is polled
 * between steps, so close, thread interruption or the owner's own check end the transfer.
 */
package ai.arde.mobile;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateClient {
  private final String origin;
  private final CoreClient owner;
  /**
   * Set by open and cleared by finish only while it still holds that connection; read by close
   * from any thread.
   */
  private volatile HttpsURLConnection active;
  private volatile CoreClient lanDownload;
  /**
   * One-way flag: nothing resets it, so once close runs this client refuses all further work.
   */
  private volatile boolean closed;

  UpdateClient(ConnectProfile profile) {
    this(profile, null);
  }

  UpdateClient(ConnectProfile profile, CoreClient owner) {
    origin = profile.relayUrl;
    this.owner = owner;
  }

  /**
   * Checks in a fixed order: closed gives IllegalStateException, interruption gives
   * InterruptedIOException, then the owner may veto. isInterrupted leaves the interrupt flag set
   * for the caller.
   */
  private void checkActive() throws Exception {
    if (closed) throw new IllegalStateException("Update transfer closed");
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Update cancelled");
    }
    if (owner != null) owner.checkUpdateActive();
  }

  /**
   * closed is set before disconnecting, so an open racing with this sees it in its own checks; a
   * read blocked in fetchFile then fails with IOException, and its catch turns that into the
   * closed error through checkActive.
   */
  void close() {
    closed = true;
    CoreClient lan = lanDownload;
    if (lan != null) lan.close();
    HttpsURLConnection c = active;
    if (c != null) c.disconnect();
  }

  JSONObject manifest() throws Exception {
    HttpsURLConnection c = open("/updates/android");
    try {
      int status = c.getResponseCode();
      // Bodies of 400 and above come from the error stream so failure can read error.code; either
      // way the body is capped at 64 KiB and must parse as JSON before the status is judged.
      byte[] bytes = CoreClient.readBoundedBytes(
          status >= 400 ? c.getErrorStream() : c.getInputStream(),
          64 * 1024);
      JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      if (status < 200 || status >= 300) throw failure(status, json);
      return json;
    } finally {
      finish(c);
    }
  }

  void download(UpdatePolicy.Release release,
                File destination,
                CoreClient.DownloadProgress progress) throws Exception {
    download(release.downloadPath, destination, release.size,
        release.sha256, progress);
  }

  /**
   * Returns false whenever the caller should fall back to a full download: a LAN update is ready,
   * the relay answers 404, or the patch fails to apply.
   */
  boolean downloadPatch(UpdatePolicy.Release release,
                        long installedVersionCode,
                        File base,
                        File destination,
                        ApkPatch.Progress progress) throws Exception {
    checkActive();
    if (owner != null && owner.lanUpdateReady()) return false;
    // release.sha256 is already lowercase, so the path matches open's pattern; open rejects an
    // installedVersionCode that is zero, negative or longer than ten digits.
    String path = "/updates/android/patch?from=" + installedVersionCode +
        "&sha256=" + release.sha256;
    File patch = File.createTempFile("arde-delta-", ".part",
        destination.getParentFile());
    try {
      // Size -1 means the patch length is not known in advance; release.size caps it, so a patch
      // larger than the full APK is rejected.
      long length = fetchFile(path, patch, -1,
          release.size, true, progress);
      if (length < 0) return false;
      checkActive();
      try (InputStream patchIn = new FileInputStream(patch)) {
        try {
          ApkPatch.apply(patchIn, length, base, destination,
              release.size, release.sha256, null);
        } catch (IOException | JSONException ignored) {
          // Checked before falling back so that a failure caused by cancellation surfaces as
          // cancellation rather than as a silent switch to a full download.
          checkActive();
          return false;
        }
      }
      return true;
    } finally {
      // The temporary patch is removed on every path, including success.
      patch.delete();
    }
  }

  void download(String downloadPath,
                File destination,
                long forcedSize,
                String sha256,
                CoreClient.DownloadProgress progress) throws Exception {
    if (forcedSize <= 0 || forcedSize > UpdatePolicy.MAX_APK_BYTES) {
      throw new IllegalArgumentException("Invalid APK size");
    }
    String digest = UpdatePolicy.digest(sha256);
    ProtocolRules.updateDownloadPath(digest, downloadPath);
    checkActive();
    // A null result means no LAN source, so only the relay is used.
    CoreClient lan = owner == null ? null : owner.openLanUpdate();
    if (lan != null) {
      // Published so close can abort the LAN transfer as well.
      lanDownload = lan;
      try {
        checkActive();
        lan.downloadAndroidApk(downloadPath, destination, forcedSize,
            digest, done -> {
              // Throwing from the progress callback is how close or interruption stops a LAN
              // transfer in progress.
              if (closed || Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Update cancelled");
              }
              if (progress != null) progress.received(done);
            });
        checkActive();
        return;
      } catch (Exception e) {
        // Discard partial LAN bytes before falling back to the relay.
        if (destination.exists() && !destination.delete()) {
          throw new IllegalStateException("Cannot remove partial APK", e);
        }
        checkActive();
        owner.failedLanUpdate(e);
        // Only a 404, a 409 or an IOException falls back to the relay; any other error is rethrown
        // after the partial file is removed. checkActive runs before failedLanUpdate so a
        // cancelled transfer is not reported as a LAN failure.
        int status = RequestFailure.authenticatedStatus(e);
        if (status != 404 && status != 409 && !(e instanceof IOException)) {
          throw e;
        }
        // The relay copy starts again from byte zero, so reported progress is reset.
        if (progress != null) progress.received(0);
      } finally {
        lanDownload = null;
        owner.finishLanUpdate(lan);
      }
    }
    checkActive();
    // Size and maximum are both forcedSize, so the relay body must be exactly that long.
    fetchFile(downloadPath, destination, forcedSize,
        forcedSize, false,
        progress == null ? null : (done, ignored) -> progress.received(done));
    checkActive();
    if (!ApkPatch.hash(destination).equals(digest)) {
      throw new IllegalStateException("APK SHA-256 mismatch");
    }
  }

  /**
   * Returns the byte count, or -1 for a 404 when accepts404 is set. After an IOException it
   * retries up to two more times, resuming with a Range request from the bytes already written.
   */
  private long fetchFile(String path, File destination, long size,
                         long maximumLength, boolean accepts404,
                         ApkPatch.Progress progress) throws Exception {
    long expected = size;
    long copied = 0;
    int interruptedAttempts = 0;
    while (true) {
      checkActive();
      HttpsURLConnection connection = open(path);
      try {
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("Accept", accepts404 ?
            "application/octet-stream" :
            "application/vnd.android.package-archive");
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Resume example: after 40000 of 100000 bytes it sends bytes=40000- and requires a 206
        // with Content-Range bytes 40000-99999/100000 and a length of 60000.
        if (copied > 0) {
          connection.setRequestProperty("Range", "bytes=" + copied + "-");
        }
        int status = connection.getResponseCode();
        if (accepts404 && status == 404) return -1;
        if (status != 200 && status != 206) {
          throw new CoreClient.HttpFailure(status, "update_download_failed");
        }
        long contentLength = connection.getContentLengthLong();
        if (status == 206) {
          String expectedRange = "bytes " + copied + "-" +
              (expected - 1) + "/" + expected;
          // A 206 is rejected when no Range was sent, that is when copied is 0.
          if (copied == 0 || contentLength != expected - copied ||
              !expectedRange.equals(
                  connection.getHeaderField("Content-Range"))) {
            throw new IllegalStateException("Invalid update range");
          }
        } else {
          // A 200 is a full body even on a resumed attempt: its length must fit maximumLength and
          // any known size, and copying restarts at zero, overwriting the file.
          if (contentLength <= 0 || contentLength > maximumLength ||
              (expected >= 0 && contentLength != expected)) {
            throw new IllegalStateException("Invalid update length");
          }
          expected = contentLength;
          copied = 0;
        }
        try (InputStream bytes = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(destination,
                 copied > 0)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = bytes.read(buffer)) != -1) {
            checkActive();
            // Stops before writing anything beyond the expected length.
            if (read > expected - copied) {
              throw new IllegalStateException("Update exceeds expected length");
            }
            out.write(buffer, 0, read);
            copied += read;
            if (progress != null) progress.received(copied, expected);
          }
          // A short body raises EOFException, an IOException, so the catch below may resume it.
          if (copied != expected) throw new EOFException("Update interrupted");
          out.getFD().sync();
        }
        return expected;
      } catch (IOException e) {
        checkActive();
        // No retry after two retries, when the file on disk disagrees with copied, or when
        // everything was already copied; errors that are not IOExceptions, such as range or length
        // mismatches, are never retried.
        if (interruptedAttempts >= 2 ||
            (copied > 0 && destination.length() != copied) ||
            copied == expected) {
          throw e;
        }
      } finally {
        finish(connection);
      }
      interruptedAttempts += 1;
    }
  }

  private HttpsURLConnection open(String path) throws Exception {
    if (closed) throw new IllegalStateException("Update transfer closed");
    // Only the manifest, an apk path with a lowercase 64-hex digest, or a patch path with a
    // version code and digest may be requested.
    if (!"/updates/android".equals(path) &&
        !path.matches("/updates/android/apk\\?sha256=[0-9a-f]{64}") &&
        !path.matches(
            "/updates/android/patch\\?from=[1-9][0-9]{0,9}&sha256=" +
                "[0-9a-f]{64}")) {
      throw new IllegalArgumentException("Invalid update path");
    }
    HttpURLConnection raw =
        (HttpURLConnection) new URL(origin + path).openConnection();
    // Rejects an origin that does not produce an HTTPS connection.
    if (!(raw instanceof HttpsURLConnection)) {
      throw new IllegalArgumentException("HTTPS required");
    }
    HttpsURLConnection connection = (HttpsURLConnection) raw;
    // Recorded before setup so a concurrent close can disconnect it.
    active = connection;
    try {
      if (closed) throw new IllegalStateException("Update transfer closed");
      // Redirects are not followed, so a 3xx reaches the status checks as a failure instead of
      // leading to another host.
      connection.setInstanceFollowRedirects(false);
      // Keep update data out of the HTTP cache.
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setConnectTimeout(8000);
      // Default read timeout; fetchFile raises it to 60 seconds for file bodies.
      connection.setReadTimeout(12000);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json");
      // close() may have raced with the setup above.
      if (closed) throw new IllegalStateException("Update transfer closed");
      return connection;
    } catch (Exception e) {
      finish(connection);
      throw e;
    }
  }

  private void finish(HttpsURLConnection connection) {
    // Clears the field only if no newer connection has replaced it.
    if (active == connection) active = null;
    connection.disconnect();
  }

  /**
   * The error code comes from error.code in the body, defaulting to http_error.
   */
  private static CoreClient.HttpFailure failure(int status, JSONObject json) {
    JSONObject error = json.optJSONObject("error");
    return new CoreClient.HttpFailure(status,
        error == null ? "http_error" : error.optString("code", "http_error"));
  }
}
