/*
 * A checked exception for data that fails a consistency check, carrying only a message.
 */
package legacy.bd.util;

/**
 * Data failed a consistency check, such as a region outside its chromosome.
 */
public class DataCheckException extends Exception {

    public DataCheckException(String message) {
        super(message);
    }
}
