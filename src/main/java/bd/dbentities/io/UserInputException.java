/*
 * An unchecked exception for rejected user input; its message gives the reason.
 */
package bd.dbentities.io;

/**
 * Input given by the user that cannot be accepted; the message says why.
 */
public class UserInputException extends RuntimeException {

    public UserInputException(String message) {
        super(message);
    }
}
