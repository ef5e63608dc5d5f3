/*
 * A storage key for a view the user named. Equality and hashing use only the name.
 */
package bd.nexus.view.preferences;

import java.util.Objects;

/**
 * A preference view the user saved under a name of their own. Two identifiers with the same name
 * are equal.
 */
public class UserDefinedIdentifier extends PrefStorageIdentifier {

    private final String name;

    public UserDefinedIdentifier(String name) {
        this.name = name;
    }

    @Override
    public PrefStorageScope getScope() {
        return PrefStorageScope.USER_DEFINED;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Never equal to a built-in identifier, even one whose label is the same.
        return o instanceof UserDefinedIdentifier && Objects.equals(name, ((UserDefinedIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which stays consistent with equals.
        return Objects.hashCode(name);
    }
}
