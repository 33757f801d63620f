/*
 * A pure check that lets a connection callback take effect only when the activity is current, the
 * profile is alive and the callback belongs to the same generation.
 */
package ai.arde.mobile;

/** Applies an action callback only when its connection is still current. */
final class ConnectCallbackGate {
    static boolean mayApply(boolean activityCurrent, boolean profileAlive, boolean sameGeneration) {
        return activityCurrent && profileAlive && sameGeneration;
    }
}
