/*
 * Caches, per chromosome, how many matching samples exist for each call of the current sample:
 * copy-number and SNP calls by type and region, sequence variants by region and alternate allele,
 * and structural variants by UUID. Loading runs through an internal queue of tasks. Each task's
 * build() queries the DomainQueryClient or Project, and its use() stores the result in the matches
 * map or in sampleCount. The queue starts one task at a time, moving on from each task's later()
 * hook. It tells weakly held listeners when work starts, after each task, and when the queue
 * empties. Lookups return null for a chromosome until its task has stored a result.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.EventConstants;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.domainentities.query.NumberOfMatchedSamples;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * NOT thread-safe. Chromosome requests are queued and run one after another
 * by a single background worker.
 */
public class MatchingSampleCountDataManager {


    /**
     * Maps query event type strings to the call type whose map receives them; getMatchesResult
     * drops any event type missing from this map.
     */
    private static final Map<String, CallDetails.CallType> eventTypeMap = createEventTypeMap();

    private final SimilarCasesOptions similarCasesOptions;
    /**
     * Keyed by chromosome name as given by ChromosomeInfo, not the lower-cased form sent to the
     * queries. A chromosome is absent until its task's use() runs, and again after reset removes
     * it.
     */
    private final Map<String, PerChromMatchMap> matches = new HashMap<>();
    private final DomainQueryClient queryClient;
    private final Project project;
    private final Sample sample;
    private final OrganismInfo org;
    private final UpdateQueue updateQueue;
    /**
     * Stays -1 until the sample-count task's use() stores a value.
     */
    private int sampleCount = -1;

    MatchingSampleCountDataManager(Sample sample, OrganismInfo org,
            final DomainQueryClient queryClient, final Project project,
            final SimilarCasesOptions similarCasesOptions) {
        this.similarCasesOptions = similarCasesOptions;
        this.queryClient = queryClient;
        this.project = project;
        this.sample = sample;
        this.org = org;
        this.updateQueue = new UpdateQueue();
        // Queues every chromosome of the organism, because matches is still empty here, so loading
        // starts during construction.
        updateAll();
    }

    /**
     * Only CN and SNP have region maps, so any other call type gives null, as does a chromosome
     * that is not loaded yet.
     */
    private Integer getCount(ChromosomeRegion reg, CallDetails.CallType callType) {
        String chr = reg.chromName();
        PerChromMatchMap perChr = matches.get(chr);
        if (perChr != null) {
            return perChr.getArrayOrNull(callType, reg);
        }
        return null;
    }

    /**
     * The key lower-cases the allele, so a lookup finds the count whatever case the allele is
     * written in.
     */
    private Integer getCountSeqvar(ChromosomeRegion reg, String alt) {
        String chr = reg.chromName();
        PerChromMatchMap perChr = matches.get(chr);
        if (perChr != null) {
            return perChr.getSeqvarOrNull(reg, alt);
        }
        return null;
    }

    /**
     * Null when the chromosome is not loaded, or when the UUID had no entry in the structural
     * variant query result.
     */
    public Integer getCountSv(String chr, UUID uuid) {
        PerChromMatchMap perChr = matches.get(chr);
        if (perChr != null) {
            return matches.get(chr).getSvOrNull(uuid);
        }
        return null;
    }

    /**
     * Counts the event's own sample on top of its matches, using the chromosome of its first
     * region. For example, a stored count of 4 gives 5, and null stays null.
     */
    public Integer getCountWithSelfIncluded(SvEventDetails det) {
        Integer count = getCountSv(det.getRegions().get(0).chromName(), det.getUid());
        if (count != null) {
            ++count;
        }
        return count;
    }

    /**
     * SEQVAR calls are looked up by region and alt allele; every other call type goes to the
     * per-type region map.
     */
    public Integer getCount(CallDetails det) {
        if (det.callType == CallDetails.CallType.SEQVAR) {
            return getCountSeqvar(det.getRegion(), det.sequenceVariant.getAltAllele());
        }
        return getCount(det.getRegion(), det.getCallType());
    }

    /**
     * Splits on call type the same way as getCount, then adds one to any non-null result.
     */
    public Integer getCountWithSelfIncluded(CallDetails det) {
        if (det.callType == CallDetails.CallType.SEQVAR) {
            return getSeqvarCountWithSelfIncluded(det.getRegion(), det.sequenceVariant.getAltAllele());
        }
        return getCountWithSelfIncluded(det.getRegion(), det.callType);
    }

    public Integer getCountWithSelfIncluded(ChromosomeRegion reg, CallDetails.CallType callType) {
        Integer count = getCount(reg, callType);
        if (count != null) {
            ++count;
        }
        return count;
    }

    public Integer getSeqvarCountWithSelfIncluded(ChromosomeRegion reg, String alt) {
        Integer count = getCountSeqvar(reg, alt);
        if (count != null) {
            ++count;
        }
        return count;
    }

    /**
     * Returns -1 until the first sample-count task has finished.
     */
    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * Skips chromosomes already cached. A chromosome still waiting in the queue is moved to the
     * tail by enqueue rather than added twice.
     */
    private void qLoadAll() {
        for (ChromosomeInfo chrInfo : org.chromosomes()) {
            final String chrname = chrInfo.name;
            if (matches.get(chrname) == null) {
                qLoad(chrname);
            }
        }
    }

    /**
     * Each chromosome load is followed by a sample-count task, and because enqueue removes an
     * equal waiting task first, that task keeps moving to the tail. Example: loading chr1 then
     * chr2 starts chr1 at once and leaves [sample_count], then [sample_count, chr2], then [chr2,
     * sample_count]. The count therefore runs once, after the last chromosome.
     */
    private void qLoad(String chrname) {
        UpdateTask<?> task = getUpdateWorker(chrname);
        updateQueue.enqueue(task);
        task = getSampleCountUpdateWorker();
        updateQueue.enqueue(task);
    }

    private UpdateTask<PerChromMatchMap> getUpdateWorker(String chrname) {
        // Options and the sample name are read when the task is created, so later option changes
        // reach only tasks created after them.
        final SimilarCasesOptions.SimilarityParams params = similarCasesOptions.getSimilarityParams();
        final SvSimilarityParams svParams = similarCasesOptions.getSvSimilarityParams();
        final String currentSample = sample.name();
        UpdateTask<PerChromMatchMap> ret = new UpdateTask<PerChromMatchMap>(chrname, updateQueue) {
            @Override
            protected PerChromMatchMap build() {
                final QueryClient.SimilarityParams clientSimilarityParams = params.asQueryClientSimilarityParams();
                // Both queries get the lower-cased chromosome name, while use() stores the result
                // under the original name.
                NumberOfMatchedSamples numOfMatchedSamples = queryClient.retrieveNumberOfMatchedSamples(currentSample, chrname.toLowerCase(), clientSimilarityParams);
                Map<UUID, Integer> svQueryResult = queryClient.retrieveNumberOfMatchedSvSamples(currentSample, chrname.toLowerCase(),
                        params.asSvParams(),
                        svParams.getDelDupParams(),
                        svParams.getInsIvdParams(),
                        svParams.getGdParams());
                return getMatchesResult(org, numOfMatchedSamples, svQueryResult, chrname);
            }

            // Replaces any earlier map for this chromosome. A reset made while the task was
            // running is undone when it finishes.
            @Override
            protected void use(PerChromMatchMap chrMatches) {
                matches.put(chrname, chrMatches);
            }

            // Prints the stack trace and throws a CompletionException whose message asks the user
            // to reopen the sample; no map is stored for the chromosome.
            @Override
            protected void failed(RuntimeException ret) {
                ret.printStackTrace();
                throw new CompletionException("Failed to retrieve similar previous cases.\nPlease close the sample tab and attempt to reopen the sample.");
            }
        };
        return ret;
    }

    private UpdateTask<Integer> getSampleCountUpdateWorker() {
        final SimilarCasesOptions.SimilarityParams params = similarCasesOptions
                .getSimilarityParams();
        // Sample type labels are copied to an array now, when the task is created, not when it
        // runs.
        final String[] sampleTypes = similarCasesOptions.getEffectiveSampleTypeLabels().toArray(new String[0]);
        return new UpdateTask<Integer>(UpdateTask.SAMPLE_COUNT_ID, updateQueue) {
            @Override
            protected Integer build() {
                // Counts project samples of the effective sample types. With includeDuplicates the
                // raw count is returned. Otherwise the samples named by project.duplicateSamples()
                // are removed, and one is added back when the current sample is itself a
                // duplicate. Example: 10 samples with 3 duplicates, the current sample among them,
                // gives 10 - 3 + 1 = 8.
                Set<String> sampleTypeSet = new HashSet<>();
                Collections.addAll(sampleTypeSet, sampleTypes);
                List<String> matchedSamples = new ArrayList<String>(
                        scala.collection.JavaConversions.seqAsJavaList(
                                project.samplesWithSampleType(
                                        scala.collection.JavaConversions.asScalaSet(
                                                sampleTypeSet).toSeq())));
                if (params.includeDuplicates) {
                    return matchedSamples.size();
                }
                matchedSamples.removeAll(scala.collection.JavaConversions
                        .seqAsJavaList(project.duplicateSamples()));
                int result = matchedSamples.size();
                if (sample.isDuplicate()) {
                    ++result;
                }
                return result;
            }

            @Override
            protected void use(Integer value) {
                sampleCount = value;
            }
        };
    }

    /**
     * Builds a fresh PerChromMatchMap from both query results. Each known event type goes to the
     * seqvar or array extractor, unknown types are ignored, and all structural variant counts are
     * copied in.
     */
    private PerChromMatchMap getMatchesResult(OrganismInfo org, NumberOfMatchedSamples matches, Map<UUID, Integer> svMatches, final String chrom) {
        PerChromMatchMap result = new PerChromMatchMap();
        for (String eventType : scala.collection.JavaConversions.asJavaSet(
                        matches.getEventTypes())) {
            final CallDetails.CallType acceptedType = eventTypeMap.get(eventType);
            if (acceptedType != null) {
                if (acceptedType == CallDetails.CallType.SEQVAR) {
                    extractSeqvarMatches(org, chrom, eventType, acceptedType, matches, result);
                } else {
                    extractArrayMatches(org, chrom, eventType, acceptedType, matches, result);
                }
            }
        }
        result.acceptAllSv(svMatches);
        return result;
    }

    /**
     * Each returned row becomes a region on this chromosome, keyed with its alt allele. A later
     * row with the same region and allele, ignoring case, overwrites the earlier count. Nothing is
     * added when the query has no data for the event type.
     */
    private void extractSeqvarMatches(OrganismInfo org, String chrom, String eventType, CallDetails.CallType acceptedType, NumberOfMatchedSamples qMatches, PerChromMatchMap accumulator) {
        Option<NumberOfMatchedSamples.SeqvarDataIterator> iterOption = qMatches.getSeqvarDataIterator(eventType);
        if (iterOption.isDefined()) {
            NumberOfMatchedSamples.SeqvarDataIterator iter = iterOption.get();
            NumberOfMatchedSamples.SeqvarRegionWithMatches match;
            while (iter.hasNext()) {
                match = iter.next();
                ChromosomeRegion r = new ChromosomeRegion(org,
                        org.getChromosomeIndex(chrom),
                        match.start(),
                        match.end());
                accumulator.putSeqvar(r, match.alt(), match.count());
            }
        }
    }

    /**
     * Loss and gain both map to CN, so a gain row and a loss row with the same region land in one
     * map, and the later row overwrites the earlier count.
     */
    private void extractArrayMatches(OrganismInfo org, String chrom, String eventType, CallDetails.CallType acceptedType, NumberOfMatchedSamples qMatches, PerChromMatchMap accumulator) {
        Option<NumberOfMatchedSamples.DataIterator> iterOption = qMatches.getDataIterator(eventType);
        if (iterOption.isDefined()) {
            NumberOfMatchedSamples.DataIterator iter = iterOption.get();
            while (iter.hasNext()) {
                NumberOfMatchedSamples.RegionWithMatches match = iter.next();
                ChromosomeRegion r = new ChromosomeRegion(org,
                        org.getChromosomeIndex(chrom),
                        match.start(),
                        match.end());
                accumulator.putArray(acceptedType, r, match.count());
            }
        }
    }

    /**
     * True only once a task's use() has stored this chromosome; a load that is queued or running
     * still gives false.
     */
    public boolean hasLoadedChr(String chrname) {
        return matches.get(chrname) != null;
    }

    /**
     * Only drops cached chromosome counts: nothing is requeued, and sampleCount keeps its value.
     */
    public void resetAll() {
        matches.clear();
    }

    /**
     * Afterwards hasLoadedChr is false, so ensureLoadingOrCached will queue the chromosome again.
     */
    public void reset(String chrname) {
        matches.remove(chrname);
    }

    /**
     * Queues a load only when the chromosome is neither cached, waiting nor running, so repeated
     * calls while a load is pending add nothing.
     */
    public void ensureLoadingOrCached(String chrName) {
        if(!this.hasLoadedChr(chrName) && !updateQueue.isChrInQueue(chrName)) {
            updateMap(chrName);
        }
    }

    /**
     * Always enqueues, even when the chromosome is cached or pending. A waiting equal task is
     * moved to the tail, and one matching the running task is queued to run again.
     */
    public void updateMap(String chrname) {
        qLoad(chrname);
    }

    /**
     * Requeues only the chromosomes missing from the cache.
     */
    void updateAll() {
        qLoadAll();
    }

    /**
     * Listeners are weak keys, so a listener with no other strong reference can be dropped and
     * will stop receiving events.
     */
    public void addWeakUpdateListener(MatchDataUpdateListener l) {
        updateQueue.addWeakListener(l);
    }

    public void removeUpdateListener(MatchDataUpdateListener l) {
        updateQueue.removeListener(l);
    }

    /**
     * True from the moment a task starts until the queue has drained.
     */
    public boolean isWorking() {
        return updateQueue.isWorking();
    }

    /**
     * Loss and gain map to CN, and AOH, HET_UPD and ISO_UPD map to SNP. Sequence variant event
     * names are lower-cased, so a query event type maps to SEQVAR only in its lower-case form.
     */
    private static Map<String, CallDetails.CallType> createEventTypeMap() {
        Map<String, CallDetails.CallType> result = new HashMap<>();
        result.put(EventConstants.LOSS(), CallDetails.CallType.CN);
        result.put(EventConstants.GAIN(), CallDetails.CallType.CN);

        result.put(EventConstants.AOH(), CallDetails.CallType.SNP);
        result.put(EventConstants.HET_UPD(), CallDetails.CallType.SNP);
        result.put(EventConstants.ISO_UPD(), CallDetails.CallType.SNP);

        for (SeqVarEvent sve : scala.collection.JavaConversions.asJavaList(
                SeqVarConstants.getSeqVarEvents())) {
            result.put(sve.name().toLowerCase(), CallDetails.CallType.SEQVAR);
        }
        return result;
    }

    /**
     * Hash key for sequence variant counts. The constructor lower-cases the alt allele, so alt
     * must be non-null and lookups ignore allele case.
     */
    private static final class SeqvarMatchKey {
        private final ChromosomeRegion region;
        private final String alt;

        private SeqvarMatchKey(ChromosomeRegion region, String alt) {
            this.region = region;
            this.alt = alt.toLowerCase();
        }

        public ChromosomeRegion getRegion() {
            return region;
        }

        public String getAlt() {
            return alt;
        }

        /**
         * Keys are equal when their regions are equal and their lower-cased alleles are equal; a
         * null field equals only null.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SeqvarMatchKey)) {
                return false;
            }
            SeqvarMatchKey other = (SeqvarMatchKey) o;
            Object thisRegion = this.getRegion();
            Object otherRegion = other.getRegion();
            if (thisRegion == null ? otherRegion != null : !thisRegion.equals(otherRegion)) {
                return false;
            }
            Object thisAlt = this.getAlt();
            Object otherAlt = other.getAlt();
            if (thisAlt == null ? otherAlt != null : !thisAlt.equals(otherAlt)) {
                return false;
            }
            return true;
        }

        /**
         * Combines the region and allele hashes with multiplier 59, using 43 for a null field, so
         * keys that equal each other also hash alike.
         */
        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object regionValue = this.getRegion();
            result = result * PRIME +(regionValue == null ? 43 : regionValue.hashCode());
            Object altValue = this.getAlt();
            result = result * PRIME +(altValue == null ? 43 : altValue.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "MatchingSampleCountDataManager.SeqvarMatchKey(region="
                    + this.getRegion()
                    + ", alt="
                    + this.getAlt()
                    + ")";
        }
    }

    /**
     * Holds one chromosome's counts, split into the three kinds of lookup the manager serves.
     */
    private static class PerChromMatchMap {

        /**
         * Holds only the CN and SNP maps, filled in the constructor. putArray needs one of these
         * two types, since any other type finds no map.
         */
        private final EnumMap<CallDetails.CallType, Map<ChromosomeRegion, Integer>> arrayMap = new EnumMap<>(CallDetails.CallType.class);
        private final Map<SeqvarMatchKey, Integer> seqvarMap;
        private final Map<UUID, Integer> svMap;

        PerChromMatchMap() {
            arrayMap.put(CallDetails.CallType.CN, new HashMap<ChromosomeRegion, Integer>());
            arrayMap.put(CallDetails.CallType.SNP, new HashMap<ChromosomeRegion, Integer>());
            seqvarMap = new HashMap<>();
            svMap = new HashMap<>();
        }

        /**
         * Null for a call type that has no map or a region that has no count.
         */
        private Integer getArrayOrNull(CallDetails.CallType type, ChromosomeRegion region) {
            Map<ChromosomeRegion, Integer> relevantType = arrayMap.get(type);
            if (relevantType != null) {
                return relevantType.get(region);
            }
            return null;
        }

        private Integer getSeqvarOrNull(ChromosomeRegion region, String alt) {
            return seqvarMap.get(new SeqvarMatchKey(region, alt));
        }

        private Integer getSvOrNull(UUID uuid) {
            return svMap.get(uuid);
        }

        private void putArray(CallDetails.CallType type, ChromosomeRegion reg, Integer val) {
            arrayMap.get(type).put(reg, val);
        }

        private void putSeqvar(ChromosomeRegion reg, String alt, Integer val) {
            seqvarMap.put(new SeqvarMatchKey(reg, alt), val);
        }

        /**
         * Copies every entry into this map; the argument itself is not kept.
         */
        private void acceptAllSv(Map<UUID, Integer> scalaConvertedSvMap) {
            svMap.putAll(scalaConvertedSvMap);
        }
    }

    /**
     * FIFO of waiting tasks, with at most one running task held in currentTask. Tasks compare by
     * id, so each chromosome name or the sample-count id appears at most once among waiting tasks.
     */
    private static class UpdateQueue {

        private UpdateTask<?> currentTask = null;
        private final Queue<UpdateTask<?>> updateQ = new LinkedList<>();

        private final WeakHashMap<MatchDataUpdateListener, Void> weakListeners = new WeakHashMap<>();

        UpdateQueue() {
        }

        private void enqueue(UpdateTask<?> task) {
            // if the task is already enqueued, don't add a duplicate.
            updateQ.remove(task);
            updateQ.add(task);
            startUpdateLoop();
        }

        /**
         * Starts only when idle; while a task runs, its later() hook calls next, which starts the
         * following task.
         */
        private void startUpdateLoop() {
            if (!isWorking()) {
                fireStartListeners();
                next(null);
            }
        }

        /**
         * Reports the finished task's id to listeners. It then starts the next waiting task or,
         * when none is left, clears currentTask and reports the end.
         */
        private void next(UpdateTask<?> completedTask) {
            if (completedTask != null) {
                fireCompletionListeners(completedTask);
            }
            if (updateQ.isEmpty()) {
                currentTask = null;
                fireEndListeners();
            } else {
                UpdateTask<?> task = updateQ.remove();
                currentTask = task;
                task.start();
            }
        }

        private void fireCompletionListeners(UpdateTask<?> completedTask) {
            for (MatchDataUpdateListener l : weakListeners.keySet()) {
                l.dataUpdated(completedTask.taskId);
            }
        }

        private boolean isWorking() {
            return currentTask != null;
        }

        /**
         * Checks the running task and every waiting task by id.
         */
        private boolean isChrInQueue(String chrname) {
        return (currentTask != null && currentTask.taskId.equals(chrname)) || updateQ.stream().anyMatch((task) -> (task.taskId.equals(chrname)));
        }

        private void fireStartListeners() {
            for (MatchDataUpdateListener l : weakListeners.keySet()) {
                l.updateStarted();
            }
        }

        private void fireEndListeners() {
            for (MatchDataUpdateListener l : weakListeners.keySet()) {
                l.updateEnded();
            }
        }

        private void addWeakListener(MatchDataUpdateListener l) {
            weakListeners.put(l, null);
        }

        private void removeListener(MatchDataUpdateListener l) {
            weakListeners.remove(l);
        }
    }

    /**
     * Worker identified by a chromosome name or SAMPLE_COUNT_ID. Equality uses only that id, which
     * lets enqueue replace a waiting duplicate.
     */
    private abstract static class UpdateTask<T> extends BdProgresslessWorker<T> {

        private static final String SAMPLE_COUNT_ID = "sample_count";

        private final String taskId;
        private final UpdateQueue parentQ;

        UpdateTask(String id, UpdateQueue q) {
            this.taskId = id;
            this.parentQ = q;
        }

        /**
         * Passes this task to the queue's next(), which reports it to listeners and starts the
         * following task.
         */
        @Override
        protected final void later() {
            parentQ.next(this);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UpdateTask<?>) {
                UpdateTask<?> that = (UpdateTask<?>) obj;
                return Objects.equals(taskId, that.taskId);
            }
            return false;
        }
    }

    /**
     * dataUpdated receives the finished task's id, which is either a chromosome name or the
     * sample-count id.
     */
    public interface MatchDataUpdateListener {

        public void updateStarted();

        public void updateEnded();

        public void dataUpdated(String chrName);
    }

    /**
     * Empty implementations, so a listener overrides only the events it needs.
     */
    public static abstract class MatchDataUpdateAdapter implements MatchDataUpdateListener {

        @Override
        public void updateStarted() {

        }

        @Override
        public void updateEnded() {

        }

        @Override
        public void dataUpdated(String chrName) {

        }

    }

}
