package bd.nexus.view.cn.drilldown.circos;

import java.awt.Paint;

/**
 * Factory service that creates gradient paints.
 */
abstract class GradientPaints {

    // Above this threshold, switch to simple linear gradient paints.
    private static final double MAX_RADIUS_FOR_RADIAL_PAINTS = 1E6;

    static GradientPaints create(PlotDim plotDim) {
        // Use a linear gradient if the chromosome radius is very large
        boolean canUseRadialPaints = plotDim.getChromCircleRadius() <= MAX_RADIUS_FOR_RADIAL_PAINTS;

        // Both implementations take the same plot dimensions.
        return canUseRadialPaints ? new RadialGradPaints(plotDim) : new LinearGradPaints(plotDim);
    }


    abstract Paint getBandPaint(int chromIndex, double bandCentreX, double bandCentreY);

    abstract Paint getSnpCallPaint(int chromIndex, double snpCentreX, double snpCentreY);

}
