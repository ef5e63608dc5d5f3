/*
 * Stand-in for the server's path type: the name of a file inside a data store.
 */
package bd.dbentities.core;

import java.util.Objects;

public final class Path {

    private final String name;

    public Path(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
