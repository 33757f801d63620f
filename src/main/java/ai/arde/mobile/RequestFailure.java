/*
 * Defines how a relay request can fail: NotSent when checks refuse it before anything is written,
 * Authenticated with a status and code, Transport for a non-200 outer status, and Deadline once
 * the overall time limit is exceeded.
 */
package ai.arde.mobile;

import java.io.InterruptedIOException;

final class RequestFailure {
    /**
     * Because it is an IllegalArgumentException, NotSent is also caught by any handler for that
     * type.
     */
    static final class NotSent extends IllegalArgumentException {
        NotSent(String message) { super(message); }
    }

    static class Authenticated extends Exception {
        final int status;
        final String code;
        Authenticated(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    static final class Transport extends Exception {
        final int outerStatus;
        Transport(int outerStatus) {
            super("Unverified relay HTTP status: " + outerStatus);
            this.outerStatus = outerStatus;
        }
    }

    static final class Deadline extends InterruptedIOException {
        Deadline() { super("request_deadline"); }
    }

    /**
     * Returns 0 for any other error, null included, since instanceof is false for null.
     */
    static int authenticatedStatus(Exception error) {
        return error instanceof Authenticated a ? a.status : 0;
    }

    // Only an outer HTTP 200 carries an encrypted envelope; any other status is a transport failure.
    static void requireEncryptedEnvelope(int outerStatus) throws Transport {
        if (outerStatus != 200) throw new Transport(outerStatus);
    }
}
