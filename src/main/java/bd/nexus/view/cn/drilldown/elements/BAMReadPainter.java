/*
 * Holds what the read painters share: the track, its element, and one listener that repaints the
 * track when a cache query ends.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

/**
 * Base of the painters that draw the reads of a track as a stack, one read per row slot.
 */
abstract class BAMReadPainter extends BAMPainter {
    final BAMFileTrack track;
    final BAMFileElement trackElement;
    final HardRepaintCacheListener hardRepaintCacheListener;

    BAMReadPainter(BAMFileTrack track, BAMFileElement trackElement) {
        this.track = track;
        this.trackElement = trackElement;
        this.hardRepaintCacheListener = new HardRepaintCacheListener(track);
    }
}
