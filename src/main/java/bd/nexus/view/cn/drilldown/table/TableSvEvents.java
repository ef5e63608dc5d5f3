package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Map;

/**
 * The SV events that pass the current event filters.
 */
public interface TableSvEvents {

    /** The included SV events by their model row, in row order. */
    Map<Integer, SvEventDetails> getIncludedSvEvents();
}
