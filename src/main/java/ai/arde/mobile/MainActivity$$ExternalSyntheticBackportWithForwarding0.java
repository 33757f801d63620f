/*
 * Declares an empty public final class with no members.
 */
package ai.arde.mobile;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {}
