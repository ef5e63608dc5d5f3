/*
 * Caches simple OGM reads from one stored BAM file, building each read with the OgmBamSimpleRead
 * constructor rather than a factory. A read request is bound to a single BAM reference index,
 * which comes from mapping the viewer's chromosome index. createWorkerQuery builds a WorkerQuery
 * around two independent openings of the same stored BAM, one used for the header and one for full
 * records. Each opening carries its own copy of a stream over the shared in-memory index bytes.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.nexus.platform.DataStoreSeekableStream;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.seekablestream.ByteArraySeekableStream;

public class OgmBamSimpleReadCache extends BAMReadCache<BAMSimpleReadsRequest, OgmBamSimpleRead> {
    private final DataStore dnaDataStore;
    private final int[] chromMappingNexusToBam;
    private final Path bamDbPath;
    private final byte[] bamIndexBytes;

    public OgmBamSimpleReadCache(UiCramRefManager cramRefManager, DataStore dnaDataStore, int[] chromMappingNexusToBam, Path bamDbPath, byte[] bamIndexBytes) {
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
        // Two streams are opened rather than one so that header reads and record reads never
        // disturb each other's file position, and the index bytes get a fresh stream per input for
        // the same reason.
        DataStoreSeekableStream bamHeaderStream = new DataStoreSeekableStream(this.dnaDataStore, this.bamDbPath);
        DataStoreSeekableStream bamFullStream = new DataStoreSeekableStream(this.dnaDataStore, this.bamDbPath);
        SamInputResource samHeaderInput = SamInputResource.of(bamHeaderStream).index(new ByteArraySeekableStream(this.bamIndexBytes));
        SamInputResource samFullInput = SamInputResource.of(bamFullStream).index(new ByteArraySeekableStream(this.bamIndexBytes));
        return new WorkerQuery(refIndex, readsRequest, this.cramRefManager, samHeaderInput, samFullInput);
    }

    private static class WorkerQuery extends BAMWorkerQuery<BAMSimpleReadsRequest, OgmBamSimpleRead> {
        /**
         * Returned for every empty result, so no zero-length array is allocated per query.
         */
        private static final OgmBamSimpleRead[] EMPTY_READS = new OgmBamSimpleRead[]{};

        WorkerQuery(int refIndex, BAMSimpleReadsRequest readsRequest, UiCramRefManager cramRefManager, SamInputResource bamHeaderInput, SamInputResource bamFullInput) {
            super(refIndex, readsRequest, cramRefManager, bamHeaderInput, bamFullInput);
        }

        @Override
        OgmBamSimpleRead createRead(SAMRecord samRecord) { return new OgmBamSimpleRead(samRecord); }

        @Override
        OgmBamSimpleRead[] emptyReads() { return EMPTY_READS; }
    }
}
