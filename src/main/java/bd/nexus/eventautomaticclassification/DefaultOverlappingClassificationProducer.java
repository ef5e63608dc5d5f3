/*
 * Collects how other samples classified events overlapping a given region. The one method queries
 * the QueryClient with this build's sample types, sorted by similarity, and picks the
 * sequence-variant query when the event type names one. It then turns every event of every other
 * sample into a valued region whose value is its classification.
 */
package bd.nexus.eventautomaticclassification;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.query.QueryClient;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.query.SamplesWithSimilarCaseData;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

import scala.Enumeration;
import scala.Option;
import scala.collection.JavaConversions;

/**
 * The similar cases of a sample are the other processed samples of the sample types of its build,
 * duplicates left out. Sequence variants match by kind and position, not by allele.
 */
public class DefaultOverlappingClassificationProducer implements OverlappingClassificationProducer {

    /**
     * Name of the sample being classified, compared by equals to drop its own events from the
     * results.
     */
    private final String sampleName;
    private final String build;
    private final SampleTypeNamesCache sampleTypeNamesCache;
    private final QueryClient queryClient;

    public DefaultOverlappingClassificationProducer(String sampleName, String build,
                                                    SampleTypeNamesCache sampleTypeNamesCache,
                                                    QueryClient queryClient) {
        this.sampleName = sampleName;
        this.build = build;
        this.sampleTypeNamesCache = sampleTypeNamesCache;
        this.queryClient = queryClient;
    }

    @Override
    public ValuedRegionList<String> getOverlappingClassifications(String eventType, ChromosomeRegion region) {
        List<String> sampleTypes = sampleTypeNamesCache.getSampleTypeNames(build);
        QueryClient.SimilarityParams params = new QueryClient.SimilarityParams(
                sampleTypes.toArray(new String[0]), Option.empty(), false, false, false);
        // The chromosome name is lowercased before querying, and start and end are narrowed from
        // the region's coordinates to int.
        String chromosome = region.chromName().toLowerCase();
        int start = (int) region.start();
        int end = (int) region.end();
        Enumeration.Value sortKey = QueryClient.SortKey$.MODULE$.SIMILARITY();
        // A defined Option from getSeqVarEvent selects the sequence-variant query, whose two extra
        // string arguments are passed as empty strings; any other event type goes to the general
        // query.
        SamplesWithSimilarCaseData similar = SeqVarConstants.getSeqVarEvent(eventType).isDefined()
                ? queryClient.retrieveSeqvarSamplesWithSimilarCaseData(eventType, chromosome, start, end, "", "",
                        params, null, sortKey)
                : queryClient.retrieveSamplesWithSimilarCaseData(eventType, chromosome, start, end, params, null, sortKey);
        ValuedRegionListBuilder<String> events = ValuedRegionLists.create(region.getOrganism());
        for (String sample : JavaConversions.seqAsJavaList(similar.getSamples())) {
            // Without this skip, the sample's own events would count as a similar case of itself.
            if (sample.equals(sampleName)) {
                continue;
            }
            // get() on the Scala Option throws NoSuchElementException if no iterator exists for a
            // sample that getSamples listed.
            SamplesWithSimilarCaseData.DataIterator it = similar.getDataIterator(sample).get();
            while (it.hasNext()) {
                SamplesWithSimilarCaseData.RegClsNotesData event = it.next();
                // Each event keeps its own start and end but takes organism and chromosome from
                // the query region.
                events.add(ValuedRegions.create(region.getOrganism(), region.chromosome(), event.start(), event.end(),
                        event.classification()));
            }
        }
        return events.extract();
    }
}
