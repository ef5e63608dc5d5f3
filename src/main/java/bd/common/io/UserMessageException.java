/*
 * An unchecked exception whose message is shown to the user unchanged.
 */
package bd.common.io;

/**
 * A failure whose message is meant for the user as it is.
 */
public class UserMessageException extends RuntimeException {

    public UserMessageException(String message) {
        super(message);
    }
}
