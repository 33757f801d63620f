/*
 * Groups a started and a completed row only when both have the same non-empty run id and equal
 * capability, action and key, and when both keys are non-empty and none of failed, denied, unknown
 * or error.
 */
package ai.arde.mobile;

import java.util.Objects;

/// Decides whether two tool history rows belong to the same grouped run.
final class ToolHistoryPolicy {
    private ToolHistoryPolicy() {}

    /**
     * Returns capability/action, or null when either part is null or empty; for example, read
     * under capability fs gives fs/read.
     */
    static String callKey(final String capability, final String action) {
        return capability == null || capability.isEmpty()
                || action == null || action.isEmpty() ? null
                : capability + '/' + action;
    }

    static boolean sameRun(final String startedCapability, final String startedAction,
            final String startedKey, final String startedRunId,
            final String completedCapability, final String completedAction,
            final String completedKey, final String completedRunId) {
        if (startedRunId == null || startedRunId.isEmpty()
                || !startedRunId.equals(completedRunId)) return false;
        if (!groupable(startedKey) || !groupable(completedKey)) return false;
        return Objects.equals(startedCapability, completedCapability)
                && Objects.equals(startedAction, completedAction)
                && Objects.equals(startedKey, completedKey);
    }

    private static boolean groupable(final String key) {
        return key != null && !key.isEmpty() && !"failed".equals(key)
                && !"denied".equals(key) && !"unknown".equals(key)
                && !"error".equals(key);
    }
}
