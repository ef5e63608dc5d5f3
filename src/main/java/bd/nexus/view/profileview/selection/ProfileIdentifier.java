/*
 * Base of the profile kinds. Callers dispatch on the kind through acceptVisitor, which subclasses
 * override to reach their own visit method.
 */
package bd.nexus.view.profileview.selection;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.loading.AggregateProfileLoader;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A profile the aggregate view can show: a KB profile, a saved aggregate query, the samples named
 * in a file, or a single sample. Equal identifiers name the same profile.
 */
public abstract class ProfileIdentifier {

    public abstract String getName();

    /** Whether the profile has calls of that kind to show. */
    public abstract boolean hasType(ProfileEventType type, DataStore store, OrganismInfo organism);

    /** Loads the samples' calls behind the profile; KB profiles have only frequencies and none. */
    public abstract AggregateProfileLoader getLoader();

    /**
     * Kinds that do not override this method, such as a single sample, reach visitDefault.
     */
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitDefault(this);
    }
}
