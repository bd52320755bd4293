/*
 * Gives an instance when asked.
 */
package app.inject;

public interface InstanceProvider {
    Object get();
}
