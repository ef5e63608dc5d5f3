/*
 * Builds AWT linear gradient paints for the chromosome band and SNP call segments of the ring.
 * Each gradient runs radially along the segment's middle angle, from the ring's inner radius to
 * its outer radius, with positions taken from the PlotDim given at construction. SNP calls use the
 * UPD factory's colour stops when it has data for the value, and a specular ramp of the allele
 * colour otherwise.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

class LinearGradPaints extends GradientPaints {
    /**
     * Stops for color, specular, specular, color: both ring edges get the base colour, which ramps
     * to the specular tint by 45% of the radius and holds it to 55%. LinearGradientPaint needs
     * these fractions to increase and to match the four colours.
     */
    private static final float[] BAND_FRACTIONS = {0f, 0.45f, 0.55f, 1f};
    private final ChromosomeUpdPaintFactory updatePaintFactory = new ChromosomeUpdPaintFactory();
    private final PlotDim plotDim;

    @Override
    Paint getBandPaint(int bandType, double startAngle, double endAngle) {
        // The gradient direction uses the midpoint angle, e.g. start 0.2 and end 0.4 give 0.3, so
        // the ramp crosses the segment's centre line.
        double middleAngle = .5 * (startAngle + endAngle);

        return createBandPaint(bandType, middleAngle);
    }

    @Override
    Paint getSnpCallPaint(int snpCallValue, double startAngle, double endAngle) {
        double middleAngle = .5 * (startAngle + endAngle);

        return createSnpCallPaint(snpCallValue, middleAngle);
    }

    private Paint createBandPaint(int bandType, double angle) {
        Color bandColor = ChromosomeVisualElement.bandColor(bandType);

        return createSpecularPaint(bandColor, angle);
    }

    // radial specular gradient of the allele colour, at the given angular position
    private Paint createSnpSpecularPaint(int snpCallValue, double angle) {
        Color snpCallColor = (Color) ChromosomeVisualElement.ALLELE_COLORS.eval(snpCallValue);

        return createSpecularPaint(snpCallColor, angle);
    }

    // applies a solid-specular-specular-solid gradient colour ramp across the chromosome ring, along the given angle
    private Paint createSpecularPaint(Color color, double angle) {
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();

        // Both points lie on the same ray from the plot centre, so the colour changes only with
        // radius, not across the segment.
        Point2D.Double gradStartPt = plotDim.getPointOnCenteredCircle(innerRadius, angle);
        Point2D.Double gradEndPt = plotDim.getPointOnCenteredCircle(outerRadius, angle);
        Color specular = ChromosomeVisualElement.getSpecular(color);
        Color[] colors = {
                color,
                specular,
                specular,
                color
        };

        return new LinearGradientPaint(gradStartPt, gradEndPt, BAND_FRACTIONS, colors);
    }

    private Paint createSnpCallPaint(int snpCallValue, double angle) {  // UPD paint if available, else specular
        // getUpdPaintData returns an Optional; when it is empty, the allele colour's specular ramp
        // is used instead.
        return (Paint) updatePaintFactory.getUpdPaintData(snpCallValue)
                .map(updPaintData -> createUpdPaint(updPaintData, angle))
                .orElse(createSnpSpecularPaint(snpCallValue, angle));
    }

    private Paint createUpdPaint(ChromosomeUpdPaintFactory.UpdPaintData updPaintData, double angle) {
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();

        Point2D.Double gradStartPt = plotDim.getPointOnCenteredCircle(innerRadius, angle);
        Point2D.Double gradEndPt = plotDim.getPointOnCenteredCircle(outerRadius, angle);

        // The factory's fractions and colours go straight into LinearGradientPaint, which throws
        // IllegalArgumentException unless they have equal length and strictly increasing values
        // from 0 to 1.
        float[] fractions = updPaintData.getFractions();
        Color[] colors = updPaintData.getColors();

        return new LinearGradientPaint(gradStartPt, gradEndPt, fractions, colors);
    }

    public LinearGradPaints(PlotDim plotDim) {
        this.plotDim = plotDim;
    }
}
