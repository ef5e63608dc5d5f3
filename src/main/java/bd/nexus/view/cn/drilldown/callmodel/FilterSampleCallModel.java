/*
 * Gives event filters read-only, typed access to the table's rows by model index. Callers check
 * isSvEvent first and then choose getDetail or getSvEvent. getEventDetail serves rows of either
 * kind.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

/**
 * The view of the events table that the event filters read: one row space of calls and SV
 * events, by model index.
 */
public interface FilterSampleCallModel {

    int getCount();

    boolean isSvEvent(int index);

    /** The call at that row; the row must not be an SV event. */
    CallDetails getDetail(int index);

    /** The SV event at that row; the row must be an SV event. */
    SvEventDetails getSvEvent(int index);

    EventDetails getEventDetail(int index);

    SampleCallModelColumnManager getColumnManager();
}
