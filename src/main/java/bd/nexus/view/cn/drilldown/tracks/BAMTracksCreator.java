/*
 * Builds the paired depth and reads tracks for either a sequencing file or an optical-mapping
 * molecules file. For each kind, one simple and one detailed read cache are created and handed to
 * both tracks, so the pair share loaded data. The sequencing tracks also get the reference
 * sequence cache, and only the sequencing depth track gets the whole-genome depth bins. Each new
 * track gets a starting x range over the first chromosome and is then added to the shared
 * ViewCoordinator. The pair is returned in a small holder.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.core.DataStore;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMLocalFileSelector;
import bd.nexus.view.cn.drilldown.elements.NgsBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.NgsBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;
import bd.nexus.view.cn.drilldown.elements.OgmBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewCoordinator;

/**
 * Makes the depth and reads tracks of a sample's BAM/CRAM file. The two tracks of a file share its
 * read caches, so a region is read once for both, and they follow the location of the other
 * tracks from the start.
 */
public class BAMTracksCreator {
    /**
     * Must hold at least one chromosome, because coordinate reads element 0 for the starting
     * range.
     */
    private final ChromosomeInfo[] chromosomes;
    /**
     * Handed to every read cache this creator makes.
     */
    private final UiCramRefManager cramRefManager;
    /**
     * Views added here follow the location of the other coordinated tracks.
     */
    private final ViewCoordinator viewCoordinator;

    public BAMTracksCreator(ChromosomeInfo[] chromosomes, UiCramRefManager cramRefManager, ViewCoordinator viewCoordinator) {
        this.chromosomes = chromosomes;
        this.cramRefManager = cramRefManager;
        this.viewCoordinator = viewCoordinator;
    }

    /**
     * The tracks of a sequencing file, found by the selector (the sample's file or one the user
     * picks); entireDepthBins give the depth of views too wide for reads.
     */
    public NgsBamTracks createNgsBamTracks(SequenceTrackCache referenceSequenceCache, BAMLocalFileSelector localFileSelector,
                                           BAMEntireDepthBins entireDepthBins) {
        // Both caches read through the same selector, so both load from whatever file it resolves
        // to.
        NgsBamSimpleReadCache simpleReadCache = new NgsBamSimpleReadCache(cramRefManager, localFileSelector);
        NgsBamDetailedReadCache detailedReadCache = new NgsBamDetailedReadCache(cramRefManager, localFileSelector);
        // Only the depth track receives entireDepthBins; the reads track gets just the sequence
        // and read caches.
        NgsBamDepthTrack depthTrack = new NgsBamDepthTrack(referenceSequenceCache, simpleReadCache, detailedReadCache, entireDepthBins);
        NgsBamReadsTrack readsTrack = new NgsBamReadsTrack(referenceSequenceCache, simpleReadCache, detailedReadCache);
        coordinate(depthTrack);
        coordinate(readsTrack);
        return new NgsBamTracks(depthTrack, readsTrack);
    }

    /**
     * The tracks of an optical-mapping sample's molecules file in its data store.
     */
    public OgmBamTracks createOgmBamTracks(OgmBamInfoForTracks bamInfo, DataStore dnaDataStore) {
        // Both caches get the same chromosome mapping, database path and index bytes, so they
        // address the same file in the data store.
        OgmBamSimpleReadCache simpleReadCache = new OgmBamSimpleReadCache(cramRefManager, dnaDataStore,
                bamInfo.getChromMappingNexusToBam(), bamInfo.getBamDbPath(), bamInfo.getBamIndexBytes());
        OgmBamDetailedReadCache detailedReadCache = new OgmBamDetailedReadCache(cramRefManager, dnaDataStore,
                bamInfo.getChromMappingNexusToBam(), bamInfo.getBamDbPath(), bamInfo.getBamIndexBytes());
        OgmBamDepthTrack depthTrack = new OgmBamDepthTrack(simpleReadCache, detailedReadCache);
        OgmBamReadsTrack readsTrack = new OgmBamReadsTrack(simpleReadCache, detailedReadCache);
        coordinate(depthTrack);
        coordinate(readsTrack);
        return new OgmBamTracks(depthTrack, readsTrack);
    }

    /**
     * The track starts on the whole first chromosome; once coordinated it shows the location of the
     * other tracks.
     */
    private void coordinate(BAMFileTrack track) {
        // An empty chromosome array makes this throw ArrayIndexOutOfBoundsException.
        ChromosomeInfo first = chromosomes[0];
        // The half-base padding puts the first and last bases fully in view: minStart 1 and maxEnd
        // 1000 give the range 0.5 to 1000.5.
        track.getView().setGlobalXRange(first.minStart - 0.5, first.maxEnd + 0.5);
        viewCoordinator.add(track.getView());
    }

    /**
     * Holder for the two sequencing tracks that share caches; its package-private constructor
     * means only this creator builds it.
     */
    public static class NgsBamTracks {
        private final NgsBamDepthTrack ngsBamDepthTrack;
        private final NgsBamReadsTrack ngsBamReadsTrack;

        NgsBamTracks(NgsBamDepthTrack ngsBamDepthTrack, NgsBamReadsTrack ngsBamReadsTrack) {
            this.ngsBamDepthTrack = ngsBamDepthTrack;
            this.ngsBamReadsTrack = ngsBamReadsTrack;
        }

        public NgsBamDepthTrack getNgsBamDepthTrack() {
            return ngsBamDepthTrack;
        }

        public NgsBamReadsTrack getNgsBamReadsTrack() {
            return ngsBamReadsTrack;
        }
    }

    /**
     * The same pairing for the optical-mapping tracks.
     */
    public static class OgmBamTracks {
        private final OgmBamDepthTrack ogmBamDepthTrack;
        private final OgmBamReadsTrack ogmBamReadsTrack;

        OgmBamTracks(OgmBamDepthTrack ogmBamDepthTrack, OgmBamReadsTrack ogmBamReadsTrack) {
            this.ogmBamDepthTrack = ogmBamDepthTrack;
            this.ogmBamReadsTrack = ogmBamReadsTrack;
        }

        public OgmBamDepthTrack getOgmBamDepthTrack() {
            return ogmBamDepthTrack;
        }

        public OgmBamReadsTrack getOgmBamReadsTrack() {
            return ogmBamReadsTrack;
        }
    }
}
