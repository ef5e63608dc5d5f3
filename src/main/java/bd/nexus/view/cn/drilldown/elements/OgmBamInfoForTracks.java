/*
 * Loads, once per molecules BAM file, what its tracks need in order to read it later: the index
 * bytes from the data store, and the chromosome-to-sequence mapping from the file header. The
 * mapping uses the same name matching as BAMLocalFileSelector.mapChromosomes.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.nexus.platform.DataStoreSeekableStream;

import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * What the optical-mapping tracks of a sample need of its molecules BAM file in the sample's data
 * store: where the file is, its index (held in memory), and which BAM sequence each chromosome of
 * the organism is.
 */
public class OgmBamInfoForTracks {
    /**
     * Entry i is the header sequence index of chromosome i, or -1.
     */
    private final int[] chromMappingNexusToBam;
    private final Path bamDbPath;
    private final byte[] bamIndexBytes;

    public OgmBamInfoForTracks(int[] chromMappingNexusToBam, Path bamDbPath, byte[] bamIndexBytes) {
        this.chromMappingNexusToBam = chromMappingNexusToBam;
        this.bamDbPath = bamDbPath;
        this.bamIndexBytes = bamIndexBytes;
    }

    /**
     * Reads the index and the header's sequence names of the file at bamDbPath, whose index is
     * at baiDbPath.
     */
    public static OgmBamInfoForTracks load(DataStore dnaDataStore, Path bamDbPath, Path baiDbPath,
                                           ChromosomeInfo[] chromosomes) throws IOException {
        // The index is looked up in the store by the name of baiDbPath and kept whole in memory; a
        // read failure propagates as an IOException.
        byte[] indexBytes = dnaDataStore.readBytes(baiDbPath.name());
        // Only the header is read, and the reader, with its stream over the store, is closed
        // before returning.
        try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
                .open(SamInputResource.of(new DataStoreSeekableStream(dnaDataStore, bamDbPath)))) {
            int[] mapping = BAMLocalFileSelector.mapChromosomes(reader.getFileHeader().getSequenceDictionary(), chromosomes);
            return new OgmBamInfoForTracks(mapping, bamDbPath, indexBytes);
        }
    }

    /**
     * Callers get the stored array itself.
     */
    public int[] getChromMappingNexusToBam() {
        return chromMappingNexusToBam;
    }

    public Path getBamDbPath() {
        return bamDbPath;
    }

    public byte[] getBamIndexBytes() {
        return bamIndexBytes;
    }
}
