/*
 * Checked exception that carries only a reason message and no cause.
 */
package app.core;

public final class AppException extends Exception {
    public AppException(String reason) {
        super(reason);
    }
}
