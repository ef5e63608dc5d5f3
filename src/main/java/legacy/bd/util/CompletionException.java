/*
 * An unchecked exception whose message is shown to the user, built from text, from a cause, or
 * from both.
 */
package legacy.bd.util;

/**
 * An operation could not complete; the message is meant for the user.
 */
public class CompletionException extends RuntimeException {

    public CompletionException(String message) {
        super(message);
    }

    public CompletionException(Throwable cause) {
        // Reads the cause's message, so the cause must not be null; a cause without a message
        // leaves this message null.
        super(cause.getMessage(), cause);
    }

    public CompletionException(Throwable cause, String message) {
        super(message, cause);
    }
}
