/*
 * Unchecked error carrying only a message, so callers need not declare or catch it.
 */
package bd.domainentities.core;

/**
 * A report template that is asked for but is not stored.
 */
public class MissingReportException extends RuntimeException {

    public MissingReportException(String message) {
        super(message);
    }
}
