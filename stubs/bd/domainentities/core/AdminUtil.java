/*
 * Stand-in for the server's user administration: lists the users the stand-in keeps (users.json in
 * its data folder, see StandInServer).
 */
package bd.domainentities.core;

import bd.dataaccess.standin.StandInServer;

import java.util.List;

import com.google.gson.reflect.TypeToken;

import legacy.bd.util.CompletionException;

public final class AdminUtil {

    private AdminUtil() {
    }

    /** Every user, for an administrator's session. */
    public static UserInfo[] listUsers(NexusUser session) {
        if (!session.adminStore().isAdmin()) {
            throw new CompletionException("Only an administrator may list the users.");
        }
        List<UserRecord> users = StandInServer.read("users.json", new TypeToken<List<UserRecord>>() { }.getType());
        return users.stream()
                .map(u -> new UserInfo(u.name, u.realname, u.email, u.privileges, u.status))
                .toArray(UserInfo[]::new);
    }

    private static final class UserRecord {
        private String name;
        private String realname;
        private String email;
        private int status;
        private List<String> privileges;
    }
}
