/*
 * Builds and caches radial gradient paints for chromosome bands and SNP calls drawn as rings
 * around one circle center. Each paint is made once per band type or SNP call value and kept in a
 * map, so the angles callers pass play no part. Stops are fractions of the outer ring radius. The
 * disc inside the inner ring edge is filled flat, and the ring gets either a specular highlight
 * band or the UPD stripes. Fraction arrays that are not strictly increasing are merged or replaced
 * by a solid fallback color before the gradient is built.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.util.Arrays;
import java.util.HashMap;

import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory;
import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory.UpdPaintData;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import lombok.Value;

/**
 * Creates the paints for the "concentric" type of nexus-view chromosome rendering: The radial gradient rendering (the
 * "circos" plot).
 */
class RadialGradPaints extends GradientPaints {

    /**
     * Bounds for gradient stop fractions; OUTER_FRACTION is also the far end that UPD stripes are
     * rescaled onto.
     */
    private static final double CENTER_FRACTION = 0.0;
    private static final double OUTER_FRACTION = 1.0;

    private final ChromosomeUpdPaintFactory updatePaintFactory = new ChromosomeUpdPaintFactory();
    /**
     * Entries are built on first request and then reused, so each paint keeps the PlotDim radii
     * and center that were current when it was created.
     */
    private final HashMap<Integer, Paint> bandRadialPaints = new HashMap<>();
    private final HashMap<Integer, Paint> snpCallRadialPaints = new HashMap<>();

    private final PlotDim plotDim;

    RadialGradPaints(PlotDim plotDim) {
        this.plotDim = plotDim;
    }

    @Override
    Paint getBandPaint(int bandType, double startAngle, double endAngle) {
        return getBandRadialPaint(bandType);
    }

    @Override
    Paint getSnpCallPaint(int snpCallValue, double startAngle, double endAngle) {
        return getSnpCallRadialPaint(snpCallValue);
    }

    private Paint getBandRadialPaint(int bandType) {
        return bandRadialPaints.computeIfAbsent(bandType, this::createBandRadialPaint);
    }

    private Paint getSnpCallRadialPaint(int snpCallValue) {
        return snpCallRadialPaints.computeIfAbsent(snpCallValue, this::createSnpCallRadialPaint);
    }

    private Paint createBandRadialPaint(int bandType) {
        Color bandColor = ChromosomeVisualElement.bandColor(bandType);
        return createSpecularRadialPaint(bandColor);
    }

    private Paint createSnpCallRadialPaint(int snpCallValue) {
        // If UPD data exists for this call value, the ring is striped; otherwise the allele color
        // gets the specular treatment.
        return updatePaintFactory.getUpdPaintData(snpCallValue).map(this::createUpdRadialPaint)
                .orElse(createSnpSpecularRadialPaint(snpCallValue));
    }

    private Paint createSnpSpecularRadialPaint(int snpCallValue) {
        Color snpCallColor = ChromosomeVisualElement.ALLELE_COLORS.eval(snpCallValue);
        return createSpecularRadialPaint(snpCallColor);
    }

    private Paint createSpecularRadialPaint(Color color) {
        // A NaN inner fraction means the radii cannot place the ring inside the gradient, so the
        // bare color is returned as a solid paint.
        double innerFraction = calcInnerFractionIfValid();
        return Double.isFinite(innerFraction) ? createSpecularRadialPaint(color, innerFraction) : color;
    }

    private Paint createUpdRadialPaint(UpdPaintData updPaintData) {
        double innerFraction = calcInnerFractionIfValid();
        return Double.isFinite(innerFraction) ? createUpdRadialPaint(updPaintData, innerFraction)
                : updPaintData.getParentColor();
    }

    /**
     * Ratio of inner to outer ring radius, e.g. 80 / 100 gives 0.8. NaN is returned unless 0 <=
     * inner <= outer and the ratio lies in [0, 1]. Two zero radii give 0/0 = NaN, which fails
     * every comparison and is rejected.
     */
    private double calcInnerFractionIfValid() {
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();
        double innerFraction = innerRadius / outerRadius;
        boolean isValid = CENTER_FRACTION <= innerRadius && innerRadius <= outerRadius && CENTER_FRACTION <= innerFraction
                && innerFraction <= OUTER_FRACTION;
        return isValid ? innerFraction : Double.NaN;
    }

    /**
     * With innerFraction 0.8 the stops are 0, 0.8, 0.89, 0.91 and 1.0. That gives solid color to
     * the inner edge, a ramp to the specular color, a narrow specular band mid-ring, and a ramp
     * back at the outer edge. At 1.0 the last four stops all equal 1.0 and are merged downstream.
     */
    private Paint createSpecularRadialPaint(Color color, double innerFraction) {
        Color specular = ChromosomeVisualElement.getSpecular(color);
        float radialCenter = 0.0f;
        float innerBorder = (float) innerFraction; // inner chromosome border
        float innerMiddle = (float) (0.55 * innerFraction + 0.45); // inner specular edge
        float outerMiddle = (float) (0.45 * innerFraction + 0.55); // outer specular edge
        float outerBorder = 1.0f; // outer chromosome border
        float[] fractions = {radialCenter, innerBorder, innerMiddle, outerMiddle, outerBorder};
        Color[] colors = {color, color, specular, specular, color};
        return createDistinctRadialPaint(fractions, colors, color);
    }

    /**
     * UPD fractions in [0, 1] are remapped onto the ring span [innerFraction, 1]; e.g. raw 0.5
     * with innerFraction 0.8 becomes 0.9. A leading stop at 0 with the first color fills the disc
     * inside the ring. rawColors must be non-empty and as long as rawFractions.
     */
    private Paint createUpdRadialPaint(UpdPaintData updPaintData, double innerFraction) {
        float[] rawFractions = updPaintData.getFractions();
        Color[] rawColors = updPaintData.getColors();

        float[] fractions = new float[rawFractions.length + 1];
        fractions[0] = 0.0f;
        for (int rawFractionIndex = 0; rawFractionIndex < rawFractions.length; rawFractionIndex++) {
            double rawFraction = rawFractions[rawFractionIndex];
            double scaledFraction = (1 - rawFraction) * innerFraction + rawFraction * OUTER_FRACTION;
            fractions[rawFractionIndex + 1] = (float) scaledFraction;
        }

        Color[] colors = new Color[rawColors.length + 1];
        colors[0] = rawColors[0]; // duplicate the first color to create one complete edge color
        System.arraycopy(rawColors, 0, colors, 1, rawColors.length);

        return createDistinctRadialPaint(fractions, colors, updPaintData.getParentColor());
    }

    /**
     * RadialGradientPaint rejects stops that are not strictly increasing. So any decrease falls
     * back to a solid color, ties are merged, and strictly increasing input is used unchanged.
     */
    private Paint createDistinctRadialPaint(float[] fractions, Color[] colors, Color fallbackColor) {
        int fractionOrder = checkFractionOrder(fractions);
        final Paint paint;
        if (fractionOrder == 1) {
            // fractions are out of order, just use the fallback color
            paint = fallbackColor;
        } else if (fractionOrder == 0) {
            // there are duplicate fraction values, which breaks the paint constructed, get rid of them
            ColorFractions distinct = coalesceEqualFractions(fractions, colors, fallbackColor);
            paint = createRadialPaint(distinct.getFractions(), distinct.getColors());
        } else {
            paint = createRadialPaint(fractions, colors);
        }
        return paint;
    }

    /**
     * Keeps the largest adjacent comparison: -1 when strictly increasing, 0 when some neighbours
     * tie but none decrease, 1 when any pair decreases. Arrays shorter than two give -1.
     */
    private int checkFractionOrder(float[] fractions) {
        int maxFractionOrder = -1;
        for (int hiIndex = 1; hiIndex < fractions.length; hiIndex++) {
            // -1 if loValue < hiValue, 0 if loValue == hiValue, and +1 if loValue > hiValue
            int loIndex = hiIndex - 1;
            int fractionOrder = Float.compare(fractions[loIndex], fractions[hiIndex]);
            maxFractionOrder = Math.max(maxFractionOrder, fractionOrder);
        }
        return maxFractionOrder;
    }

    @Value
    private static class ColorFractions {
        float[] fractions;
        Color[] colors;
    }

    /**
     * Expects non-empty, non-decreasing fractions. Each run of equal fractions keeps only its
     * first stop. If any later color in the run differs from the run's first color, the kept stop
     * takes the fallback color. E.g. {0, 0.8, 0.8, 1} with {A, A, B, C} yields {0, 0.8, 1} and {A,
     * fallback, C}.
     */
    private ColorFractions coalesceEqualFractions(float[] allFractions, Color[] allColors, Color fallbackColor) {
        float[] distinctFractions = new float[allFractions.length];
        Color[] distinctColors = new Color[allColors.length];

        float prevFraction = distinctFractions[0] = allFractions[0];
        Color prevColor = distinctColors[0] = allColors[0];
        int nDistinct = 1;
        for (int allFractionsIndex = 1; allFractionsIndex < allFractions.length; allFractionsIndex++) {
            float fraction = allFractions[allFractionsIndex];
            Color color = allColors[allFractionsIndex];
            if (fraction == prevFraction) {
                if (!color.equals(prevColor)) {
                    distinctColors[nDistinct - 1] = fallbackColor;
                }
            } else {
                distinctFractions[nDistinct] = fraction;
                prevFraction = fraction;
                distinctColors[nDistinct] = color;
                prevColor = color;
                nDistinct++;
            }
        }

        // Trimming happens only when stops were dropped, and both arrays are cut to the same
        // length.
        if (nDistinct != allFractions.length) {
            distinctFractions = Arrays.copyOf(distinctFractions, nDistinct);
            distinctColors = Arrays.copyOf(distinctColors, nDistinct);
        }

        return new ColorFractions(distinctFractions, distinctColors);
    }

    /**
     * The gradient radius is the outer ring radius, so fraction 1 lands on the outer chromosome
     * edge and the inner fraction on the inner edge. NO_CYCLE extends the end colors past the
     * radius.
     */
    private Paint createRadialPaint(float[] fractions, Color[] colors) {
        float cx = (float) plotDim.getCircleCenterX();
        float cy = (float) plotDim.getCircleCenterY();
        float radius = (float) plotDim.getNormalChromOuterSideRadius();
        MultipleGradientPaint.CycleMethod cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
        return new RadialGradientPaint(cx, cy, radius, fractions, colors, cycleMethod);
    }

}
