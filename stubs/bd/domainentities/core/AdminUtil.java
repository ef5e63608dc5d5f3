/*
 * Stand-in for the server's user administration: lists, creates and modifies the users the
 * stand-in keeps (users.json in its data folder, see StandInServer).
 */
package bd.domainentities.core;

import bd.dataaccess.standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import legacy.bd.util.CompletionException;

public final class AdminUtil {

    private static final String USERS = "users.json";
    private static final String[] PRIVILEGES = {
            "admin_operations", "process_samples", "upload_samples", "delete_samples", "delete_kb_entries"};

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

    /** The names of the privileges the server can grant, in the order it lists them. */
    public static List<String> privileges() {
        return Arrays.asList(PRIVILEGES);
    }

    /** Refused when the name is empty or another user already has it (compared ignoring case). */
    public static void createUser(NexusUser session, String name, String realname, String email, String password,
                                  List<String> privileges) {
        synchronized (StandInServer.class) {
            List<UserRecord> users = readUsers(session);
            if (name.isEmpty()) {
                throw new CompletionException("A user needs a name.");
            }
            if (users.stream().anyMatch(u -> u.name.equalsIgnoreCase(name))) {
                throw new CompletionException("A user named " + name + " already exists.");
            }
            UserRecord user = new UserRecord();
            user.name = name;
            user.passwordSha256 = StandInServer.sha256(password.toCharArray());
            user.realname = realname;
            user.email = email;
            user.status = 0;
            user.privileges = new ArrayList<>(privileges);
            users.add(user);
            StandInServer.write(USERS, users);
        }
    }

    /** Stores a user's details; status 1 makes the account inactive, 0 active. */
    public static void updateUser(NexusUser session, String name, String realname, String email,
                                  List<String> privileges, int status) {
        synchronized (StandInServer.class) {
            List<UserRecord> users = readUsers(session);
            UserRecord user = find(users, name);
            user.realname = realname;
            user.email = email;
            user.privileges = new ArrayList<>(privileges);
            user.status = status;
            StandInServer.write(USERS, users);
        }
    }

    /** Sets a user's password, as an administrator does without knowing the old one. */
    public static void setPassword(NexusUser session, String name, String password) {
        synchronized (StandInServer.class) {
            List<UserRecord> users = readUsers(session);
            find(users, name).passwordSha256 = StandInServer.sha256(password.toCharArray());
            StandInServer.write(USERS, users);
        }
    }

    private static List<UserRecord> readUsers(NexusUser session) {
        if (!session.adminStore().isAdmin()) {
            throw new CompletionException("Only an administrator may change the users.");
        }
        return StandInServer.read(USERS, new TypeToken<List<UserRecord>>() { }.getType());
    }

    private static UserRecord find(List<UserRecord> users, String name) {
        return users.stream()
                .filter(u -> u.name.equals(name))
                .findFirst()
                .orElseThrow(() -> new CompletionException("The server has no user " + name + "."));
    }


    private static final class UserRecord {
        private String name;
        private String passwordSha256;
        private String realname;
        private String email;
        private int status;
        private List<String> privileges;
    }
}
