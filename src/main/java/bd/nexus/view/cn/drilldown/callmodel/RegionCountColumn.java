/*
 * A RegionDataColumn whose cell combiner is the given count function and whose SV combiner adds up
 * the per-region counts. The identifier and header get " Count" appended, so the column is
 * distinct from the region column over the same list; a list shown as "Genes" becomes "Genes
 * Count". setData also tells the whole table its data changed, so every count is recomputed from
 * the supplied regions.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.function.Function;

import javax.swing.table.TableColumn;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * The companion of a region column: how many regions of the list overlap each event. For an SV
 * event the counts of its regions are added up. The regions can be handed in with setData when
 * they are already loaded.
 */
public class RegionCountColumn extends RegionDataColumn<Integer> {

    private static final String COUNT_SUFFIX = " Count";

    public RegionCountColumn(String name, SampleCallModel callModel, TableColumn column, Class<Integer> clazz, RegionFile reg,
                             Function<ValuedRegionList<RegionManager.RegionValue>, Integer> count) {
        super(name, callModel, column, clazz, reg, count, GenomeDataColumn::sumSvCounts);
        // The superclass constructor has already set the plain preference id; this replaces it
        // with the count variant.
        column.setIdentifier(PrefTree.getRegionPrefId(reg) + COUNT_SUFFIX);
        column.setHeaderValue(name + COUNT_SUFFIX);
    }

    @Override
    public void setData(ValuedGenome<RegionManager.RegionValue> regions) {
        super.setData(regions);
        // The whole table is refreshed, because counts for every row may change with the new
        // region list.
        callModel.fireTableDataChanged();
    }
}
