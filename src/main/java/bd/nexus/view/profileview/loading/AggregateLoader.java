/*
 * Turns a saved sample aggregate query into a QueryProfileAggregate for one profile event type. It
 * runs the query against the system project's samples and keeps only processed samples that hold
 * data for that type. For each kept sample it loads copy-number calls. For AOH it also loads
 * zygosity calls, trimmed where they meet a downstream copy-number loss. Sample data and names are
 * built from the same filtered list, so their indexes line up.
 */
package bd.nexus.view.profileview.loading;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.core.DataStore;
import bd.domainentities.core.BdJsonEntity;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.AttributeQueryMenu;
import bd.nexus.CancerTypeQueryMenu;
import bd.nexus.SampleSearch;
import bd.nexus.SampleSearchBuilder;
import bd.nexus.view.profileview.ProfileEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.data.SampleData;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.immutable.Map;

/**
 * Loads the profile aggregate of a sample aggregate query.
 */
public class AggregateLoader implements AggregateProfileLoader
{
    private final SampleAggregateQuery query;

    @Override
    public Optional<QueryProfileAggregate> load(DataStore store, OrganismInfo organism, ProfileEventType type)
    {
        // Filtering happens before both the data load and the name mapping. This keeps
        // sampleDataList and sampleNames the same length and in the same order.
        List<Sample> sampleList = Collections.unmodifiableList(queryAggregate(Project.systemProject(store), query)
                .stream()
                .filter( s -> acceptSample(s,type))
                .collect(Collectors.toList()));

        List<SampleData> sampleDataList = getAggProfile(sampleList,organism, type);
        List<String> sampleNames = sampleList.stream().map(BdJsonEntity::name).collect(Collectors.toList());

        QueryProfileAggregate aggregate = new QueryProfileAggregate(organism, sampleDataList, new AbsorbingProgressDone(), sampleNames);

        // The result is always present. A query missing required fields, or one matching no
        // samples, yields an aggregate with empty lists rather than an empty Optional.
        return Optional.of(aggregate);
    }

    private List<SampleData> getAggProfile(List<Sample> ls, OrganismInfo organism, ProfileEventType type)
    {
        List<SampleData> result = new ArrayList<>();
        for(Sample s : ls)
        {
            result.add(sampleData(s,organism,type));
        }
        return result;
    }

    private boolean acceptSample(Sample s, ProfileEventType type)
    {
        // Unprocessed samples are always skipped. After that, only CNV and AOH types can accept a
        // sample; any other type rejects every sample.
        if( !s.dnaData().isProcessed() )
            return false;

        if( type == ProfileEventType.CNV )
            return s.dnaData().hasProbes() || s.dnaData().hasCNCalls();

        if( type == ProfileEventType.AOH )
            return s.dnaData().hasSNPProbes() || s.dnaData().hasSNPCalls();

        return false;

    }
    private List<Sample> queryAggregate(Project p, SampleAggregateQuery preQuery)
    {
        Map<String, String> sampleTypeMap = preQuery.getSampleTypeMap();
        java.util.Map<String, List<String>> attribMap = preQuery.getAttributeQuery();
        Option<String[]> oncoTypes = preQuery.getOncoTreeCancerTypes();
        Option<String[]> whoTypes = preQuery.getWhoCancerTypes();

        // All four parts must be present: a non-null, non-empty sample type map and both cancer
        // type lists. If any is missing, the search is skipped, a warning is logged and no samples
        // come back.
        if( (sampleTypeMap != null) &&
            !sampleTypeMap.isEmpty() &&
            oncoTypes.isDefined() &&
            whoTypes.isDefined() )
        {
            SampleSearchBuilder builder = new SampleSearchBuilder(p, JavaConversions.asJavaMap(sampleTypeMap))
                    .setQuery(preQuery.getQueryString())
                    .setAttributeQuery(
                            AttributeQueryMenu.attributeMapToQueryString(attribMap)
                    )
                    .setCancerTypeQuery(
                            CancerTypeQueryMenu.getQuery(
                                Arrays.asList(oncoTypes.get()),
                                Arrays.asList(whoTypes.get()))
                    );

            SampleSearch search = builder.create();

            SampleSearch.Result r = search.retrieveProjectSamples(BdExecutorUtils.threadPool);

            return r.getSamples();
        }
        else
        {
            Logger.getLogger(getClass().getPackage().getName()).warning("aggregate query \"" + preQuery.name() + "\" did not contain required fields");
            return Collections.emptyList();
        }
    }

    private SampleData sampleData(Sample s, OrganismInfo organism, ProfileEventType type)
    {
        ValuedGenome<Integer> cnData = ProfileSampleLoader.loadCopyNumberCalls(s,organism);

        // Zygosity calls are loaded only for AOH. For other types the SNP slot holds an empty
        // genome for the organism, so SampleData always has both parts.
        ValuedGenome<Integer> snpData =
                (type == ProfileEventType.AOH) ?
                        filterSnpCallsOverlappingLoss(ProfileSampleLoader.loadZygosityCalls(s,organism),cnData,organism)
                        : ProfileSampleLoader.emptyVG(organism);

        return new SampleData(cnData, snpData);
    }

    public ValuedGenome<Integer> filterSnpCallsOverlappingLoss(ValuedGenome<Integer> zygosity,
                                                               ValuedGenome<Integer> cn,
                                                               OrganismInfo org)
    {

        ValuedRegionListBuilder<Integer> builder = ValuedRegionLists.create(org);

        // Each chromosome index is filtered on its own, and the survivors go into one builder. The
        // result keeps the organism's chromosome layout.
        for (int chromIndex = 0; chromIndex < org.chromosomes().length; ++chromIndex)
            filterChromSnpCallsOverlappingLoss(builder, cn.get(chromIndex), zygosity.get(chromIndex));

        return new ValuedGenome<>(org, builder.extract());
    }

    private void filterChromSnpCallsOverlappingLoss(ValuedRegionListBuilder<Integer> builder, ValuedRegionList<Integer> chromCn, ValuedRegionList<Integer> chromZg)
    {
        // cnIndex is kept across SNP calls. Both lists are walked forward once, so the scan relies
        // on each chromosome's calls being in position order. A found loss is not stepped past, so
        // the next SNP call can be checked against it again.
        int cnIndex = 0;
        for (ValuedRegion<Integer> snpCall : chromZg)
        {
            double snpCallEnd = snpCall.getRegion().end();

            ChromosomeRegion nearestDownstreamLoss = null;
            for (; cnIndex < chromCn.size(); ++cnIndex)
            {
                ValuedRegion<Integer> cnCall = chromCn.get(cnIndex);
                // A loss is any copy-number call with a negative value. The first loss whose end
                // is at or past the SNP call's end counts as the nearest downstream loss.
                if ((cnCall.getValue() < 0) && (snpCallEnd <= cnCall.getRegion().end()))
                {
                    nearestDownstreamLoss = cnCall.getRegion();
                    break;
                }
            }
            //Only use event if it occurs before nearest downstream loss or there are no downstream losses in the chromosome
            if ((nearestDownstreamLoss == null) || (snpCall.getRegion().start() < nearestDownstreamLoss.start()))
                builder.add(snpCall);
        }
    }

    public AggregateLoader(SampleAggregateQuery query)
    {
        this.query = query;
    }
}
