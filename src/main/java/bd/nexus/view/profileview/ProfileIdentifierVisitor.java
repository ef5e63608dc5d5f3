/*
 * Visitor over the kinds of profile identifier, each method returning a T: KB profiles, query
 * aggregates and file aggregates have methods of their own, and any other identifier goes to
 * visitDefault.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

/**
 * Does something different for each kind of profile. Kinds without a method of their own go to
 * visitDefault.
 */
public interface ProfileIdentifierVisitor<T> {

    T visitKbProfile(KbProfileIdentifier profId);

    T visitQueryAggregate(QueryAggregateIdentifier profId);

    T visitFileAggregate(FileProfileIdentifier profId);

    T visitDefault(ProfileIdentifier profId);
}
