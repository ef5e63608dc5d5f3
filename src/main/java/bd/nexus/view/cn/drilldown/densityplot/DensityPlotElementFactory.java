/*
 * Gives code outside this package a way to make the package-private DensityPlotElement, typed as
 * GenomeScatterElementable.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.GenomeScatterElementable;
import bd.nexus.view.cn.drilldown.SamplePlotData;

/**
 * Makes the density form of the genome view's probe plot.
 */
public final class DensityPlotElementFactory {

    private DensityPlotElementFactory() {
    }

    /**
     * gammaProfile shapes the shading: a cell's darkness is its share of the fullest cell raised
     * to this power, so below 1 sparse cells stand out more.
     */
    public static GenomeScatterElementable createDensityPlotElement(double[] boundaries, SamplePlotData.GenomeValues values,
                                                                  double gammaProfile) {
        // Nothing is copied or checked here; the element reads boundaries and values each time it
        // paints.
        return new DensityPlotElement(boundaries, values, gammaProfile);
    }
}
