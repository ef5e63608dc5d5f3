/*
 * Loads the track's regions lazily: a hierarchy listener calls setEvents the first time the
 * component becomes showing, and never again. Each label is built by getLabel from the stored
 * value alone. After the normal drawing, any edited region is painted as a translucent fill with a
 * dashed outline. The region is set by the edit-dialog coordinator through setEditedRegion, and
 * toDisplayX maps its genome positions to pixels.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.StringTrack;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.HierarchyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * A track of labelled regions that are loaded only once the track is first shown, such as a
 * region list or the entries of the knowledge base. A region being edited elsewhere is outlined
 * over the track.
 */
public abstract class AbstractRegionTrack<T> extends StringTrack<T> {
    /**
     * An alpha of 60 out of 255 keeps the labels beneath visible through the fill.
     */
    private static final Color EDITED_REGION_FILL = new Color(255, 200, 0, 60);

    protected final OrganismInfo organism;
    /**
     * Set on the first showing and never reset, so hiding and showing the track again does not
     * reload it.
     */
    private boolean eventsRequested;
    /**
     * Null means nothing is outlined. paintInternal also skips a region on a chromosome other than
     * the one shown.
     */
    private ChromosomeRegion editedRegion;

    public AbstractRegionTrack(OrganismInfo organism) {
        this.organism = organism;
        addHierarchyListener(e -> {
            // SHOWING_CHANGED fires on both showing and hiding, so isShowing picks out only the
            // change into view.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && !eventsRequested) {
                eventsRequested = true;
                setEvents();
            }
        });
    }

    /**
     * Loads the regions of the whole genome and shows them.
     */
    public abstract void setEvents();

    abstract String getLabel(T val);

    @Override
    protected String getString(int i) {
        // The label depends only on the entry's value, so subclasses just map values to text.
        return getLabel(strings.get(i).getValue());
    }

    ChromosomeRegion getRegion(int regionIndex) {
        return strings.get(regionIndex).getRegion();
    }

    ChromosomeRegion getEditedRegion() {
        return editedRegion;
    }

    /**
     * Outlines the region (null for none) while it is being edited.
     */
    void setEditedRegion(ChromosomeRegion editedRegion) {
        this.editedRegion = editedRegion;
        repaint();
    }

    /**
     * The display x of a global position on this track.
     */
    double toDisplayX(double position) {
        // Only the x scale and translation of the global-to-display transform are applied: with
        // scale 2 and translate -100, position 150 maps to x 200.
        AffineTransform t = getView().global2display();
        return t.getScaleX() * position + t.getTranslateX();
    }

    @Override
    public void paintInternal(Graphics g, boolean showBackground, boolean noCache) {
        super.paintInternal(g, showBackground, noCache);
        if (editedRegion != null && editedRegion.chromosome() == getChromosome()) {
            // Half a base is added on each side so the outline covers the whole first and last
            // base: region 10..20 spans positions 9.5 to 20.5.
            double x1 = toDisplayX(editedRegion.start() - 0.5);
            double x2 = toDisplayX(editedRegion.end() + 0.5);
            // min and abs keep the rectangle valid if x is flipped, the width floor of 1 keeps a
            // sub-pixel region visible, and height - 1 keeps the bottom stroke inside the
            // component.
            Rectangle2D outline = new Rectangle2D.Double(Math.min(x1, x2), 0, Math.max(1, Math.abs(x2 - x1)), getHeight() - 1);
            // A copy of the graphics is drawn on and then disposed, so the fill colour and dashed
            // stroke do not carry over to later painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(EDITED_REGION_FILL);
            g2.fill(outline);
            g2.setColor(Color.BLACK);
            g2.setStroke(SampleDrillDownViewCreator.dashedStroke);
            g2.draw(outline);
            g2.dispose();
        }
    }
}
