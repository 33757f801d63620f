/*
 * Maps a request failure to a terminal connection state. Only RequestFailure.Authenticated counts:
 * 401 with code connection_revoked means REVOKED, 403 DENIED, 410 EXPIRED, and anything else,
 * including a 401 with another code, NONE.
 */
package ai.arde.mobile;

/** Pure terminal-status mapping for Connect request failures. */
final class ConnectStatusPolicy {
  enum Terminal { NONE, REVOKED, DENIED, EXPIRED }

  static Terminal terminal(Exception failure) {
    if (!(failure instanceof RequestFailure.Authenticated)) return Terminal.NONE;
    RequestFailure.Authenticated authenticated = (RequestFailure.Authenticated) failure;
    if (authenticated.status == 401 && "connection_revoked".equals(authenticated.code)) {
      return Terminal.REVOKED;
    }
    if (authenticated.status == 403) return Terminal.DENIED;
    if (authenticated.status == 410) return Terminal.EXPIRED;
    return Terminal.NONE;
  }
}
