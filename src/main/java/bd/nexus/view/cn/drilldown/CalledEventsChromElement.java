/*
 * Paints a chromosome with its calls as the superclass does, then adds a short tick for each
 * breakend region on this chromosome of every structural variant the table currently includes.
 * Ticks are coloured by the variant's type and placed just outside the calls, on the side away
 * from across coordinate 1.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/**
 * A chromosome with its calls, and the breakends of the structural variants that pass the
 * filters as ticks on the copy-number side, in the colour of their type.
 */
public class CalledEventsChromElement extends CalledChromosomeElement {
    /**
     * The tick's length, in pixels, in the across direction.
     */
    private static final int SV_TICK_PIXELS = 6;

    private final TableSvEvents tableSvEvents;

    public CalledEventsChromElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> cnCalls,
                                    ValuedRegionList<Integer> snpCalls, ValuedRegionList<Integer> seqVarCalls,
                                    TableSvEvents tableSvEvents, boolean horizontal, boolean paintIdeogram,
                                    Preferences preferences) {
        super(chromInfo, cnCalls, snpCalls, seqVarCalls, horizontal, paintIdeogram, preferences);
        this.tableSvEvents = tableSvEvents;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        super.paint(g, global2view, viewRegion, updateRegion);
        // Without a variant table, only the chromosome and its calls are drawn.
        if (tableSvEvents == null) {
            return;
        }
        // Drawing on a copy keeps the antialiasing hint and colours from leaking into the caller's
        // graphics. The copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final double side0 = acrossPixel(global2view, 0);
        final double side1 = acrossPixel(global2view, 1);
        // Comparing the pixel positions of across coordinates 0 and 1 gives the outward direction.
        // For example, side0 = 10 and side1 = 30 give −1, so the ticks start at 10 − (spacing + 1)
        // and extend 6 pixels further toward smaller pixel values.
        final int outward = side0 <= side1 ? -1 : 1;
        final double across = side0 + outward * (getCallSpacing() + 1);
        for (SvEventDetails sv : tableSvEvents.getIncludedSvEvents().values()) {
            g2.setColor(sv.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER));
            for (ChromosomeRegion region : sv.getRegions()) {
                // Regions on other chromosomes are skipped, so a variant with breakends on two
                // chromosomes gets a tick on each of them.
                if (!region.chromName().equals(chromInfo.name)) {
                    continue;
                }
                final double a1 = alongPixel(global2view, region.start());
                final double a2 = alongPixel(global2view, region.end());
                // The tick is widened by a pixel on each side, so a breakend whose start and end
                // map to the same pixel is still drawn 2 pixels wide.
                g2.fill(pixelRect(Math.min(a1, a2) - 1, Math.max(a1, a2) + 1, across, across + outward * SV_TICK_PIXELS));
            }
        }
        g2.dispose();
    }
}
