/*
 * Companion object of the service and of the media helpers; the calls read it before they run.
 */
package logging;

public final class Logger {
}
