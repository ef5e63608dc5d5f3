/*
 * Exposes one cell of a call-details row as a comparable value, reading it from its column and
 * reporting the detail's single region.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;

import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

public class CallDetailsDataValue<K extends Comparable<K>> extends SampleCallModel.DataValue<K> {
    public final CallDetails callDetails;
    public final SimpleDataColumn<K> column;
    public final int row;
    
    CallDetailsDataValue(CallDetails det, SimpleDataColumn<K> col, int row) {
        this.callDetails = det;
        this.column = col;
        this.row = row;
    }
    
    @Override
    public K getValue() {
        // Read from the column on every call, so it follows later edits to that row; the cast is
        // unchecked.
        return (K) column.getValueAt(row);
    }
    
    @Override
    public String toString() {
        final K value = getValue();
        return value != null ? value.toString() : "";
    }

    @Override
    public List<ChromosomeRegion> getRegions() {
        return Collections.singletonList(callDetails.region);
    }

    @Override
    public EventDetails getDetails() {
        return callDetails;
    }
}
