/*
 * Draws an optional ideogram for one chromosome and then up to three call lists as stripes beside
 * it. paint hands each list to paintCalls with its stripe level. For every call that includeEvent
 * admits, paintCalls picks a side from the call's value, works out the stripe's across position
 * from the chromosome edge, the spacing and the stroke size, and rounds the call's span to pixels.
 * It then fills a bar, or a triangle when the span is too short to show as a bar. Colours come
 * from callPaint, which gives UPD allelic calls a gradient and otherwise asks the shared
 * Preferences. Changes to the spacing or visibility are shown through broadcast.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

/**
 * A chromosome ideogram with the sample's calls as stripes beside it: copy-number calls next to
 * the chromosome, allelic (SNP) calls one stripe further out and sequence variants one further
 * still. Gains, and allelic calls treated like gains, go on the side at across 1 (the right of a
 * vertical chromosome), losses and the other allelic calls on the side at 0; sequence variants
 * go at 1. Stripes are callSpacing pixels from the chromosome and the stroke size plus one pixel
 * apart. A call too short to show as a bar is drawn as a triangle that sticks out along the
 * chromosome.
 */
public class CalledChromosomeElement extends ChromosomeVisualElement {

    /**
     * These call types are passed to includeEvent and used as the outer keys of Preferences'
     * colour overrides.
     */
    public static final int CN_CALLS = 0;
    public static final int SNP_CALLS = 1;
    public static final int SEQVAR_CALLS = 2;

    public static final CalledEventSize DEFAULT_EVENT_SIZE = CalledEventSize.MEDIUM;

    /**
     * Spans narrower than this many pixels are drawn as triangles rather than bars.
     */
    private static final int MIN_BAR_PIXELS = 3;
    /**
     * One paint factory is shared by every element.
     */
    private static final ChromosomeUpdPaintFactory UPD_PAINTS = new ChromosomeUpdPaintFactory();

    protected final Preferences preferences;
    private final ValuedRegionList<Integer> cnCalls;
    private final ValuedRegionList<Integer> snpCalls;
    private final ValuedRegionList<Integer> seqVarCalls;
    private final boolean paintIdeogram;
    /**
     * Pixels between the chromosome's edge and its innermost stripe.
     */
    private int callSpacing = 2;

    /**
     * Any call list may be null. Without paintIdeogram only the calls are drawn.
     */
    public CalledChromosomeElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> cnCalls,
                                   ValuedRegionList<Integer> snpCalls, ValuedRegionList<Integer> seqVarCalls,
                                   boolean horizontal, boolean paintIdeogram, Preferences preferences) {
        super(chromInfo, horizontal);
        this.cnCalls = cnCalls;
        this.snpCalls = snpCalls;
        this.seqVarCalls = seqVarCalls;
        this.paintIdeogram = paintIdeogram;
        this.preferences = preferences;
    }

    /**
     * The event size saved by name; an unknown or missing name gives the default.
     */
    public static CalledEventSize valueOfSavedPreference(String name) {
        // Names must match exactly; a null name matches nothing, so it also gives the default.
        for (CalledEventSize size : CalledEventSize.values()) {
            if (size.name().equals(name)) {
                return size;
            }
        }
        return DEFAULT_EVENT_SIZE;
    }

    public int getCallSpacing() {
        return callSpacing;
    }

    public void setCallSpacing(int callSpacing) {
        this.callSpacing = callSpacing;
        // Panels showing this element draw it again with the new spacing.
        broadcast(false);
    }

    /**
     * Whether a call is drawn; callType is CN_CALLS, SNP_CALLS or SEQVAR_CALLS and callIndex its
     * index in its list. Subclasses filter here.
     */
    public boolean includeEvent(int callType, int callIndex, ValuedRegion<Integer> call) {
        // The default draws every call; callIndex counts skipped calls too, so it always equals
        // the call's position in its list.
        return true;
    }

    /**
     * Tells the panels showing this element to draw it again, after its calls' visibility or
     * the preferences changed.
     */
    public void repaint() {
        broadcast(false);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        if (paintIdeogram) {
            paintChromosome(g, global2view);
        }
        // A copy keeps antialiasing limited to the calls; the ideogram was already drawn on the
        // caller's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The level passed here sets how many stripes out the list is drawn, so copy-number calls
        // sit nearest the chromosome.
        paintCalls(g2, global2view, CN_CALLS, cnCalls, 0);
        paintCalls(g2, global2view, SNP_CALLS, snpCalls, 1);
        paintCalls(g2, global2view, SEQVAR_CALLS, seqVarCalls, 2);
        g2.dispose();
    }

    private void paintCalls(Graphics2D g, AffineTransform global2view, int callType,
                            ValuedRegionList<Integer> calls, int level) {
        if (calls == null) {
            return;
        }
        // The sizes are read on every paint, so a new event size shows the next time the element
        // is drawn.
        double strokeSize = preferences.getEventSize().strokeSize();
        double triangleSize = preferences.getEventSize().triangleWidthIncrement();
        double side0 = acrossPixel(global2view, 0);
        double side1 = acrossPixel(global2view, 1);
        // The pixel direction pointing away from the chromosome on the side at across 1.
        int outward = side1 >= side0 ? 1 : -1;
        int index = 0;
        for (ValuedRegion<Integer> call : calls) {
            int callIndex = index++;
            if (!includeEvent(callType, callIndex, call)) {
                continue;
            }
            int value = call.getValue();
            int dir = onSideOne(callType, value) ? outward : -outward;
            // The stripe starts callSpacing beyond its chosen side: with side0 at 10, side1 at 30
            // and an outward of 1, a gain starts at 32 and a loss at 8.
            double stripeBase = (dir == outward ? side1 : side0) + dir * callSpacing;
            int stripeSpacing = dir * ((int) strokeSize + 1);
            // Each level adds one stroke plus one pixel: with MEDIUM (stroke 3), a level-2 gain
            // sits at 32 + 2 * 4 = 40 and is filled from 40 to 43.
            double across = Math.round(stripeBase + level * stripeSpacing);

            // Half a unit is added at each end, so a call whose start equals its end still covers
            // one unit; both ends are rounded to whole pixels.
            double a1 = Math.round(alongPixel(global2view, call.start() - 0.5));
            double a2 = Math.round(alongPixel(global2view, call.end() + 0.5));
            double alongMin = Math.min(a1, a2);
            double alongMax = Math.max(a1, a2);
            // A span that rounds to zero width gets one pixel, so every admitted call is drawn.
            if (alongMax == alongMin) {
                alongMax++;
            }

            g.setPaint(callPaint(callType, value, across, across + dir * strokeSize));
            // The shape is narrow at the chromosome side and reaches triangleSize past each end at
            // the outer edge: with MEDIUM, a span from 100 to 101 becomes 98 to 103 at the outer
            // edge.
            if (alongMax - alongMin < MIN_BAR_PIXELS) {
                Path2D.Double path = new Path2D.Double();
                moveTo(path, alongMax, across);
                lineTo(path, alongMax + triangleSize, across + dir * strokeSize);
                lineTo(path, alongMin - triangleSize, across + dir * strokeSize);
                lineTo(path, alongMin, across);
                path.closePath();
                g.fill(path);
            } else {
                g.fill(pixelRect(alongMin, alongMax, across, across + dir * strokeSize));
            }
        }
    }

    /**
     * Sequence variants always go on the side at across 1; the other types follow their value's
     * gain-like test.
     */
    private static boolean onSideOne(int callType, int value) {
        switch (callType) {
            case CN_CALLS:
                return CallConstants.treatAsGain(value);
            case SNP_CALLS:
                return SNPSegConstants.treatLikeGain(value);
            default:
                return true;
        }
    }

    /**
     * UPD calls get their stripes across the width of the bar, from the chromosome side outward.
     */
    private Paint callPaint(int callType, int value, double innerAcross, double outerAcross) {
        if (callType == SNP_CALLS) {
            Optional<ChromosomeUpdPaintFactory.UpdPaintData> upd = UPD_PAINTS.getUpdPaintData(value);
            // A gradient needs two different points, so a zero-width bar falls back to the plain
            // colour.
            if (upd.isPresent() && innerAcross != outerAcross) {
                // The along coordinate is fixed at 0, so the gradient varies only across the
                // stripe.
                Point2D.Double from = pixelPoint(0, innerAcross);
                Point2D.Double to = pixelPoint(0, outerAcross);
                return new LinearGradientPaint(from, to, upd.get().getFractions(), upd.get().getColors());
            }
        }
        return preferences.getCallColor(callType, value);
    }

    /**
     * How thick call stripes are drawn: the stripe width and how far a triangle for a short call
     * reaches past each end, in pixels.
     */
    public enum CalledEventSize {
        /**
         * The stroke sizes are truncated to whole pixels when stripe spacing is worked out, and
         * they also give the stripe thickness.
         */
        SMALL(2, 1),
        MEDIUM(3, 2),
        LARGE(5, 3);

        private final double strokeSize;
        private final double triangleWidthIncrement;

        CalledEventSize(double strokeSize, double triangleWidthIncrement) {
            this.strokeSize = strokeSize;
            this.triangleWidthIncrement = triangleWidthIncrement;
        }

        public double strokeSize() {
            return strokeSize;
        }

        public double triangleWidthIncrement() {
            return triangleWidthIncrement;
        }
    }

    /**
     * The event size and call colours shared by the elements of a sample's views. A call colour
     * not set here is the standard one of its value: CN_COLORS for copy-number calls,
     * ALLELE_COLORS for allelic calls, gray for others.
     */
    public static class Preferences {
        private CalledEventSize eventSize = DEFAULT_EVENT_SIZE;
        private final Map<Integer, Map<Integer, Color>> callColors = new HashMap<>();

        public CalledEventSize getEventSize() {
            return eventSize;
        }

        public void setEventSize(CalledEventSize eventSize) {
            // Elements draw with the new size on their next paint; calling repaint on them shows
            // it at once.
            this.eventSize = eventSize;
        }

        public Color getCallColor(int callType, int callValue) {
            // getOrDefault with an empty map lets a call type without overrides fall through to
            // the standard colours without adding an entry.
            Color color = callColors.getOrDefault(callType, Map.of()).get(callValue);
            if (color != null) {
                return color;
            }
            switch (callType) {
                case CN_CALLS:
                    return CN_COLORS.eval(callValue);
                case SNP_CALLS:
                    return ALLELE_COLORS.eval(callValue);
                default:
                    return Color.GRAY;
            }
        }

        public void setCallColor(int callType, int callValue, Color color) {
            // The inner map for a call type is created on the first override; setting a colour
            // again replaces the earlier one.
            callColors.computeIfAbsent(callType, k -> new HashMap<>()).put(callValue, color);
        }
    }
}
