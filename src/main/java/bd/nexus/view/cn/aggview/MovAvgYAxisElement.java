package bd.nexus.view.cn.aggview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * Paints horizontal y-axis grid lines with number labels; the line lying at prefMidLine is solid
 * and all others are dashed.
 */
class MovAvgYAxisElement extends ViewElementAdapter<Void> {
    @Override
    public void paint(
            Graphics2D g,
            AffineTransform global2view,
            Rectangle viewRegion,
            Rectangle updateRegion
    ) {
        // Set rendering hints.
        g.setRenderingHints(RENDERING_HINTS);

        // Extract information from the arguments.
        double scaleY = global2view.getScaleY();
        // A negative scaleY is expected, so pixel y grows downward while values grow upward;
        // calcYLineSpacing and the min/max swap below rely on this sign.
        double translateY = global2view.getTranslateY();
        double xMinPix = viewRegion.getMinX();
        double xMaxPix = viewRegion.getMaxX();
        double yMinPix = viewRegion.getMinY();
        double yMaxPix = viewRegion.getMaxY();

        // Create TextLine instances to be drawn.
        List<TextLine> textLines = createTextLines(
                g.getFontMetrics(),
                scaleY,
                translateY,
                yMinPix,
                yMaxPix
        );

        // Draw TextLine instances.
        drawTextLines(g, xMinPix, xMaxPix, textLines);
    }

    private List<TextLine> createTextLines(
            FontMetrics fontMetrics,
            double scaleY,
            double translateY,
            double yMinPix,
            double yMaxPix
    ) {
        // Calculate spacing of number labels
        // based on current scale coefficient.
        double yLineSpacing = calcYLineSpacing(scaleY);

        // Find minimum and maximum y-numbers
        // that can be drawn in current view.
        double yMinLrExact = (yMaxPix - translateY) / scaleY;
        // The bottom pixel edge (yMaxPix) maps to the smallest value, hence the swapped bounds.
        double yMaxLrExact = (yMinPix - translateY) / scaleY;
        // Bounds snap outward to multiples of the spacing so lines also cover the view edges, e.g.
        // spacing 0.5 turns -1.3 into -1.5 and 2.2 into 2.5. Repeated addition of the spacing from
        // this start drifts by a few ulps, which is why the mid-line match uses a tolerance
        // instead of equality.
        double yMinLrFloor = yLineSpacing * Math.floor(yMinLrExact / yLineSpacing);
        double yMaxLrCeil = yLineSpacing * Math.ceil(yMaxLrExact / yLineSpacing);

        // Switch to exponential number format
        // if values from [y_min, y_max] range
        // would require too many zeroes.
        String formatConversion = decideFormatConversion(yMinLrFloor, yMaxLrCeil);

        // Calculate double-value approximation error,
        // that defines criterion for treating y_num
        // as preferred location for mid-Y-line.
        double prefMidLineThreshold = MIDLINE_THRESHOLD_SCALE * Math.ulp(yMaxLrCeil - yMinLrFloor);

        // Create list for TextLine instances
        // to be filled with actual data; clear
        // it at start of each number labels attempt.
        List<TextLine> textLines = new ArrayList<>();

        // Try to draw number labels with various
        // formatting precisions *p*, until there
        // are no text conflicts anymore.
        boolean areNumLabelsOk = false;
        // Each pass rebuilds textLines from scratch. If labels still collide at
        // LABEL_PRECISION_MAX, the loop ends and textLines keeps only the lines added before the
        // first duplicate.
        for (int labelPrecision = LABEL_PRECISION_MIN; !areNumLabelsOk && labelPrecision <= LABEL_PRECISION_MAX; ++labelPrecision) {
            // Format current y-number labels with *p* decimal places.
            String numLabelFormat = "%." + labelPrecision + formatConversion;

            // Create a set of unique number labels.
            Set<String> uniqueNumLabels = new HashSet<>();

            // Assume that current y-number labels *are* mutually different.
            areNumLabelsOk = true;

            // Create new list of TextLine instances to be drawn.
            textLines.clear();

            // Start listing from y_min and increase y_num by y_spacing until
            // y_max is exceeded, whereas stop processing as soon as any two
            // number labels turn out to be duplicates of each other.
            for (double yLineLr = yMinLrFloor; areNumLabelsOk && yLineLr <= yMaxLrCeil; yLineLr += yLineSpacing) {
                // Check whether y_num is sufficiently
                // close to the preferred mid-line value
                // to put mid-Y-line there.
                boolean isPrefMidLine = Math.abs(yLineLr - prefMidLine) < prefMidLineThreshold;

                // Approximate y_num location in pixels.
                double yLinePix = scaleY * yLineLr + translateY;

                // Store text representation of y_num.
                String numLabelText = String.format(numLabelFormat, yLineLr);

                // Check if current y_num label differs from all previous y_num labels.
                if (uniqueNumLabels.add(numLabelText)) {
                    // Calculate format-dependent pixel width of numLabelText.
                    int numLabelWidth = fontMetrics.stringWidth(numLabelText);

                    // Create new TextLine and add it to textLines list.
                    textLines.add(new TextLine(isPrefMidLine, yLinePix, numLabelText, numLabelWidth));
                } else {
                    // Duplicate label found: formatting precision p
                    // should be increased if possible.
                    areNumLabelsOk = false;
                }
            }
        }

        // Return constructed text lines.
        return textLines;
    }

    /**
     * Chooses "e" only when both bounds are below 1e-5 or both above 1e5 in magnitude. For
     * example, [-2e-6, 3e-6] gives "e", while [0, 2e6] gives "f" because its zero bound is in
     * decimal range.
     */
    private String decideFormatConversion(double yMinLrFloor, double yMaxLrCeil) {
        double yMinAbs = Math.abs(yMinLrFloor);
        double yMaxAbs = Math.abs(yMaxLrCeil);
        double minScale = Math.min(yMinAbs, yMaxAbs);
        double maxScale = Math.max(yMinAbs, yMaxAbs);

        String formatConversion;
        if (maxScale < DECIMAL_FORMAT_MIN || DECIMAL_FORMAT_MAX < minScale) {
            formatConversion = "e";
        } else {
            formatConversion = "f";
        }
        return formatConversion;
    }

    /**
     * Picks a 1-2-5 style spacing closest to SPACING_PIX in log distance. For example, scaleY =
     * -40 gives an exact spacing of 2.5; the power of ten is 1, and of the candidates 2 is nearest
     * (|ln 0.8| = 0.22 against 0.69 for 5), so lines are 80 px apart.
     */
    private double calcYLineSpacing(double scaleY) {
        // Choose y-number spacing as snapped
        // to nearest round value, minimizing
        // correction of y_spacing_exact.
        //
        // In order to do so, we first consider
        // all powers of 10 and select nearest
        // element corresponding to some power
        // of 10 using logarithmic scale.
        double ySpacingExact = -(SPACING_PIX / scaleY);
        // Rounding log10 may land on either neighbouring decade; SPACING_SCALES spans 0.1 to 10,
        // so candidates on both sides are still tried.
        int ySpacingPow10 = (int) Math.round(Math.log10(ySpacingExact));
        double ySpacing10 = Math.pow(10d, ySpacingPow10);

        // Then we iteratively modify found
        // best values in a search of more
        // accurate round value.
        double yBestSpacing = ySpacing10;
        double yBestDist = Math.abs(Math.log(ySpacing10 / ySpacingExact));
        for (double scale : SPACING_SCALES) {
            double ySpacing = scale * ySpacing10;
            double yDist = Math.abs(Math.log(ySpacing / ySpacingExact));
            // Strict comparison keeps the earlier candidate on a tie.
            if (yDist < yBestDist) {
                yBestSpacing = ySpacing;
                yBestDist = yDist;
            }
        }

        return yBestSpacing;
    }

    /**
     * Layout per line: the left stroke runs from xMinPix for LINE_INDENT, then a label column as
     * wide as the widest padded label, then the right stroke to xMaxPix. With labels 30 px wide
     * the column is 38 px, the right stroke starts at xMinPix + 58, and a label starts at xMinPix
     * + 24.
     */
    private void drawTextLines(
            Graphics2D g,
            double xMinPix,
            double xMaxPix,
            List<TextLine> textLines
    ) {
        // Calculate maximal width among
        // padded pixel widths of all
        // current number label texts.
        int maxNumLabelTextWidth = calcMaxNumLabelTextWidth(textLines);

        // Calculate x-extents of horizontal lines.
        double leftLineMaxPix = xMinPix + LINE_INDENT;
        double rightLineMinPix = xMinPix + LINE_INDENT + maxNumLabelTextWidth;

        // Allocate left line once
        // and reuse it in loop.
        Line2D.Double leftLine = new Line2D.Double();
        leftLine.x1 = xMinPix;
        leftLine.x2 = leftLineMaxPix;

        // Allocate right line once
        // and reuse it in loop.
        Line2D.Double rightLine = new Line2D.Double();
        rightLine.x1 = rightLineMinPix;
        rightLine.x2 = xMaxPix;

        // Color is shared by all lines; only the stroke changes per line.
        g.setColor(Color.BLACK);
        for (TextLine textLine : textLines) {
            boolean isPrefMidLine = textLine.isPrefMidLine();
            double yLinePix = textLine.getYLinePix();
            String numLabelText = textLine.getNumLabelText();
            int numLabelWidth = textLine.getNumLabelWidth();

            // Update and set line stroke.
            Stroke stroke = isPrefMidLine ? SOLID_LINE_STROKE : DASHED_LINE_STROKE;
            g.setStroke(stroke);

            // Update y-draw-coordinate of horizontal lines.
            leftLine.y2 = leftLine.y1 = yLinePix;

            // Draw the left horizontal line.
            g.draw(leftLine);

            // Draw the right line only if
            // it fits into the view.
            if (rightLine.x1 <= rightLine.x2) {
                // Skipped when the view is narrower than indent plus label column.
                rightLine.y2 = rightLine.y1 = yLinePix;
                g.draw(rightLine);
            }

            // Compute where to draw number labels.
            float numLabelX = (float) (rightLineMinPix - numLabelWidth - TEXT_PADDING);
            // drawString takes the baseline; the baseline is lowered TEXT_DESCENT px below the
            // line.
            float numLabelY = (float) (yLinePix + TEXT_DESCENT);

            // Draw corresponding number strings.
            g.drawString(numLabelText, numLabelX, numLabelY);
        }
    }

    /**
     * Returns 0 for an empty list.
     */
    private int calcMaxNumLabelTextWidth(List<TextLine> textLines) {
        return textLines.stream()
                .mapToInt(TextLine::getNumLabelWidth)
                .map(yTextWidth -> yTextWidth + 2 * TEXT_PADDING)
                .max()
                .orElse(0);
    }

    private static Map<RenderingHints.Key, Object> createRenderingHints() {
        Map<RenderingHints.Key, Object> renderingHints = new HashMap<>();
        renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return renderingHints;
    }

    /**
     * One-pixel stroke, 2 px on and 2 px off.
     */
    private static BasicStroke createDashedLineStroke() {
        int cap = BasicStroke.CAP_BUTT;
        int join = BasicStroke.JOIN_BEVEL;
        float miterLimit = 1f;
        float[] dash = {2.0f, 2.0f};
        float dashPhase = 0.0f;

        return new BasicStroke(LINE_WIDTH, cap, join, miterLimit, dash, dashPhase);
    }

    private static final double SPACING_PIX = 100d;
    private static final double LINE_INDENT = 20D;
    private static final int TEXT_PADDING = 4;
    private static final double TEXT_DESCENT = 3d;
    private static final int LABEL_PRECISION_MIN = 1;
    private static final int LABEL_PRECISION_MAX = 6;
    private static final double DECIMAL_FORMAT_MIN = 1e-5;
    private static final double DECIMAL_FORMAT_MAX = 1e+5;
    private static final double MIDLINE_THRESHOLD_SCALE = 10d;
    private static final float LINE_WIDTH = 1f;
    private static final BasicStroke SOLID_LINE_STROKE = new BasicStroke(LINE_WIDTH);
    private static final BasicStroke DASHED_LINE_STROKE = createDashedLineStroke();
    private static final Map<RenderingHints.Key, Object> RENDERING_HINTS = createRenderingHints();
    private static final double[] SPACING_SCALES = {0.1d, 0.2d, 0.5d, 2d, 5d, 10d};

    private static final class TextLine {
        private final boolean isPrefMidLine;
        private final double yLinePix;
        private final String numLabelText;
        private final int numLabelWidth;

        public TextLine(
                boolean isPrefMidLine,
                double yLinePix,
                String numLabelText,
                int yTextWidth
        ) {
            this.isPrefMidLine = isPrefMidLine;
            this.yLinePix = yLinePix;
            this.numLabelText = numLabelText;
            this.numLabelWidth = yTextWidth;
        }

        public boolean isPrefMidLine() {
            return this.isPrefMidLine;
        }

        public double getYLinePix() {
            return this.yLinePix;
        }

        public String getNumLabelText() {
            return this.numLabelText;
        }

        public int getNumLabelWidth() {
            return this.numLabelWidth;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof TextLine)) return false;
            final TextLine other = (TextLine) o;
            if (this.isPrefMidLine() != other.isPrefMidLine()) return false;
            if (Double.compare(this.getYLinePix(), other.getYLinePix()) != 0) return false;
            if (this.getNumLabelWidth() != other.getNumLabelWidth()) return false;
            final Object this$numLabelText = this.getNumLabelText();
            final Object other$numLabelText = other.getNumLabelText();
            if (this$numLabelText == null ? other$numLabelText != null : !this$numLabelText.equals(other$numLabelText))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isPrefMidLine() ? 79 : 97);
            final long $yLinePix = Double.doubleToLongBits(this.getYLinePix());
            result = result * PRIME + (int) ($yLinePix >>> 32 ^ $yLinePix);
            result = result * PRIME + this.getNumLabelWidth();
            final Object $numLabelText = this.getNumLabelText();
            result = result * PRIME + ($numLabelText == null ? 43 : $numLabelText.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "MovAvgYAxisElement.TextLine(isPrefMidLine=" + this.isPrefMidLine() + ", yLinePix=" + this.getYLinePix() + ", numLabelText=" + this.getNumLabelText() + ", numLabelWidth=" + this.getNumLabelWidth() + ")";
        }
    }

    /**
     * Value that gets the solid line, and only when a grid value lands within the tolerance of it.
     */
    private final double prefMidLine;

    public MovAvgYAxisElement(double prefMidLine) {
        this.prefMidLine = prefMidLine;
    }
}
