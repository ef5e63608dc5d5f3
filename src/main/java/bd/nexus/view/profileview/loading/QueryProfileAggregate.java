/*
 * A ProfileAggregate that also keeps the names of the samples it was built from, for the sample
 * list shown on a label.
 */
package bd.nexus.view.profileview.loading;

import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.model.ProfileAggregate;

/**
 * The frequency profile of loaded samples, with the names of those samples in loading order.
 */
public class QueryProfileAggregate extends ProfileAggregate {

    private final List<String> sampleNames;

    public QueryProfileAggregate(OrganismInfo organism, List<SampleData> samples, ProgressDone progress, List<String> sampleNames) {
        super(organism, samples, progress);
        // The list is copied, so later changes to the caller's list do not reach the aggregate;
        // List.copyOf also rejects null names.
        this.sampleNames = List.copyOf(sampleNames);
    }

    public List<String> getSampleNames() {
        return sampleNames;
    }
}
