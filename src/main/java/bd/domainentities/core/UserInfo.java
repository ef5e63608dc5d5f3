/*
 * Immutable holder of one account's name, contact details, privilege names and status code, all
 * set by the constructor; the privileges list is kept as given, not copied, so the caller's later
 * changes to it show here.
 */
package bd.domainentities.core;

import java.util.List;

/**
 * A user account as the server lists it for administration.
 */
public class UserInfo {

    private final String username;
    private final String realname;
    private final String email;
    private final List<String> privileges;
    private final int status;

    public UserInfo(String username, String realname, String email, List<String> privileges, int status) {
        this.username = username;
        this.realname = realname;
        this.email = email;
        this.privileges = privileges;
        this.status = status;
    }

    public String username() {
        return username;
    }

    public String realname() {
        return realname;
    }

    public String email() {
        return email;
    }

    public List<String> privileges() {
        return privileges;
    }

    /** 1 for an inactive account, 0 for an active one. */
    public int status() {
        return status;
    }

    /**
     * Exact, case-sensitive match against the privilege names through List.contains.
     */
    public boolean hasPrivilege(String privilege) {
        return privileges.contains(privilege);
    }
}
