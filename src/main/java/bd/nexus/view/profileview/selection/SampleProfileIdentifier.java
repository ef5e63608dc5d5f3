/*
 * Shows one sample as a profile by giving SampleListLoader a list that holds just its name, so it
 * loads like a file aggregate of one line. Equality compares the sample name.
 */
package bd.nexus.view.profileview.selection;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.loading.AggregateProfileLoader;
import bd.nexus.view.profileview.loading.SampleListLoader;

import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

import lombok.EqualsAndHashCode;
import scala.Option;

/**
 * A single sample shown as a profile: its calls are frequencies of 0 or 1.
 */
@EqualsAndHashCode(callSuper = false)
public class SampleProfileIdentifier extends ProfileIdentifier {

    private final String sampleName;

    public SampleProfileIdentifier(String sampleName) {
        this.sampleName = sampleName;
    }

    @Override
    public String getName() {
        return sampleName;
    }

    @Override
    public boolean hasType(ProfileEventType type, DataStore store, OrganismInfo organism) {
        // The sample is looked up in the store on every call; a missing sample, or one without
        // processed calls of the type, has no track of that type.
        Option<Sample> sample = Project.systemProject(store).existingSample(sampleName);
        return sample.isDefined() && SampleListLoader.hasCalls(sample.get(), type);
    }

    @Override
    public AggregateProfileLoader getLoader() {
        return new SampleListLoader(() -> List.of(sampleName));
    }
}
