/*
 * A track preference for a region list that keeps the organism and build alongside it. The
 * region's name() serves as the data type, while the stored path comes from
 * PrefTree.getRegionPrefId.
 */
package bd.nexus.view.preferences.track;

import bd.domainentities.newregions.RegionList;
import bd.nexus.view.cn.preftree.PrefTree;

/**
 * The track of a predefined region list, stored under the region's preference id
 * ("Regions/..." and the like, see PrefTree.getRegionPrefId).
 */
public class RegionTrackPreference extends TrackPreferenceValue {

    private final RegionList region;
    private final String organism;
    private final String build;

    public RegionTrackPreference(PrefTree prefTree, RegionList region, String organism, String build) {
        super(prefTree, region.name());
        this.region = region;
        this.organism = organism;
        this.build = build;
    }

    public RegionList getRegion() {
        return region;
    }

    public String getOrganism() {
        return organism;
    }

    public String getBuild() {
        return build;
    }

    @Override
    public String getFullName() {
        // The organism and build take no part in the path, so two preferences for the same region
        // share one full name.
        return PrefTree.getRegionPrefId(region);
    }
}
