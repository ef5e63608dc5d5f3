/*
 * Loads the regions of one region file for the track's organism on a background worker and hands
 * the result to the region track base, which labels each region with its annotation. The tooltip
 * adds the region's location and the file name to that label.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.uiutil.BdProgresslessWorker;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The regions of one region list, each labelled with its name.
 */
public class RegionTrack extends AbstractRegionTrack<RegionManager.RegionValue> {
    private final RegionFile regionFile;

    public RegionTrack(RegionFile regionFile, OrganismInfo organism) {
        super(organism);
        this.regionFile = regionFile;
    }

    @Override
    public void setEvents() {
        // build runs the synchronous load on the worker, and use then passes the regions to
        // setRegion, so the track has no regions until the load ends.
        new BdProgresslessWorker<ValuedGenome<RegionManager.RegionValue>>() {
            @Override
            protected ValuedGenome<RegionManager.RegionValue> build() {
                return RegionManager.getInstance().getRegionSynchronous(organism, regionFile);
            }

            @Override
            protected void use(ValuedGenome<RegionManager.RegionValue> regions) {
                setRegion(regions);
            }
        }.start();
    }

    @Override
    String getLabel(RegionManager.RegionValue val) {
        return val.getAnnotation();
    }

    @Override
    public String getToolTipText(int i) {
        // The index i selects both the region in strings and its label from getString, so the two
        // must stay in the same order.
        ValuedRegion<RegionManager.RegionValue> reg = strings.get(i);
        return "<html><b>" + getString(i) + "</b><br>" + reg.getRegion().getUnMaskedDisplayString()
                + "<br>" + regionFile.name() + "</html>";
    }
}
