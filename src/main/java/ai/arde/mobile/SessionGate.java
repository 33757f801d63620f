/*
 * Callers capture the generation before asynchronous work and check current() afterwards;
 * advance() invalidates earlier captures, and destroy() invalidates everything permanently.
 */
package ai.arde.mobile;

/** Generation counter that invalidates stale operations once advanced or destroyed. */
final class SessionGate {
  private volatile long generation = 1;
  private volatile boolean destroyed;

  long capture() { return generation; }

  boolean current(long expected) { return !destroyed && expected == generation; }

  void advance() { generation++; }

  void destroy() {
    destroyed = true;
    generation++;
  }
}
