/*
 * Wraps a reads element, built from the reference, simple and detailed read caches, into a track.
 * Unlike the depth track, it takes no whole-file depth bins.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMFileElement;
import bd.nexus.view.cn.drilldown.elements.NgsBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.NgsBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

/**
 * The reads of a sequencing BAM/CRAM file, stacked: with their mismatches, insertions and
 * deletions close in, as plain bars further out.
 */
public class NgsBamReadsTrack extends BAMFileTrack {

    public NgsBamReadsTrack(SequenceTrackCache referenceSequenceCache, NgsBamSimpleReadCache simpleReadCache,
                            NgsBamDetailedReadCache detailedReadCache) {
        // The element is set once, here, and no other member of this class changes it.
        setElement(BAMFileElement.createNgsReadsElement(this, referenceSequenceCache, simpleReadCache, detailedReadCache));
    }
}
