/*
 * Draws the zygosity calls over the SNP scatter through VgRegionPaintedBarElement, which paints
 * each call region between low and high in the paint chosen here for that call's value.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;
import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.Paint;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.UIUtil;

/**
 * The zygosity calls as faded boxes over the SNP probe scatter, each from y low to y high in its
 * call colour. Normal calls are left out; a call narrower than a pixel is still a pixel wide.
 */
class AggViewZygosityProbeOverlayElement extends VgRegionPaintedBarElement {

    AggViewZygosityProbeOverlayElement(OrganismInfo organism, ValuedGenome<Integer> zygosity,
                                       double low, double high) {
        super(organism, zygosity, low, high);
    }

    @Override
    protected Paint paintFor(int value, double left, double top, double bottom) {
        // The colour depends only on the call value: the zygosity track's colour for it, made
        // transparent.
        return UIUtil.makeTransparent(ZygosityEventTrack.selectColor(value));
    }
}
