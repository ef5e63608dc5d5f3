/*
 * The callback receives the panel whose table changed, so one listener can serve several tables.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.AbstractSelectableTablePanel;

/**
 * Told when the set of columns a table shows has changed.
 */
public interface TableColumnVisibilityChangeListener {
    void columnVisibilityChanged(AbstractSelectableTablePanel tableView);
}
