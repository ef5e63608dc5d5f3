/*
 * Turns a profile into the aggregate of its samples' calls of one kind for one organism, read from
 * the given data store; each profile kind supplies its own loader.
 */
package bd.nexus.view.profileview.loading;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.ProfileEventType;

import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Loads the calls of the samples behind a profile and sums them into frequencies. Empty when the
 * profile has no samples to load.
 */
public interface AggregateProfileLoader {

    Optional<QueryProfileAggregate> load(DataStore store, OrganismInfo organism, ProfileEventType type);
}
