/*
 * Builds a depth track for sequencing reads by handing all four caches to a BAMFileElement
 * factory. The element it returns becomes the track's single element, and the track keeps no other
 * state of its own.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMFileElement;
import bd.nexus.view.cn.drilldown.elements.NgsBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.NgsBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

/**
 * The read depth of a sequencing BAM/CRAM file: per base with the bases that differ from the
 * reference close in, from the reads further out, and from the depth bins of the whole file
 * beyond.
 */
public class NgsBamDepthTrack extends BAMFileTrack {

    public NgsBamDepthTrack(SequenceTrackCache referenceSequenceCache, NgsBamSimpleReadCache simpleReadCache,
                            NgsBamDetailedReadCache detailedReadCache, BAMEntireDepthBins entireDepthBins) {
        // The element gets this track and the caches, and the track keeps no copies of them.
        // Everything the track draws therefore comes through the element set here.
        setElement(BAMFileElement.createNgsDepthElement(this, referenceSequenceCache, simpleReadCache,
                detailedReadCache, entireDepthBins));
    }
}
