package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;

/**
 * Asynchronously gets detailed NGS reads for a BAM file using HTSJDK.
 */

public class NgsBamDetailedReadCache extends BAMReadCache<BAMDetailedReadsRequest, NgsBamDetailedRead> {
    /**
     * Source of the BAM inputs, the chromosome mapping and the file-selection state for this
     * cache.
     */
    private final BAMLocalFileSelector localFileSelector;

    /**
     * Makes a new cache for NGS reads of BAM files with associated
     * CRAM reference manager and local file selector.
     *
     * @param cramRefManager provides the reference sequences for CRAM files
     * @param localFileSelector selects the local BAM file
     */
    public NgsBamDetailedReadCache(UiCramRefManager cramRefManager,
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
        // Returns -1 when the BAM header has no sequence for the chromosome. Callers check for it
        // before issuing a query.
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
    WorkerQuery createWorkerQuery(int refIndex, BAMDetailedReadsRequest readsRequest) {
        // getBamInput is called once for the header input and once for the full input, rather than
        // one resource being passed for both.
        SamInputResource samHeaderInput = localFileSelector.getBamInput();
        SamInputResource samFullInput = localFileSelector.getBamInput();
        return new WorkerQuery(refIndex, readsRequest, cramRefManager, samHeaderInput, samFullInput);
    }

    /** Query that turns SAM records into detailed NGS reads */
    private static class WorkerQuery extends BAMWorkerQuery<BAMDetailedReadsRequest, NgsBamDetailedRead> {
        /**
         * Shared zero-length array returned by emptyReads.
         */
        private static final NgsBamDetailedRead[] EMPTY_READS = new NgsBamDetailedRead[0];

        WorkerQuery(int refIndex,
                    BAMDetailedReadsRequest readsRequest,
                    UiCramRefManager cramRefManager,
                    SamInputResource bamHeaderInput,
                    SamInputResource bamFullInput) {
            super(refIndex, readsRequest, cramRefManager, bamHeaderInput, bamFullInput);
        }

        @Override
        NgsBamDetailedRead createRead(SAMRecord samRecord) {
            // The inherited readsRequest supplies the reference subsequence and its start, which
            // the mismatch calculation needs.
            return NgsBamDetailedRead.create(samRecord, readsRequest);
        }

        @Override
        NgsBamDetailedRead[] emptyReads() {
            return EMPTY_READS;
        }
    }
}
