/*
 * Holds the process-wide session state behind NexusUser's static methods: one shared instance,
 * MODULE$, keeps the current user and a lazily looked-up local host address. login checks the name
 * and password with StandInServer and replaces the session only when they match, so a failed login
 * leaves any earlier user in place; logout clears it.
 */
package bd.domainentities.core;

import bd.dataaccess.standin.StandInServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

import legacy.bd.util.CompletionException;

/**
 * The logged-in session and the machine it runs on.
 */
public final class NexusUser$ {

    public static final NexusUser$ MODULE$ = new NexusUser$();

    /**
     * volatile, so a login on one thread is seen by user() on other threads without locking.
     */
    private volatile NexusUser user;
    private InetAddress localHost;

    private NexusUser$() {
    }

    /** The logged-in user, null when nobody is logged in. */
    public NexusUser user() {
        return user;
    }

    /**
     * Logs in against the server's users; the session becomes the one user() returns. A wrong
     * name or password is refused with a CompletionException whose message says so.
     */
    public NexusUser login(String name, char[] password) {
        StandInServer.User account = StandInServer.login(name, password);
        if (account == null) {
            throw new CompletionException("Invalid user name or password.");
        }
        user = new NexusUser(account.getName());
        return user;
    }

    public void logout() {
        user = null;
    }

    public String host() {
        return hostName();
    }

    public String hostName() {
        return localHost().getHostName();
    }

    public String hostAddress() {
        return localHost().getHostAddress();
    }

    /**
     * synchronized, so the host lookup runs once; when the local host cannot be resolved, the
     * loopback address is kept instead and later calls never retry.
     */
    private synchronized InetAddress localHost() {
        if (localHost == null) {
            try {
                localHost = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                localHost = InetAddress.getLoopbackAddress();
            }
        }
        return localHost;
    }
}
