package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The zygosity calls as faded boxes over the SNP probe scatter, each from y low to y high in its
 * call colour. Normal calls are left out; a call narrower than a pixel is still a pixel wide.
 */
class AggViewZygosityProbeOverlayElement extends ViewElementAdapter<Void> {

    private static final int NORMAL = 2;

    private final OrganismInfo organism;
    private final ValuedGenome<Integer> zygosity;
    private final double low;
    private final double high;

    AggViewZygosityProbeOverlayElement(OrganismInfo organism, ValuedGenome<Integer> zygosity,
                                       double low, double high) {
        this.organism = organism;
        this.zygosity = zygosity;
        this.low = low;
        this.high = high;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double y1 = global2view.getScaleY() * low + global2view.getTranslateY();
        double y2 = global2view.getScaleY() * high + global2view.getTranslateY();
        double top = Math.min(y1, y2);
        double bottom = Math.max(y1, y2);
        Rectangle2D.Double box = new Rectangle2D.Double();
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            for (ValuedRegion<Integer> call : zygosity.get(chrom)) {
                Integer value = call.getValue();
                if (value == null || value == NORMAL) {
                    continue;
                }
                double x1 = sx * organism.genomePosition(chrom, call.start() - 0.5) + tx;
                double x2 = sx * organism.genomePosition(chrom, call.end() + 0.5) + tx;
                double left = Math.min(x1, x2);
                double width = Math.max(1, Math.abs(x2 - x1));
                if (left + width < viewRegion.getMinX() || left > viewRegion.getMaxX()) {
                    continue;
                }
                box.setRect(left, top, width, bottom - top);
                g.setColor(UIUtil.makeTransparent(ZygosityEventTrack.selectColor(value)));
                g.fill(box);
            }
        }
    }

    @Override
    public Rectangle2D boundingBox() {
        return new Rectangle2D.Double(0, low, organism.genomeSize(), high - low);
    }
}
