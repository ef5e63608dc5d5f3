/*
 * The abstract key for a stored set of preferences: its scope plus a name. By default the display
 * label and toString are the name.
 */
package bd.nexus.view.preferences;

/**
 * Names one stored set of review preferences: its scope and, for a user defined view, the name the
 * user gave it. The name is also what is stored as the user's last selected view.
 */
public abstract class PrefStorageIdentifier {

    public abstract PrefStorageScope getScope();

    public abstract String getName();

    public String getDisplayLabel() {
        return getName();
    }

    @Override
    public String toString() {
        return getDisplayLabel();
    }
}
