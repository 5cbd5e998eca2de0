/*
 * Checked exception for failed activation, carrying a readable message and optionally the
 * underlying cause.
 */
package app.scan;

public final class ActivationException extends Exception {
    public ActivationException(String message) {
        super(message);
    }

    public ActivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
