/*
 * One piece of work that WerkDienst.runAsync runs on its executor; call gives the result that the
 * callback then receives on the main handler.
 */
package functions;

public interface BackgroundCall {
    Object call();
}
