/*
 * Loads an aggregate from a list of sample names, which are read from the supplier on each load,
 * so a changed source is picked up. Each name is looked up in the system project, and a sample is
 * kept only if it exists, is processed and has calls of the requested kind. Each kept name is
 * stored beside its data in the same order. If no sample qualifies, the result is empty rather
 * than an aggregate of nothing.
 */
package bd.nexus.view.profileview.loading;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.view.profileview.ProfileEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.data.SampleData;

import scala.Option;

/**
 * Loads named samples of the system project, skipping names without a stored sample and samples
 * without processed calls of the kind, as AggregateLoader does for a query's samples.
 */
public class SampleListLoader implements AggregateProfileLoader {

    private final Supplier<List<String>> sampleNames;

    public SampleListLoader(Supplier<List<String>> sampleNames) {
        this.sampleNames = sampleNames;
    }

    @Override
    public Optional<QueryProfileAggregate> load(DataStore store, OrganismInfo organism, ProfileEventType type) {
        Project project = Project.systemProject(store);
        List<SampleData> data = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Names are not deduplicated here, so a name listed twice adds its sample twice.
        for (String name : sampleNames.get()) {
            Option<Sample> sample = project.existingSample(name);
            if (sample.isDefined() && hasCalls(sample.get(), type)) {
                data.add(sampleData(sample.get(), organism, type));
                names.add(name);
            }
        }
        if (data.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new QueryProfileAggregate(organism, data, new AbsorbingProgressDone(), names));
    }

    public static boolean hasCalls(Sample sample, ProfileEventType type) {
        if (!sample.dnaData().isProcessed()) {
            return false;
        }
        // CNV asks for copy-number calls and every other type asks for SNP calls; an unprocessed
        // sample fails either way.
        return type == ProfileEventType.CNV
                ? sample.dnaData().hasCNCalls()
                : sample.dnaData().hasSNPCalls();
    }

    private static SampleData sampleData(Sample sample, OrganismInfo organism, ProfileEventType type) {
        ValuedGenome<Integer> cn = ProfileSampleLoader.loadCopyNumberCalls(sample, organism);
        // Copy-number calls are always loaded. SNP calls are loaded only for AOH and are passed
        // through AggregateLoader's filter together with those copy-number calls; other types get
        // an empty SNP genome.
        ValuedGenome<Integer> snp = type == ProfileEventType.AOH
                ? new AggregateLoader(null).filterSnpCallsOverlappingLoss(ProfileSampleLoader.loadZygosityCalls(sample, organism), cn, organism)
                : ProfileSampleLoader.emptyVG(organism);
        return new SampleData(cn, snp);
    }
}
