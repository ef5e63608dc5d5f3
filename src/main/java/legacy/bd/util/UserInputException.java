/*
 * A checked exception for rejected user input; its message alone tells the user why.
 */
package legacy.bd.util;

/**
 * Input typed or chosen by the user is not acceptable; the message tells the user why.
 */
public class UserInputException extends Exception {

    public UserInputException(String message) {
        super(message);
    }
}
