/*
 * Wraps a KB profile entry: its name is the profile's label, and equality, generated by Lombok,
 * compares the entry. hasType answers from the entry alone, counting a kind as present when the
 * profile's sample-count map has a key for the type's event kind, so no store lookup is made.
 */
package bd.nexus.view.profileview.selection;

import bd.dbentities.core.DataStore;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.loading.AggregateProfileLoader;

import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;

import lombok.EqualsAndHashCode;

/**
 * A profile stored in the KB; its frequencies are in the system data under its KB id.
 */
@EqualsAndHashCode(callSuper = false)
public class KbProfileIdentifier extends ProfileIdentifier {

    private final OncologyProfileEntry dto;

    public KbProfileIdentifier(OncologyProfileEntry dto) {
        this.dto = dto;
    }

    public OncologyProfileEntry getDto() {
        return dto;
    }

    @Override
    public String getName() {
        return dto.getProfile().getData().getLabel();
    }

    @Override
    public boolean hasType(ProfileEventType type, DataStore store, OrganismInfo organism) {
        return dto.getProfile().getKindSampleCounts().containsKey(type.getEventKind());
    }

    @Override
    public AggregateProfileLoader getLoader() {
        // Always empty, so nothing is loaded from samples for a KB profile.
        return (store, organism, type) -> Optional.empty();
    }

    @Override
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitKbProfile(this);
    }
}
