/*
 * Caches OGM reads from one BAM file held in a data store and builds each read with
 * OgmBamDetailedRead.create. Each query is limited to one BAM reference sequence: the viewer's
 * chromosome index is first mapped to a BAM reference index, and that index and the read request
 * are passed to a WorkerQuery made by createWorkerQuery. The query opens the stored BAM twice,
 * once for the header and once for full reads. Both openings use the same in-memory index bytes.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.nexus.platform.DataStoreSeekableStream;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.seekablestream.ByteArraySeekableStream;

public class OgmBamDetailedReadCache extends BAMReadCache<BAMSimpleReadsRequest, OgmBamDetailedRead> {
    private final DataStore dnaDataStore;
    private final int[] chromMappingNexusToBam;
    private final Path bamDbPath;
    private final byte[] bamIndexBytes;

    public OgmBamDetailedReadCache(UiCramRefManager cramRefManager, DataStore dnaDataStore, int[] chromMappingNexusToBam, Path bamDbPath, byte[] bamIndexBytes) {
        super(cramRefManager);
        this.dnaDataStore = dnaDataStore;
        this.chromMappingNexusToBam = chromMappingNexusToBam;
        this.bamDbPath = bamDbPath;
        this.bamIndexBytes = bamIndexBytes;
    }

    @Override
    int getBamFileChromIndex(int nxChromIndex) { return this.chromMappingNexusToBam == null ? -1 : this.chromMappingNexusToBam[nxChromIndex]; }

    @Override
    WorkerQuery createWorkerQuery(int refIndex, BAMSimpleReadsRequest readsRequest) {
        // Separate streams over the same path and separate ByteArraySeekableStreams over the same
        // index bytes give the header input and the full input their own read positions, so
        // seeking in one cannot move the other.
        DataStoreSeekableStream bamHeaderStream = new DataStoreSeekableStream(this.dnaDataStore, this.bamDbPath);
        DataStoreSeekableStream bamFullStream = new DataStoreSeekableStream(this.dnaDataStore, this.bamDbPath);
        SamInputResource samHeaderInput = SamInputResource.of(bamHeaderStream).index(new ByteArraySeekableStream(this.bamIndexBytes));
        SamInputResource samFullInput = SamInputResource.of(bamFullStream).index(new ByteArraySeekableStream(this.bamIndexBytes));
        return new WorkerQuery(refIndex, readsRequest, this.cramRefManager, samHeaderInput, samFullInput);
    }

    private static class WorkerQuery extends BAMWorkerQuery<BAMSimpleReadsRequest, OgmBamDetailedRead> {
        /**
         * One shared zero-length array serves every empty result instead of a new allocation each
         * time.
         */
        private static final OgmBamDetailedRead[] EMPTY_READS = new OgmBamDetailedRead[]{};

        WorkerQuery(int refIndex, BAMSimpleReadsRequest readsRequest, UiCramRefManager cramRefManager, SamInputResource bamHeaderInput, SamInputResource bamFullInput) {
            super(refIndex, readsRequest, cramRefManager, bamHeaderInput, bamFullInput);
        }

        @Override
        OgmBamDetailedRead createRead(SAMRecord samRecord) { return OgmBamDetailedRead.create(samRecord); }

        @Override
        OgmBamDetailedRead[] emptyReads() { return EMPTY_READS; }
    }
}
