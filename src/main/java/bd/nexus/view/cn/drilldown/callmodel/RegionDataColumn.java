/*
 * Turns one region list into a table column. combine reduces the list regions overlapping an event
 * to a cell value, and svCombine merges the values of an SV event's several regions into one. The
 * region genome is held in regions: setData can supply it, and otherwise it is fetched from
 * RegionManager on first use and kept. getValueAt chooses between the call path and the SV path by
 * asking the call model whether the row is an SV event. getValuedRegionListAt returns the raw
 * overlapping regions instead of a combined value.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * A column over one region list: each event's cell combines the regions of the list that overlap
 * it. The list is read from the region manager the first time a value is asked for. Its
 * identifier is the region list's preference id, so the column layout preferences find it.
 */
public class RegionDataColumn<K> extends DataColumn<K> {

    protected final SampleCallModel callModel;
    private final RegionFile regionFile;
    /**
     * Reduces the overlapping regions of one call, or of one SV region, to a cell value, such as a
     * count.
     */
    private final Function<ValuedRegionList<RegionManager.RegionValue>, K> combine;
    /**
     * Merges the per-region values of an SV event, in the order of its regions.
     */
    private final Function<List<K>, K> svCombine;
    /**
     * Null until loaded or set; once non-null it is reused for every cell.
     */
    private ValuedGenome<RegionManager.RegionValue> regions;

    public RegionDataColumn(String name, SampleCallModel callModel, TableColumn column, Class<K> clazz, RegionFile reg,
                            Function<ValuedRegionList<RegionManager.RegionValue>, K> combine,
                            Function<List<K>, K> svCombine) {
        super(column, clazz, name);
        this.callModel = callModel;
        this.regionFile = reg;
        this.combine = combine;
        this.svCombine = svCombine;
        column.setIdentifier(PrefTree.getRegionPrefId(reg));
        column.setHeaderValue(name);
    }

    void setData(ValuedGenome<RegionManager.RegionValue> regions) {
        this.regions = regions;
    }

    private ValuedGenome<RegionManager.RegionValue> regions() {
        if (regions == null) {
            // Loaded for the call model's organism. If the manager returns null, the field stays
            // null and the next request tries again.
            regions = RegionManager.getInstance().getRegionSynchronous(callModel.organism, regionFile);
        }
        return regions;
    }

    /**
     * The regions of the list overlapping the event at that model row; for an SV event those
     * overlapping any of its regions, in the order of its regions.
     */
    public ValuedRegionList<RegionManager.RegionValue> getValuedRegionListAt(int row) {
        if (callModel.isSvEvent(row)) {
            // For an SV event the overlaps of each of its regions are appended in turn into one
            // list built for the call model's organism.
            ValuedRegionListBuilder<RegionManager.RegionValue> builder = ValuedRegionLists.create(callModel.organism);
            for (ValuedRegionList<RegionManager.RegionValue> overlaps : overlapsBySvRegion(callModel.getSvEvent(row))) {
                for (ValuedRegion<RegionManager.RegionValue> region : overlaps) {
                    builder.add(region);
                }
            }
            return builder.extract();
        }
        CallDetails details = callModel.getDetail(row);
        return overlaps(details.region);
    }

    @Override
    public K getValueAt(int row) {
        if (callModel.isSvEvent(row)) {
            return getValueAt(callModel.getSvEvent(row));
        }
        // A call cell combines the list regions that overlap the call's own region.
        return combine.apply(overlaps(callModel.getDetail(row).region));
    }

    @Override
    public K getValueAt(SvEventDetails svDetails) {
        // For example, an SV event whose two regions overlap 2 and 3 list regions gives [2, 3]
        // under a count combiner, and a summing svCombine turns that into 5.
        List<K> values = overlapsBySvRegion(svDetails).stream()
                .map(combine)
                .collect(Collectors.toList());
        return svCombine.apply(values);
    }

    private List<ValuedRegionList<RegionManager.RegionValue>> overlapsBySvRegion(SvEventDetails svDetails) {
        return svDetails.getRegions().stream()
                .map(this::overlaps)
                .collect(Collectors.toList());
    }

    private ValuedRegionList<RegionManager.RegionValue> overlaps(ChromosomeRegion region) {
        // Every value path goes through regions(), so the first overlap query is what triggers
        // loading the region list.
        return regions().getOverlapping(region);
    }
}
