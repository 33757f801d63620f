/*
 * Reads and writes the account model-policy resource through CoreClient, returning only response
 * bodies; save sends a PUT with the mode, the expected revision and an idempotency key.
 */
package ai.arde.mobile;

import org.json.JSONObject;

final class MacModelPolicyApi {
    static final String PATH = "/v1/accounts/mac-studio/model-policy";

    static JSONObject read(CoreClient client) throws Exception {
        return client.get(PATH).body;
    }

    /** True when the request was never sent or the host definitively rejected it. */
    static boolean definiteRejection(Exception exception) {
        // E.g. status 409 returns true, while 408 or any 5xx returns false.
        int status = RequestFailure.authenticatedStatus(exception);
        return exception instanceof RequestFailure.NotSent
                || status >= 400 && status < 500 && status != 408;
    }

    static JSONObject save(
            CoreClient client,
            String mode,
            long expectedRevision,
            String idempotencyKey) throws Exception {
        return client.mutate(
                "PUT",
                PATH,
                new JSONObject()
                        .put("mode", mode)
                        .put("expectedRevision", expectedRevision),
                idempotencyKey).body;
    }
}
