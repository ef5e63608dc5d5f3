/*
 * Stand-in for the server's administration service: what it tells about a user's rights, from the
 * users the stand-in keeps (users.json in its data folder, see StandInServer).
 */
package bd.dbentities.core;

import bd.dataaccess.standin.StandInServer;

import java.util.List;

import com.google.gson.reflect.TypeToken;

public class AdminStore {

    private static final String ADMIN_PRIVILEGE = "admin_operations";

    private final String user;

    public AdminStore(String user) {
        this.user = user;
    }

    /** Whether the user holds the admin privilege as the server has it now. */
    public boolean isAdmin() {
        List<StandInServer.User> users = StandInServer.read("users.json", new TypeToken<List<StandInServer.User>>() { }.getType());
        return users.stream().anyMatch(u -> u.getName().equals(user) && u.getPrivileges().contains(ADMIN_PRIVILEGE));
    }
}
