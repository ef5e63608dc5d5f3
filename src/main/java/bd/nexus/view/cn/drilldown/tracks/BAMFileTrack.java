/*
 * Holds the chromosome index and the BAM track view used by the elements that paint the track.
 * Changing the chromosome clears the preferred size, so the next paint can fix a new height, then
 * revalidates and forces a full repaint.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.elements.BAMFileElement;
import bd.nexus.view.track.BAMTrackView;

import java.awt.Color;

/**
 * A track drawing the reads or the depth of a BAM/CRAM file over the chromosome shown. Its height
 * is set by what it paints: the painters give it the height of the read stack they drew.
 */
public abstract class BAMFileTrack extends AbstractTrack {
    private BAMTrackView trackView;
    private int chromosome;

    protected BAMFileTrack() {
        setBackground(Color.white);
    }

    /**
     * Makes the element that paints the track its scene.
     */
    protected void setElement(BAMFileElement element) {
        setScene(element);
    }

    public void setTrackView(BAMTrackView trackView) {
        this.trackView = trackView;
        setTrack(trackView);
    }

    public BAMTrackView getTrackView() {
        return trackView;
    }

    public int getChromosome() {
        return chromosome;
    }

    /**
     * Shows another chromosome; the height is worked out again from its reads.
     */
    public void setChromosome(int chromosome) {
        this.chromosome = chromosome;
        // Null drops any height set earlier, so hasPreferredSize reports false until the new
        // chromosome's reads set one.
        setPreferredSize(null);
        revalidate();
        hardRepaint();
    }

    /**
     * True once a height has been set since the last setChromosome.
     */
    public boolean hasPreferredSize() {
        return isPreferredSizeSet();
    }

    @Override
    public void updatePreferredSize() {
        revalidate();
        hardRepaint();
    }
}
