/*
 * Keeps similar-case results for structural-variant events in a cache keyed by a snapshot of the
 * event id and the current option objects. On a cache miss, an empty placeholder is stored and a
 * background worker is started. When the worker delivers its result, the converted list replaces
 * the placeholder and every registered listener is notified, and the listeners then read the
 * result by calling getCachedOrLaunchQuery again. Gene-disruption types run one query per complete
 * fusion and keep only samples ranked by every fusion query, while other types run one query on
 * the event's first region and length. clearCache drops all entries and notifies listeners, so the
 * next reads launch fresh queries.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.DomainConstants$;
import bd.dbentities.query.QueryClient;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvDeMapData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvDeSampleData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvGdMapData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvGdSampleData;
import bd.dbentities.query.SimilarCaseSvResult.SimilarCaseSvSampleData;
import bd.dbentities.query.SimilarCaseSvResult.SvSimilarCaseDeEventData;
import bd.dbentities.query.SimilarCaseSvResult.SvSimilarCaseGdEventData;
import bd.dbentities.query.sv.GdSvDirection;
import bd.domainentities.core.Note;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.SvSimilarityParams;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

import lombok.Value;

import org.joda.time.DateTime;

public class SvSimCaseQueryManager {

    /**
     * The key relies on the value equality that Lombok generates for SvQuerySnapshot, so changing
     * any option object yields a new key and a new query. Entries for old snapshots stay until
     * clearCache. A value that is an empty list means either a pending query or a query that found
     * nothing.
     */
    private final Map<SvQuerySnapshot, List<SvSimCaseEvent>> queryCache = new HashMap<>();

    /**
     * Listeners get a notification with no arguments, and they must call getCachedOrLaunchQuery to
     * read the data.
     */
    private final List<SvSimSampleQueryFinishedListener> queryFinishedListeners = new ArrayList<>();

    private final String querySampleName;
    private final OrganismInfo organism;
    private final SimilarCasesOptions similarCasesOptions;
    private final DomainQueryClient domainQueryClient;

    /**
     * Listeners respond to the notification by reading again, and every read now misses the cache,
     * so each displayed event's query is relaunched.
     */
    void clearCache() {
        queryCache.clear();
        broadcastQueryFinished();
    }

    public void addQueryFinishedListener(SvSimSampleQueryFinishedListener listener) {
        queryFinishedListeners.add(listener);
    }

    /**
     * Retrieve similar cases for a SV event, using a caching mechanism. If the similar cases
     * are cached, then they will be returned directly, otherwise the query will be launched
     * asynchronously, and an empty collection will be returned. Listen to query finished
     * events to know when the results are available. {@code #clearCache} should be used to
     * trigger the re-execution of queries.
     *
     * @param det SV event details
     * @return cached similar cases if available, or an immutable empty list if not.
     */
    public List<SvSimCaseEvent> getCachedOrLaunchQuery(SvEventDetails det) {

        SvQuerySnapshot querySnapshot = getQuerySnapshot(det);

        List<SvSimCaseEvent> similarEvents = queryCache.get(querySnapshot);

        // A null value only means the snapshot was never requested; an empty list means the query
        // is pending or returned no events.
        if (similarEvents == null) {

            // The placeholder is stored before the worker starts, so repeated calls for the same
            // snapshot while the query runs return the empty list without starting a second query.
            queryCache.put(querySnapshot, Collections.emptyList());
            similarEvents = Collections.emptyList();

            performQuery(querySnapshot, det);
        }

        return similarEvents;

    }

    private void performQuery(SvQuerySnapshot querySnapshot, SvEventDetails det) {

        // The vendor-specific info yields its type through accept, and the result comes back
        // untyped, hence the cast to BngType.
        BngType bngtype =
                (BngType) det.getEvent().getVendorSvInfo().accept(BnSvInfo::getBngType);

        // Gene-disruption types are queried by fusion breakend pairs, and every other type is
        // queried by its region and SV length.
        if (BngType.isGeneDisruptionEventTypeForQuery(bngtype)) {

            new BdProgresslessWorker<List<SimilarCaseSvGdMapData>>() {

                @Override
                protected List<SimilarCaseSvGdMapData> build() {
                    return querySimilarEventsGd(querySnapshot,
                            bngtype,
                            det.getFusions());
                }

                @Override
                protected void use(List<SimilarCaseSvGdMapData> value) {
                    queryFinished(querySnapshot, createGdSimCaseEvents(value));
                }

            }.start();


        } else {

            new BdProgresslessWorker<SimilarCaseSvDeMapData>() {
                // These fields are captured when the worker is created, before it starts. Only the
                // first region is used, and an event with no regions throws
                // IndexOutOfBoundsException here.
                final ChromosomeRegion queryRegion = det.getRegions().get(0);
                final int queryChromIndex = queryRegion.chromosome();
                final int querySvlen = det.getSvLen();

                @Override
                protected SimilarCaseSvDeMapData build() {
                    return querySimilarEventsDe(querySnapshot,
                            bngtype,
                            queryRegion,
                            querySvlen);
                }

                @Override
                protected void use(SimilarCaseSvDeMapData value) {
                    queryFinished(querySnapshot, createDeSimCaseEvents(queryChromIndex, value));
                }

            }.start();
        }

    }

    /**
     * This overwrites the empty placeholder under the same key. If clearCache ran while the query
     * was in flight, the entry is added back for the snapshot taken at launch.
     */
    private void queryFinished(SvQuerySnapshot query, List<SvSimCaseEvent> result) {
        queryCache.put(query, result);
        broadcastQueryFinished();
    }

    /**
     * Perform similar case query for dosage effect SV event
     *
     * @param eventType             Event type
     * @param queryRegion           Query region
     * @param querySvLen            Query SV length
     * @return Simple sample map result
     */
    private SimilarCaseSvDeMapData querySimilarEventsDe(
            SvQuerySnapshot querySnapshot,
            BngType eventType,
            ChromosomeRegion queryRegion,
            int querySvLen) {
        String eventTypeName = eventType.name();

        // The long region coordinates below are cast to int because SvRegionParams takes int
        // values.
        QueryClient.BaseSvParams baseSvParams = querySnapshot.similarityParams.asSvParams();
        QueryClient.SvRegionParams region = new QueryClient.SvRegionParams(
                queryRegion.chromName(),
                (int) queryRegion.start(),
                (int) queryRegion.end());

        Integer limitResults = querySnapshot.presentationParams.resultLimit;
        SimilarCasesOptions.SortKey sortKey = querySnapshot.svParams.getSortKey();

        // Deletions and duplications use del/dup thresholds, and every other dosage-effect type
        // uses the ins/ivd parameter set. Both calls share the region, length, limit and sort key.
        if (BngType.isDelDupEventTypeForQuery(eventType)) {
            QueryClient.SvDelDupParams svParams =
                    querySnapshot.getSvParams().getDelDupParams();

            return domainQueryClient.retrieveSvSamplesWithSimilarCaseDataDelDup(
                    eventTypeName,
                    baseSvParams,
                    region,
                    querySvLen,
                    svParams,
                    limitResults,
                    sortKey.scalaSortKey);
        } else {
            QueryClient.SvInsIvdParams svParams =
                    querySnapshot.getSvParams().getInsIvdParams();

            return domainQueryClient.retrieveSvSamplesWithSimilarCaseDataInsIvd(
                    eventTypeName,
                    baseSvParams,
                    region,
                    querySvLen,
                    svParams,
                    limitResults,
                    sortKey.scalaSortKey);


        }
    }

    /**
     * Perform similar case query for gene disruption SV event
     *
     * @param eventType             Event type
     * @param fusions               Fusion details
     * @return Breakend map results, one per fusion with both breakends present
     */
    private List<SimilarCaseSvGdMapData> querySimilarEventsGd(
            SvQuerySnapshot querySnapshot,
            BngType eventType,
            List<FusionDetails> fusions) {
        String eventTypeName = eventType.name();

        QueryClient.BaseSvParams baseSvParams = querySnapshot.similarityParams.asSvParams();
        QueryClient.SvGdParams svGdParams = querySnapshot.getSvParams().getGdParams();
        Integer limitResults = querySnapshot.presentationParams.resultLimit;
        SimilarCasesOptions.SortKey sortKey = querySnapshot.svParams.getSortKey();

        List<SimilarCaseSvGdMapData> queryFusionResult = new ArrayList<>();

        // Each fusion that has both breakends produces one blocking query inside build. Fusions
        // missing either breakend are skipped, so the returned list can be empty, and
        // createGdSimCaseEvents then yields no events.
        for (FusionDetails fus : fusions) {

            if (fus.getBreakEnd1().isPresent() && fus.getBreakEnd2().isPresent()) {

                SvBreakEndDetails bnd1 = fus.getBreakEnd1().get();
                SvBreakEndDetails bnd2 = fus.getBreakEnd2().get();

                QueryClient.SvRegionParams region1 = new QueryClient.SvRegionParams(
                        bnd1.getChromName(),
                        (int) bnd1.getStart(),
                        (int) bnd1.getEnd());
                GdSvDirection direction1 = toGdSvDirection(bnd1);

                QueryClient.SvRegionParams region2 = new QueryClient.SvRegionParams(
                        bnd2.getChromName(),
                        (int) bnd2.getStart(),
                        (int) bnd2.getEnd());
                GdSvDirection direction2 = toGdSvDirection(bnd2);

                SimilarCaseSvGdMapData simEventsForFusion =
                        domainQueryClient.retrieveSvSamplesWithSimilarCaseData(
                                eventTypeName,
                                baseSvParams,
                                region1,
                                direction1,
                                region2,
                                direction2,
                                svGdParams,
                                limitResults,
                                sortKey.scalaSortKey);

                queryFusionResult.add(simEventsForFusion);

            }
        }

        return queryFusionResult;
    }

    /**
     * A breakend with no direction maps to NONE. LEFT and RIGHT map to the constants of the same
     * name, and any other Direction constant throws IllegalArgumentException.
     */
    private GdSvDirection toGdSvDirection(SvBreakEndDetails bnd) {

        Optional<SvBreakEnd.Direction> optSvDirection =
                bnd.getRawBnd().getDirection();

        GdSvDirection gdSvDirection;

        if (optSvDirection.isPresent()) {

            SvBreakEnd.Direction svDirection = optSvDirection.get();

            switch (svDirection) {
                case LEFT:
                    gdSvDirection = GdSvDirection.LEFT;
                    break;
                case RIGHT:
                    gdSvDirection = GdSvDirection.RIGHT;
                    break;
                default:
                    String msg = "Unexpected SvBreakEnd.Direction: " + svDirection;
                    throw new IllegalArgumentException(msg);
            }
        } else {
            gdSvDirection = GdSvDirection.NONE;
        }

        return gdSvDirection;
    }

    /**
     * Convert the simple sample map result to list of {@link SvSimCaseEvent}.
     *
     * @param queryChromIndex query chromosome index
     * @param simDosageEffectSamples similar dosage effect samples data
     * @return list of {@link SvSimCaseEvent}
     */
    private List<SvSimCaseEvent> createDeSimCaseEvents(
            int queryChromIndex,
            SimilarCaseSvDeMapData simDosageEffectSamples) {

        List<SvSimCaseEvent> result = new ArrayList<>();

        // The loop follows the server's rank order, so the output keeps that ranking, with each
        // sample's events kept together.
        for (String simSampleName : simDosageEffectSamples.getSamplesByRankOrder()) {

            SimilarCaseSvDeSampleData simSampleData =
                    simDosageEffectSamples.getData().get(simSampleName);

            // Query sample may be in results. Exclude it
            if(! querySampleName.equals(simSampleName)) {

                SimCaseSample simSample =
                        createSimCaseSample(simSampleName, simSampleData);

                List<SvSimilarCaseDeEventData> eventList = simSampleData.getEventDataList();

                for (SvSimilarCaseDeEventData eventData : eventList) {

                    // Every returned event is placed on the query's chromosome index; only the
                    // start and end come from the result. For example, a query on chromosome index
                    // 3 with a result of start 1000 and end 5000 gives a region from 1000 to 5000
                    // on index 3.
                    ChromosomeRegion reg =
                            new ChromosomeRegion(organism,
                                    queryChromIndex,
                                    (long) eventData.getStart(),
                                    (long) eventData.getEnd());

                    SimCaseEvent simSampleEvent =
                            new SimCaseEvent(simSample,
                                    eventData.getClassification(),
                                    Note.parseNotes(eventData.getNotes()));

                    // Dosage-effect events have a single region, so the second region is null.
                    SvSimCaseEvent svSimCaseEvent =
                            new SvSimCaseEvent(UUID.fromString(eventData.getUuid()),
                                    reg,
                                    null,
                                    simSampleEvent);

                    result.add(svSimCaseEvent);
                }
            }
        }

        return result;
    }

    /**
     * Convert the breakend map results to list of {@link SvSimCaseEvent}.
     *
     * @param simGeneDisruptSamples similar gene disruption samples data
     * @return list of {@link SvSimCaseEvent}
     */
    private List<SvSimCaseEvent> createGdSimCaseEvents(
            List<SimilarCaseSvGdMapData> simGeneDisruptSamples) {

        List<SvSimCaseEvent> result = new ArrayList<>();

        // This early return is required because both helpers below call iterator.next()
        // unconditionally and would throw NoSuchElementException on an empty list.
        if (simGeneDisruptSamples.isEmpty()) {
            return result;
        }

        // The intersection is computed before merging, and merging mutates the first result.
        // Example: fusion A ranks [s1, s2, s3] and fusion B ranks [s3, s1]; retainAll leaves [s1,
        // s3] in A's order.
        List<String> sampleNamesInOrder = intersectGdSampleNamesInOrder(simGeneDisruptSamples);

        // The merged map must hold data for every name kept by the intersection, because the
        // lookup below uses its entries directly.
        SimilarCaseSvGdMapData singleMap = mergeAllGdQueryResultEvents(simGeneDisruptSamples);

        for (String simSampleName : sampleNamesInOrder) {

            SimilarCaseSvGdSampleData simSampleData =
                    singleMap.getData().get(simSampleName);

            // Query sample may be in results. Exclude it
            if(! querySampleName.equals(simSampleName)) {

                SimCaseSample simSample =
                        createSimCaseSample(simSampleName, simSampleData);

                List<SvSimilarCaseGdEventData> eventList = simSampleData.getEventDataList();

                for (SvSimilarCaseGdEventData eventData : eventList) {

                    // ChromosomeRegion.create can throw the checked DataCheckException for a bad
                    // chromosome or bad coordinates. It is rethrown unchecked, which ends the
                    // conversion inside the worker's use step. queryFinished is then never called,
                    // and the empty placeholder stays cached.
                    try {
                        ChromosomeRegion reg1 =
                                ChromosomeRegion.create(organism,
                                        eventData.getChr1(),
                                        eventData.getStart1(),
                                        eventData.getEnd1());

                        ChromosomeRegion reg2 =
                                ChromosomeRegion.create(organism,
                                        eventData.getChr2(),
                                        eventData.getStart2(),
                                        eventData.getEnd2());

                        SimCaseEvent simCaseEvent =
                                new SimCaseEvent(simSample,
                                        eventData.getClassification(),
                                        Note.parseNotes(eventData.getNotes()));

                        // Gene-disruption events carry both breakend regions, unlike dosage-effect
                        // events.
                        SvSimCaseEvent svSimCaseEvent =
                                new SvSimCaseEvent(UUID.fromString(eventData.getUuid()),
                                        reg1,
                                        reg2,
                                        simCaseEvent);

                        result.add(svSimCaseEvent);

                    } catch (DataCheckException e) {
                        throw new IllegalStateException(e);
                    }

                }
            }
        }

        return result;
    }

    /**
     * Create a {@link SimCaseSample} object from data in the {@link SimilarCaseSvSampleData}
     * object.
     *
     * @param simSampleName sample name
     * @param simSampleData similar case sample data
     * @return {@link SimCaseSample} object
     */
    private SimCaseSample createSimCaseSample(
            String simSampleName,
            SimilarCaseSvSampleData<?> simSampleData) {

        // Each factor value is cast to String, so a factor with a non-string value throws
        // ClassCastException.
        Map<String, String> factors =
            castFactorMapValuesToString(simSampleData.getFactors());

        // The processed timestamp goes through a Joda DateTime to get a java.util.Date.
        Date processedDate =
                new DateTime(simSampleData.getProcessedTimeStamp()).toDate();

        String sampleType = simSampleData.getSampleType();

        // Gender is read from the factors under the domain's gender key, and it is null when the
        // sample has no such factor.
        String gender =
                factors.get(DomainConstants$.MODULE$.SAMPLE_GENDER());

        return new SimCaseSample(simSampleName,
                factors,
                processedDate,
                sampleType,
                gender);

    }

    /**
     * If there are multiple fusions and so multiple query results then merge the
     * individual results into one. The result returned will be mutated to include all events from
     * the individual results. There must be at least one query result.
     *
     * @param simCaseSamples one or more individual query results
     * @return resulting query results with all events merged in
     */
    private SimilarCaseSvGdMapData mergeAllGdQueryResultEvents(
            List<SimilarCaseSvGdMapData> simCaseSamples) {

        // Precondition: the list is not empty. The first element is mutated in place and returned,
        // so the caller's first list entry becomes the merged result.
        Iterator<SimilarCaseSvGdMapData> iterator = simCaseSamples.iterator();

        SimilarCaseSvGdMapData mergedResult = iterator.next();

        while (iterator.hasNext()) {
            mergedResult.mergeIn(iterator.next());
        }

        return mergedResult;
    }

    /**
     * Find the intersection of sample names in the provided query results and then return
     * the names ordered by rank within the result.
     *
     * @param simCaseSamples one or more individual query results
     * @return intersected sample names
     */
    private List<String> intersectGdSampleNamesInOrder(
            List<SimilarCaseSvGdMapData> simCaseSamples) {

        Iterator<SimilarCaseSvGdMapData> iterator = simCaseSamples.iterator();

        // The order comes from the first result's ranking. retainAll drops names missing from any
        // later result but keeps the surviving names in place.
        List<String> resultIntersect = iterator.next().getSamplesByRankOrder();

        while (iterator.hasNext()) {
            SimilarCaseSvGdMapData simCase = iterator.next();
            resultIntersect.retainAll(simCase.getSamplesByRankOrder());
        }

        return resultIntersect;
    }

    /**
     * The copy only changes the declared value type, and the keys stay the same.
     */
    private Map<String, String> castFactorMapValuesToString(
            Map<String, Object> map) {

        Map<String, String> result = new HashMap<>();
        for(Map.Entry<String, Object>entry : map.entrySet()) {
            result.put(entry.getKey(), (String)entry.getValue());
        }

        return result;
    }

    /**
     * The options are read at call time, so the snapshot refers to whatever objects
     * similarCasesOptions returns now, and later option changes produce a different key.
     */
    private SvQuerySnapshot getQuerySnapshot(SvEventDetails det) {

        return new SvQuerySnapshot(
                det.getUid(),
                similarCasesOptions.getSimilarityParams(),
                similarCasesOptions.getSvSimilarityParams(),
                similarCasesOptions.getPresentationParams());
    }


    /**
     * Listeners are called synchronously, in registration order, on whatever thread calls this
     * method.
     */
    private void broadcastQueryFinished() {

        queryFinishedListeners.forEach(
                SvSimSampleQueryFinishedListener::svSimCasesQueryFinished);

    }

    @Value
    private static class SvQuerySnapshot {

        UUID eventUid;
        SimilarCasesOptions.SimilarityParams similarityParams;
        SvSimilarityParams svParams;
        SimilarCasesOptions.PresentationParams presentationParams;
    }


    /**
     * querySampleName must not be null, because it is the receiver of equals during result
     * conversion.
     */
    public SvSimCaseQueryManager(String querySampleName,
                                 OrganismInfo organism,
                                 SimilarCasesOptions similarCasesOptions,
                                 DomainQueryClient domainQueryClient) {
        this.querySampleName = querySampleName;
        this.organism = organism;
        this.similarCasesOptions = similarCasesOptions;
        this.domainQueryClient = domainQueryClient;
    }

    /**
     * The callback carries no data, so implementations must call getCachedOrLaunchQuery to get the
     * new results.
     */
    public interface SvSimSampleQueryFinishedListener {
         void svSimCasesQueryFinished();
    }
}
