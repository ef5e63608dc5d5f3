/*
 * Gives report templates one TableModel through which they read both the cell values and, for each
 * event, its chromosome regions and details.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.EventDetails;

import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The events table as the report templates read it: cell values by model row and column, and the
 * regions and details (such as the variant interpretation) of each event.
 */
public interface ReportTableModel extends TableModel {

    /**
     * All regions of one event come back together as one array.
     */
    ChromosomeRegion[] getEventRegions(int eventIndex);

    EventDetails getEventDetail(int index);
}
