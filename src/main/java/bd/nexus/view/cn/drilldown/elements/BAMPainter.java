/*
 * Base for painters that draw one region of a BAM track. View takes a snapshot of a SettableView,
 * pairing the display rectangle in pixels with the global rectangle in nucleotides, and derives
 * the scale between them. Subclasses implement paint, which draws into the Graphics2D for that
 * View and returns a PaintInfo carrying y-axis labels and a tooltip function. drawMessage draws a
 * single centered line of text in place of data. calcPreferredHeight chooses between two fixed
 * heights depending on whether the track is open. YAxisLabel holds a label and a guide line whose
 * positions are computed in advance, and it shifts them by an origin when painted.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintStream;

import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

abstract class BAMPainter {
    
    /**
     * Pixel heights that calcPreferredHeight returns for the closed and the open track.
     */
    private static final int CLOSED_HEIGHT = 24;
    private static final int OPEN_HEIGHT = 100;
    
    static final YAxisLabel[] EMPTY_Y_AXIS_LABEL_ARRAY = new YAxisLabel[0];
    /**
     * Its toolTipFun is null, so any code that reads toolTipFun from a PaintInfo has to allow for
     * null.
     */
    static final PaintInfo EMPTY_PAINT_INFO = new PaintInfo(EMPTY_Y_AXIS_LABEL_ARRAY, null);
    
    static class PaintInfo {
        final YAxisLabel[] yAxisLabels;
        final Fun<ContinuousMouseEvent,String> toolTipFun;
        PaintInfo(YAxisLabel[] yAxisLabels, Fun<ContinuousMouseEvent,String> toolTipFun) {
            this.yAxisLabels = yAxisLabels;
            this.toolTipFun = toolTipFun;
        }
    }
    
    /**
     * Immutable mapping between display pixels and chromosome coordinates, fixed when it is built;
     * a new View is needed whenever the SettableView scrolls or zooms.
     */
    static class View {
        /**
         * The two margins are used only by isValid(Rectangle), which needs the width that remains
         * after both are subtracted.
         */
        static final double LEFT_MARGIN = 55.0;
        static final double RIGHT_MARGIN =  10.0;
        final double viewXMin;      // [pixels]
        final double viewXMax;      // [pixels]
        final double viewYMin;      // [pixels]
        final double viewYMax;      // [pixels]
        final int viewWidth;        // [pixels]
        final int viewHeight;       // [pixels]
        final double chromLeft;     // [nucleotides]
        final double chromRight;    // [nucleotides]
        final double nucPerPix;     // [nucleotides/pixel]
        final double pixPerNuc;     // [pixels/nucleotide]
            protected final int chromIndex;     // [0 .. n-1]
        final int chromStart;       // [1 .. n]
        final int chromEnd;         // [1 .. n], inclusive
        final double viewXOrigin;   // the x-offset of chromStart from the left edge of the view, in pixels
        View(int chromIndex, SettableView stv) {
                Rectangle displayRect = stv.displayRect();
                Rectangle2D globalRect = stv.globalRect();
                this.viewXMin = displayRect.getMinX();    // [pixels]
                this.viewXMax = displayRect.getMaxX();    // [pixels]
                this.viewYMin = displayRect.getMinY();    // [pixels]
                this.viewYMax = displayRect.getMaxY();    // [pixels]
                this.viewWidth = displayRect.width;   // [pixels]
                this.viewHeight = displayRect.height; // [pixels]
                this.chromLeft = globalRect.getMinX();    // [nucleotides]
                this.chromRight = globalRect.getMaxX();   // [nucleotides]
                // nucPerPix and pixPerNuc are reciprocals: 1000 nucleotides across 500 pixels
                // gives 2.0 and 0.5. A zero-width rectangle or an empty range gives Infinity or
                // NaN, because double division does not throw.
                this.nucPerPix = (this.chromRight-this.chromLeft) / (this.viewXMax-this.viewXMin);
                this.pixPerNuc = (this.viewXMax-this.viewXMin) / (this.chromRight-this.chromLeft);
                this.chromIndex = chromIndex;    // [0 .. n-1]
                // Rounding snaps the fractional edges to whole positions: chromLeft 100.4 gives
                // chromStart 100, and chromRight 200.6 gives chromEnd 201.
                this.chromStart = (int) Math.round(this.chromLeft);  // [1 .. n]
                this.chromEnd = (int) Math.round(this.chromRight); // [1 .. n], inclusive
                // Negative when chromLeft rounds down. For example, chromLeft 100.4, chromStart
                // 100 and pixPerNuc 2.0 give -0.8 pixels. The value does not include viewXMin.
                this.viewXOrigin = (this.chromStart-this.chromLeft) * this.pixPerNuc;
        }
        /**
         * Writes one "name: value" line for each field except pixPerNuc and viewXOrigin; nucPerPix
         * is printed under the label nucleotidesPerPixel.
         */
        protected void print(PrintStream out) {
            out.println("viewXMin: " + this.viewXMin);
            out.println("viewXMax: " + this.viewXMax);
            out.println("viewYMin: " + this.viewYMin);
            out.println("viewYMax: " + this.viewYMax);
            out.println("viewWidth: " + this.viewWidth);
            out.println("viewHeight: " + this.viewHeight);
            out.println("chromLeft: " + this.chromLeft);
            out.println("chromRight: " + this.chromRight);
            out.println("chromIndex: " + this.chromIndex);
            out.println("chromStart: " + this.chromStart);
            out.println("chromEnd: " + this.chromEnd);
            out.println("nucleotidesPerPixel: " + this.nucPerPix);
        }
        /**
         * Accepts a transform only if its x scale is positive and its x translation is below 1.0.
         * A translation of 0.5 passes, and 1.0 fails.
         */
        static boolean isValid(AffineTransform global2view) {
            return (global2view.getScaleX()>0.0) && (global2view.getTranslateX()<1.0);
        }
        /**
         * True only when the width is more than 65 pixels (55 + 10). A width of exactly 65 returns
         * false.
         */
        static boolean isValid(Rectangle viewRegion) {
            double viewXDif = viewRegion.getWidth() - LEFT_MARGIN - RIGHT_MARGIN;
            return (viewXDif>0.0);
        }
    }
    
    /**
     * Sets quality rendering hints and the preferred track font on g, measures msg, and draws it
     * in black. The hints and the font stay set on g after the method returns.
     */
    static void drawMessage(Graphics2D g, View bpv, 
        boolean isOpen, String msg) {
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        Font font = UIResources.getPrefTrackAndCircosFont();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D msgBounds = fm.getStringBounds(msg, g);
        double msgWidth = msgBounds.getWidth();
        double msgHeight = msgBounds.getHeight();
        // Centers the text between viewXMin and viewXMax. With 0 and 400 and a text width of 100,
        // x is 150.
        double x = (bpv.viewXMin + bpv.viewXMax - msgWidth) / 2.0;  // [pixels] center of View
        // drawString takes y as the baseline, so the full string height plus 2 pixels keeps the
        // glyphs below the top edge.
        double y = msgHeight + 2.0;                                 //[pixels]
        g.setColor(Color.BLACK);
        g.drawString(msg, (float) x, (float) y);
    }
    
    /**
     * Draws the region that bpv describes and returns EMPTY_PAINT_INFO when there are no labels.
     * isOpen selects the expanded or collapsed layout. The subclasses shown use isPrinting to
     * choose a blocking fetch of reads.
     */
    abstract PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting);
    
    /**
     * Ignores bpv; the height depends only on isOpen. Subclasses can override this.
     */
    int calcPreferredHeight(View bpv, boolean isOpen) {
            return isOpen ? OPEN_HEIGHT : CLOSED_HEIGHT;
    }
    
    /**
     * Immutable label and horizontal guide line. All of its coordinates are relative to the x and
     * y passed to paint.
     */
    static class YAxisLabel {
        final Font font;
        final String label;
        final int priority;         // [0...]
        final Color labelColor;
        final Color lineColor;
        final float labelX;         // [pixels]
        final float labelY;         // [pixels]
        final double lineBgnX;      // [pixels]
        final double lineEndX;      // [pixels]
        final double lineY;         // [pixels]
        YAxisLabel(Font font, String label, int priority, Color labelColor, Color lineColor, 
            float labelX, float labelY, double lineBgnX, double lineEndX, double lineY) {
            this.font = font;
            this.label = label;
            this.priority = priority;
            this.labelColor = labelColor;
            this.lineColor = lineColor;
            this.labelX = labelX;
            this.labelY = labelY;
            this.lineBgnX = lineBgnX;
            this.lineEndX = lineEndX;
            this.lineY = lineY;
        }
        /**
         * Draws the text only when the label is not empty, but always draws the line, from
         * lineBgnX to lineEndX at height lineY. The line is drawn second, so it lies over the text
         * wherever they overlap. Casts g to Graphics2D.
         */
        protected void paint(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            if (!this.label.isEmpty()) {
                g2.setFont(this.font);
                g2.setColor(this.labelColor);
                g2.drawString(this.label, this.labelX+x, this.labelY+y);
            }
            double xBgn = this.lineBgnX + (double)x;
            double xEnd = this.lineEndX + (double)x;
            double yCen = this.lineY + (double)y;
            // Line2D.Double keeps fractional pixel positions instead of rounding them to ints.
            Line2D.Double line = new Line2D.Double(xBgn, yCen, xEnd, yCen);
            g2.setColor(this.lineColor);
            g2.draw(line);
        }
    }
    
}
