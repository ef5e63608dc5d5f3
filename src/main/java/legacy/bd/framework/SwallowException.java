/*
 * Unchecked, so it can leave any method without a throws clause; the message is optional.
 */
package legacy.bd.framework;

/**
 * Stops the current action quietly: whoever catches it shows the user nothing.
 */
public class SwallowException extends RuntimeException {

    public SwallowException() {
    }

    public SwallowException(String message) {
        super(message);
    }
}
