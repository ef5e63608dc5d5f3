/*
 * Identifies an aggregate by a saved query. Each getLoader call builds a new AggregateLoader for
 * it, and hasType always answers true because the query's samples are known only once it runs.
 */
package bd.nexus.view.profileview.selection;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.loading.AggregateLoader;
import bd.nexus.view.profileview.loading.AggregateProfileLoader;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * An aggregate of the samples a saved aggregate query finds, searched again when loaded.
 */
public class QueryAggregateIdentifier extends ProfileIdentifier {

    private final SampleAggregateQuery query;

    public QueryAggregateIdentifier(SampleAggregateQuery query) {
        this.query = query;
    }

    public SampleAggregateQuery getQuery() {
        return query;
    }

    @Override
    public String getName() {
        return query.name();
    }

    @Override
    public boolean hasType(ProfileEventType type, DataStore store, OrganismInfo organism) {
        return true;
    }

    @Override
    public AggregateProfileLoader getLoader() {
        return new AggregateLoader(query);
    }

    @Override
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitQueryAggregate(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only the query's name, so two identifiers whose queries share
        // a name count as the same profile, whatever else the queries hold.
        return obj instanceof QueryAggregateIdentifier && ((QueryAggregateIdentifier) obj).getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
