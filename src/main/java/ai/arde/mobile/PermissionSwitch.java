/*
 * Decides whether a thread's binding can switch to another permission mode and when to send the
 * change, working on JSON snapshots. supported checks the catalog, step turns each snapshot into
 * the next action until the thread is idle and settled, binding builds the new binding, and
 * original and receipt check the thread's binding revision before and after the change. All
 * binding comparisons go through identity.
 */
package ai.arde.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

final class PermissionSwitch {
    /**
     * Results of step: BLOCK is returned when the snapshot lacks a thread or a required list, or
     * when the status is neither idle nor running.
     */
    enum Step { INTERRUPT, WAIT, APPLY, BLOCK }

    // The "default" service tier is compared as an empty tier.
    static String[] identity(JSONObject binding) {
        if (binding == null) return null;
        final String tier = binding.optString("serviceTier");
        return new String[] {
            binding.optString("accountId"), binding.optString("modelId"),
            binding.optString("effort"), binding.optString("workspace"),
            binding.optString("permissionMode"), "default".equals(tier) ? "" : tier
        };
    }

    static boolean same(JSONObject left, JSONObject right) {
        return BindingChange.sameBinding(identity(left), identity(right));
    }

    /**
     * A matching account that is not selectable or does not list permissionMode ends the search
     * with false. One that lacks the model lets later accounts with the same id be tried, and the
     * first matching model's selectability is the answer.
     */
    static boolean supported(JSONObject catalog, JSONObject binding, String permissionMode) {
        if (binding == null || !ExecutionPermission.known(permissionMode)) return false;
        final JSONArray accounts = catalog == null ? null : catalog.optJSONArray("accounts");
        if (accounts == null) return false;
        for (int accountIndex = 0; accountIndex < accounts.length(); accountIndex++) {
            final JSONObject account = accounts.optJSONObject(accountIndex);
            if (account == null || !binding.optString("accountId").equals(account.optString("id"))) continue;
            if (!UiPolicy.selectableAccount(account.optString("state"), account.optBoolean("stale"))) return false;
            boolean permissionSupported = false;
            final JSONArray permissionModes = account.optJSONArray("permissionModes");
            if (permissionModes != null) {
                for (int index = 0; index < permissionModes.length(); index++) permissionSupported |= permissionMode.equals(permissionModes.optString(index));
            }
            if (!permissionSupported) return false;
            final JSONArray models = account.optJSONArray("models");
            if (models != null) {
                for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
                    final JSONObject model = models.optJSONObject(modelIndex);
                    if (model != null && binding.optString("modelId").equals(model.optString("id"))) return UiPolicy.selectableModel(model.optString("status"));
                }
            }
        }
        return false;
    }

    /**
     * A missing bindingRevision counts as 0, and any pending binding means the starting state is
     * no longer current.
     */
    static boolean original(JSONObject snapshot, String threadId, int revision, JSONObject binding) {
        final JSONObject thread = snapshot == null ? null : snapshot.optJSONObject("thread");
        return thread != null && threadId.equals(thread.optString("id"))
            && thread.optInt("bindingRevision", 0) == revision
            && thread.optJSONObject("pendingBinding") == null
            && same(binding, thread.optJSONObject("binding"));
    }

    /**
     * Status checks come first, so a running thread gets INTERRUPT even without job, approval or
     * message lists; once interruptRequested is passed, a running thread gets WAIT instead.
     */
    static Step step(JSONObject snapshot, boolean interruptRequested) {
        final JSONObject thread = snapshot == null ? null : snapshot.optJSONObject("thread");
        if (thread == null) return Step.BLOCK;
        final String status = thread.optString("status");
        if (!"idle".equals(status) && !"running".equals(status)) return Step.BLOCK;
        if ("running".equals(status) && !interruptRequested) return Step.INTERRUPT;
        // An idle thread that still reports an interrupt request or a pending binding is treated
        // as mid-change.
        if (!"idle".equals(status) || thread.optBoolean("interruptRequested")
            || thread.optJSONObject("pendingBinding") != null) return Step.WAIT;
        final JSONArray jobs = snapshot.optJSONArray("jobs");
        final JSONArray approvals = snapshot.optJSONArray("approvals");
        final JSONArray messages = snapshot.optJSONArray("messages");
        if (jobs == null || approvals == null || messages == null) return Step.BLOCK;
        for (int index = 0; index < jobs.length(); index++) {
            final JSONObject job = jobs.optJSONObject(index);
            if (job == null) continue;
            final String jobStatus = job.optString("status");
            // Any one job that is still cancellable per UiPolicy, already cancelling, of unknown
            // status or with an unproven stop holds the switch.
            if (UiPolicy.canCancel(jobStatus) || "cancel_requested".equals(jobStatus)
                || "unknown".equals(jobStatus) || "unproven".equals(job.optString("stopProof"))) return Step.WAIT;
        }
        for (int index = 0; index < approvals.length(); index++) {
            final JSONObject approval = approvals.optJSONObject(index);
            if (approval != null && "pending".equals(approval.optString("status"))) return Step.WAIT;
        }
        for (int index = 0; index < messages.length(); index++) {
            final JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            final String messageStatus = message.optString("status");
            if ("dispatching".equals(message.optString("delivery")) || "queued".equals(messageStatus)
                || "running".equals(messageStatus)) return Step.WAIT;
        }
        return Step.APPLY;
    }

    /**
     * getString throws if one of the four fields is missing. serviceTier is written only when it
     * is set and not "default", matching identity.
     */
    static JSONObject binding(JSONObject original, String permissionMode) throws Exception {
        final JSONObject binding = new JSONObject();
        for (String key : new String[] {"accountId", "modelId", "effort", "workspace"}) {
            binding.put(key, original.getString(key));
        }
        binding.put("permissionMode", permissionMode);
        final String tier = original.optString("serviceTier");
        if (!tier.isEmpty() && !"default".equals(tier)) binding.put("serviceTier", tier);
        return binding;
    }

    /**
     * The revision must move exactly one step, for example 4 before the request and 5 in the
     * receipt. The -1 fallback means a missing revision never matches a revision of zero or more.
     */
    static boolean receipt(int status, JSONObject snapshot, String threadId, int revision, JSONObject binding) {
        final JSONObject thread = snapshot == null ? null : snapshot.optJSONObject("thread");
        return status == 200 && thread != null && threadId.equals(thread.optString("id"))
            && thread.optInt("bindingRevision", -1) == revision + 1
            && thread.optJSONObject("pendingBinding") == null
            && same(binding, thread.optJSONObject("binding"));
    }

    private PermissionSwitch() {}
}
