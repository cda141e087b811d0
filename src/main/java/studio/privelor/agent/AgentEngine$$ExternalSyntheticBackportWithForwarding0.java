/*
 * Declares an empty final class with no fields or methods.
 */
package studio.privelor.agent;

public final class AgentEngine$$ExternalSyntheticBackportWithForwarding0 {}
