/*
 * Loads the aligned reads that overlap one reference index and interval from a BAM/CRAM input and
 * keeps them with a status message. The load runs either as a background worker, where build feeds
 * use or failed, or on the calling thread through buildBlocking. The load path checks the inputs
 * and the CRAM reference state, opens an indexed reader, queries the interval, filters and sorts
 * the records, and computes a stack depth. Listeners added before the worker finishes are told
 * once how it ended, unless the query was superseded. Subclasses choose the read type through
 * createRead and emptyReads.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.operations.cram.CramRefState;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.uiutil.BdProgresslessWorker;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

abstract class BAMWorkerQuery<T extends BAMReadsRequest, R extends BAMSimpleRead>
        extends BdProgresslessWorker<BAMStackedReads<R>>
        implements BAMQuery<R> {

    private final int refIndex;
    final T readsRequest;
    private final UiCramRefManager cramRefManager;
    private final SamInputResource bamHeaderInput;
    private final SamInputResource bamFullInput;
    /**
     * Set to null after the listeners are notified, which is how the query counts as completed.
     */
    private ArrayList<CacheListener> cacheListeners = new ArrayList<>();
    /**
     * Volatile because supersede may be called from another thread than the one finishing the
     * worker; when true, listeners are not notified.
     */
    private volatile boolean isSuperseded = false;
    /**
     * Becomes null once reads are available; otherwise it holds the loading text or the reason no
     * reads were produced.
     */
    private String message = "Loading...";
    private BAMStackedReads<R> stackedReads;


    BAMWorkerQuery(int refIndex,
                   T readsRequest,
                   UiCramRefManager cramRefManager,
                   SamInputResource bamHeaderInput,
                   SamInputResource bamFullInput) {
        this.refIndex = refIndex;
        this.readsRequest = readsRequest;
        this.cramRefManager = cramRefManager;
        this.bamHeaderInput = bamHeaderInput;
        this.bamFullInput = bamFullInput;
    }

    /**
     * Matches on reference index and interval bounds only, so any request with the same start and
     * end, say 100 and 200 on index 3, counts as equal.
     */
    @Override
    public boolean equals(int refIndex, BAMReadsRequest readsRequest) {
        return this.refIndex == refIndex &&
                this.readsRequest.getStart() == readsRequest.getStart() &&
                this.readsRequest.getEnd() == readsRequest.getEnd();
    }

    @Override
    public void supersede() {
        isSuperseded = true;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Optional<BAMStackedReads<R>> getStackedReadsIfAvailable() {
        return Optional.ofNullable(stackedReads);
    }

    /**
     * Once the listeners were notified the list is null, so later listeners are dropped and the
     * caller must check getStackedReadsIfAvailable itself.
     */
    @Override
    public void addCacheListenerIfQueryNotCompleted(CacheListener cacheListener) {
        if (cacheListeners != null && cacheListener != null)
            cacheListeners.add(cacheListener);
    }

    @Override
    protected BAMStackedReads<R> build() {
        return readSamFileIfAvailable();
    }

    @Override
    protected void use(BAMStackedReads<R> stackedReads) {
        this.stackedReads = stackedReads;
        if (stackedReads != null)
            message = null;
        notifyCacheListener(true);
    }

    /**
     * Loads on the calling thread and leaves listeners untouched, unlike the worker path.
     */
    void buildBlocking() {
        stackedReads = readSamFileIfAvailable();
        if (stackedReads != null)
            message = null;
    }

    @Override
    protected void failed(RuntimeException ret) {
        message = "Unable to get reads from BAM/CRAM file (" + ret.getMessage() + ")";
        notifyCacheListener(false);
    }

    private void notifyCacheListener(boolean wasSuccessful) {
        if (cacheListeners != null && !isSuperseded) {
            for (CacheListener cacheListener : cacheListeners) {
                cacheListener.onQueryFinished(wasSuccessful);
            }
            // Clearing the list makes later notifications no-ops and stops new registrations.
            cacheListeners = null;
        }
    }


    private BAMStackedReads<R> readSamFileIfAvailable() {
        BAMStackedReads<R> reads;
        if (bamHeaderInput != null && bamFullInput != null) {
            // The header input is enough to decide whether a CRAM reference is needed.
            CramRefState cramRefState = cramRefManager.updateRefState(bamHeaderInput);
            if (cramRefState.isCramRefNeeded() && cramRefState.isCramRefAbsent()) {
                reads = null;
                message = cramRefState.getCramRefAbsentMessage();
            } else {
                reads = readSamFileWithExceptionsAsMessage(cramRefState);
            }

        } else {
            reads = null;
            message = "BAM/CRAM input is not available";
        }
        return reads;
    }

    private BAMStackedReads<R> readSamFileWithExceptionsAsMessage(CramRefState cramRefState) {
        BAMStackedReads<R> value;
        try {
            value = readSamFile(cramRefState);
        } catch (SAMException e) {
            value = null;
            // A missing file gets readable text; anything else shows the exception class, e.g.
            // "Unable to read BAM/CRAM file (SAMFormatException)."
            String details = (e.getCause() instanceof FileNotFoundException)
                    ? "file not found"
                    : e.getClass().getSimpleName();
            message = "Unable to read BAM/CRAM file (" + details + ").";
        }
        return value;
    }

    private BAMStackedReads<R> readSamFile(CramRefState cramRefState) {
        // Stringency can be overridden by a system property and defaults to SILENT.
        ValidationStringency validationStringency = BamIterativeSupplier.getValidationStringencyFromSystemProperty(ValidationStringency.SILENT);
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault()
                .validationStringency(validationStringency);
        // Only CRAM input gets a reference source.
        if (cramRefState.isCramRefNeeded())
            readerFactory.referenceSource(cramRefState.getCramRefSource());
        BAMStackedReads<R> reads;
        try (SamReader reader = readerFactory.open(bamFullInput)) {
            // An interval query needs an index, so unindexed files yield no reads.
            if (reader.hasIndex())
                reads = readsFromSamReader(reader);
            else {
                reads = null;
                message = "BAM/CRAM file is missing index (.bai)";
            }
        } catch (IOException e) {
            reads = null;
            message = "Unable to read read-mappings from BAM/CRAM file: " + e.getMessage();
        }
        return reads;
    }


    private BAMStackedReads<R> readsFromSamReader(SamReader reader) {
        List<R> reads = new ArrayList<>();
        QueryInterval[] queries = new QueryInterval[]{new QueryInterval(refIndex, readsRequest.getStart(), readsRequest.getEnd())};
        // Passing false asks htsjdk for records that overlap the interval rather than only those
        // fully inside it.
        try (SAMRecordIterator recordIterator = reader.query(queries, false)) {
            while (recordIterator.hasNext()) {
                SAMRecord samRecord = recordIterator.next();
                if (acceptSamRecord(samRecord))
                    reads.add(createRead(samRecord));
            }
        } catch (IllegalArgumentException iae) {
            // Rethrown as SAMException so readSamFileWithExceptionsAsMessage turns it into a
            // message instead of a worker failure.
            throw new SAMException(".bai file is corrupted", iae);
        }
        // emptyReads supplies a typed array because R is erased at runtime.
        R[] sortedReads = reads.toArray(emptyReads());
        Arrays.sort(sortedReads);
        // calcStacking is given the sorted array, so the sort must come first.
        int stackDepth = BAMSimpleRead.calcStacking(sortedReads);
        return new BAMStackedReads<>(Arrays.asList(sortedReads), stackDepth);
    }


    /**
     * Keeps a record only if it lies on the queried reference, is mapped, has a positive start not
     * after its end, and is not flagged duplicate; a record starting at 0 is rejected.
     */
    private boolean acceptSamRecord(SAMRecord samRecord) {
        int alnStart = samRecord.getAlignmentStart();
        int alnEnd = samRecord.getAlignmentEnd();
        boolean isRefOk = samRecord.getReferenceIndex() == refIndex;
        boolean isAlnOk = !samRecord.getReadUnmappedFlag() && 0 < alnStart && alnStart <= alnEnd;
        boolean isDupOk = !samRecord.getDuplicateReadFlag();
        return isRefOk && isAlnOk && isDupOk;
    }


    /**
     * Converts each accepted record into the subclass's read type.
     */
    abstract R createRead(SAMRecord samRecord);

    abstract R[] emptyReads();

}
