/*
 * A closed set of five named privileges, each a single shared instance, so privileges compare by
 * identity. withName maps a server name back to its instance, and NexusUser uses it to turn the
 * stored names into Privilege values.
 */
package bd.domainentities.core;

import java.util.Arrays;
import java.util.List;

/**
 * A right the server grants a user, known by its name.
 */
public final class Privilege {

    private static final Privilege ADMIN_OPERATIONS = new Privilege("admin_operations");
    private static final Privilege PROCESS_SAMPLES = new Privilege("process_samples");
    private static final Privilege UPLOAD_SAMPLES = new Privilege("upload_samples");
    private static final Privilege DELETE_SAMPLES = new Privilege("delete_samples");
    private static final Privilege DELETE_KB_ENTRIES = new Privilege("delete_kb_entries");

    /**
     * withName finds a privilege only if it is in this list; one left out counts as unknown and
     * NexusUser.retrievePrivileges drops it.
     */
    private static final List<Privilege> VALUES = Arrays.asList(
            ADMIN_OPERATIONS, PROCESS_SAMPLES, UPLOAD_SAMPLES, DELETE_SAMPLES, DELETE_KB_ENTRIES);

    private final String name;

    private Privilege(String name) {
        this.name = name;
    }

    public static Privilege admin_operations() {
        return ADMIN_OPERATIONS;
    }

    public static Privilege delete_kb_entries() {
        return DELETE_KB_ENTRIES;
    }

    /** The privilege of that name, or null when there is none. */
    static Privilege withName(String name) {
        return VALUES.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
