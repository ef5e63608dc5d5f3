/*
 * Answers whether a call passes the table's filters by looking it up in a map from type to
 * chromosome to call index. The map is built lazily from the row sorter. Any RowSorter event
 * discards it, and the next includeCall rebuilds it. Both methods synchronize on the cache, so a
 * rebuild and an invalidation cannot interleave.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.RowSorter;

/**
 * Which calls the events table's filters let through, by call type, chromosome and call index, so
 * the tracks and plots can ask per call without going through the table rows. The index is built
 * on first use and dropped whenever the filtered rows change.
 */
public class CallIndexCache {
    private final RowSorter<SampleCallModel> filteredRowSorter;
    /**
     * Null means stale; the map is rebuilt on the next includeCall.
     */
    private Map<CallDetails.CallType, Map<Integer, Set<Integer>>> included;

    public CallIndexCache(RowSorter<SampleCallModel> filteredRowSorter) {
        this.filteredRowSorter = filteredRowSorter;
        filteredRowSorter.addRowSorterListener(e -> invalidate());
    }

    public synchronized boolean includeCall(CallDetails.CallType callType, int chrom, int callIndex) {
        if (included == null) {
            included = buildIndex();
        }
        // A type or chromosome with no passing calls has no entry, and either missing level
        // answers false.
        Set<Integer> indexes = included.getOrDefault(callType, Map.of()).get(chrom);
        return indexes != null && indexes.contains(callIndex);
    }

    private synchronized void invalidate() {
        included = null;
    }

    private Map<CallDetails.CallType, Map<Integer, Set<Integer>>> buildIndex() {
        Map<CallDetails.CallType, Map<Integer, Set<Integer>>> index = new EnumMap<>(CallDetails.CallType.class);
        SampleCallModel model = filteredRowSorter.getModel();
        // Taking the smaller of the model's and the sorter's row counts keeps
        // convertRowIndexToView within the sorter's range if the two counts differ.
        int rows = Math.min(model.getRowCount(), filteredRowSorter.getModelRowCount());
        for (int row = 0; row < rows; row++) {
            CallDetails det = model.getDetail(row);
            // convertRowIndexToView returns -1 for a filtered-out row, so only rows that pass the
            // filters enter the index.
            if (det != null && filteredRowSorter.convertRowIndexToView(row) >= 0) {
                index.computeIfAbsent(det.callType, t -> new HashMap<>())
                        .computeIfAbsent(det.region.chromosome(), c -> new HashSet<>())
                        .add(det.callIndex);
            }
        }
        return index;
    }
}
