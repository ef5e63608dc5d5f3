/*
 * Table cell value tied to one SV event and one column. getValue asks the column for the event's
 * value on every call, with no caching, and the regions and details come straight from the event.
 * toString shows an empty string when the value is null.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

public class SvDetailsDataValue<K extends Comparable<K>> extends SampleCallModel.DataValue<K> {

    public final SvEventDetails svDetails;
    public final SimpleDataColumn<K> col;

    SvDetailsDataValue(SvEventDetails svDetails, SimpleDataColumn<K> col) {
        this.svDetails=svDetails;
        this.col=col;
    }

    @Override
    public K getValue() {
        return col.getValueAt(svDetails);
    }

    @Override
    public String toString() {
        K value = getValue();
        return value != null ? value.toString() : "";
    }

    @Override
    public List<ChromosomeRegion> getRegions() {
		return this.svDetails.getRegions();
	}

    @Override
    public EventDetails getDetails() {
		return svDetails;
	}
}
