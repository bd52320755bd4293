/*
 * The priority queued in a DeferredHolder until its provider is installed.
 */
package app.support;

public final class Priority {
}
