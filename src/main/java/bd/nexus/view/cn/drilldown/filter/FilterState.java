/*
 * Lets the text search be installed as a row filter over the sample call model's integer-keyed
 * rows, or removed again.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import javax.swing.RowFilter;

/**
 * The filtering of the events table beyond the event filters: the text search over the shown
 * columns.
 */
public interface FilterState {

    void setStringSearchFilter(RowFilter<SampleCallModel, Integer> stringSearchFilter);

    void clearStringSearchFilter();
}
