/*
 * Column preference for one region list, which lazily creates at most one companion count column
 * that shares its region and tree.
 */
package bd.nexus.view.cn.preftree;

import bd.domainentities.newregions.RegionList;

/**
 * Column of a predefined region list: the annotations of the region overlapping each event. Its
 * companion count column holds how many distinct annotations overlap.
 */
public class RegionColumnPreference extends ColumnPreferenceValue {

    private static final String COUNT_SUFFIX = " Count";

    private final RegionList region;
    private final boolean count;
    private RegionColumnPreference countColumn;

    RegionColumnPreference(RegionList region, String organism, String build, PrefTree prefTree) {
        this(region, false, prefTree);
        // The private constructor sets no description for the main column, so it is built here
        // from the region name, organism and build.
        setDescription(region.name() + " regions (" + organism + ", " + build + ")");
    }

    private RegionColumnPreference(RegionList region, boolean count, PrefTree prefTree) {
        super(count ? region.name() + COUNT_SUFFIX : region.name(), prefTree);
        this.region = region;
        this.count = count;
        if (count) {
            setDescription("Number of " + region.name() + " regions overlapping the event");
        }
    }

    @Override
    public String getFullName() {
        // The count column's full name is the region's preference id plus the suffix, which keeps
        // it distinct from the main column's full name.
        return PrefTree.getRegionPrefId(region) + (count ? COUNT_SUFFIX : "");
    }

    /** Created on the first call and reused after that, so its state stays with this column. */
    RegionColumnPreference getCountColumnPreference() {
        if (countColumn == null) {
            countColumn = new RegionColumnPreference(region, true, prefTree);
        }
        return countColumn;
    }
}
