package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;

/**
 * Asynchronously gets simple NGS reads for a BAM file using HTSJDK.
 */
public class NgsBamSimpleReadCache extends BAMReadCache<BAMSimpleReadsRequest, NgsBamSimpleRead> {
    /**
     * Supplies the BAM inputs, the chromosome mapping and the selection state used by this cache.
     */
    private final BAMLocalFileSelector localFileSelector;

    /**
     * Makes cache for NGS reads of BAM files with associated
     * CRAM reference manager and local file selector.
     *
     * @param cramRefManager provides the reference sequences for CRAM files
     * @param localFileSelector selects the local BAM file
     */
    public NgsBamSimpleReadCache(UiCramRefManager cramRefManager,
                                 BAMLocalFileSelector localFileSelector) {
        super(cramRefManager);
        this.localFileSelector = localFileSelector;
    }

    /**
     * Tells if {@link BAMLocalFileSelector} is opening a dialog to
     * select a BAM file for a local session.
     *
     * @param hardRepaintCacheListener listener passed on to the file selector
     * @return true if waiting for user to select a BAM file, else false.
     */
    boolean isLocalBamFileSelecting(HardRepaintCacheListener hardRepaintCacheListener) {
        // The listener is passed on to the file selector.
        return localFileSelector.isLocalBamFileSelecting(hardRepaintCacheListener);
    }

    /**
     * Tells if {@link BAMLocalFileSelector} has a local BAM file available.
     *
     * @return true if a BAM file is available, else false.
     */
    boolean isLocalBamFileAvailable() {
        return localFileSelector.isLocalBamFileAvailable();
    }

    /**
     * Converts Nexus chromosome name index to the one associated with the BAM
     * file header sequence name.
     *
     * @param nxChromIndex the Nexus chromosome name index
     * @return the BAM file chromosome name index, or -1 if unknown
     */
    @Override
    int getBamFileChromIndex(int nxChromIndex) {
        // -1 means the BAM header has no matching sequence. Callers must check for it before
        // querying reads.
        return localFileSelector.getBamFileChromIndex(nxChromIndex);
    }

    /**
     * Returns a new query instance reading from BAM inputs obtained from
     * the {@link BAMLocalFileSelector}.
     *
     * @param refIndex     the reference chromosome name index
     * @param readsRequest the reads request
     * @return new worker query implementation instance
     */
    @Override
    WorkerQuery createWorkerQuery(int refIndex, BAMSimpleReadsRequest readsRequest) {
        // getBamInput is called separately for the header input and for the full input; one
        // resource is not shared between both.
        SamInputResource samHeaderInput = localFileSelector.getBamInput();
        SamInputResource samFullInput = localFileSelector.getBamInput();
        return new WorkerQuery(refIndex, readsRequest, cramRefManager, samHeaderInput, samFullInput);
    }

    /** Query that turns SAM records into simple NGS reads */
    private static class WorkerQuery extends BAMWorkerQuery<BAMSimpleReadsRequest, NgsBamSimpleRead> {
        /**
         * Shared zero-length array returned whenever there are no reads.
         */
        private static final NgsBamSimpleRead[] EMPTY_READS = new NgsBamSimpleRead[0];

        WorkerQuery(int refIndex,
                    BAMSimpleReadsRequest readsRequest,
                    UiCramRefManager cramRefManager,
                    SamInputResource bamHeaderInput,
                    SamInputResource bamFullInput) {
            super(refIndex, readsRequest, cramRefManager, bamHeaderInput, bamFullInput);
        }

        @Override
        NgsBamSimpleRead createRead(SAMRecord samRecord) {
            // Simple reads are built from the record alone. Unlike detailed reads, no reference
            // subsequence is needed.
            return new NgsBamSimpleRead(samRecord);
        }

        @Override
        NgsBamSimpleRead[] emptyReads() {
            return EMPTY_READS;
        }
    }
}
