/*
 * Connects cache queries to a BAMFileTrack: the outcome flag is ignored and the track's
 * hardRepaint runs every time.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

/**
 * Paints the track anew when a query ends, whatever its outcome, so the track shows either the
 * data or the cache's message.
 */
class HardRepaintCacheListener implements CacheListener {
    private final BAMFileTrack track;

    HardRepaintCacheListener(BAMFileTrack track) {
        this.track = track;
    }

    @Override
    public void onQueryFinished(boolean wasSuccessful) {
        track.hardRepaint();
    }
}
