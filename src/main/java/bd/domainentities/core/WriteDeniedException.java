/*
 * Unchecked error that carries the holder's user name and host, both in the message as "Being
 * edited by <user> on <host>" and readable separately.
 */
package bd.domainentities.core;

/**
 * A write was refused because another session holds the stage: user() on hostName().
 */
public class WriteDeniedException extends RuntimeException {

    private final String user;
    private final String hostName;

    public WriteDeniedException(String user, String hostName) {
        super("Being edited by " + user + " on " + hostName);
        this.user = user;
        this.hostName = hostName;
    }

    public String user() {
        return user;
    }

    public String hostName() {
        return hostName;
    }
}
