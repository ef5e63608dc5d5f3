/*
 * The per-column settings a table reads and writes: visibility, width, whether the width is fixed,
 * sort priority and sort order. The full name keys the column in the table and in stored
 * preferences.
 */
package bd.nexus.view.cn.preftree;

import javax.swing.SortOrder;

/**
 * Display settings of one table column. The full name identifies the column in the table and in
 * the stored preferences; the column name is its header text.
 */
public interface ColumnPreference {

    String getFullName();

    String getColumnName();

    String getDescription();

    boolean isShowing();

    void setIsShowing(boolean showing);

    int getWidth();

    void setWidth(int width);

    boolean isFixedWidth();

    void setFixedWidth(boolean fixedWidth);

    /** -1 when the column takes no part in the sort; 0 is the first sort key. */
    int getSortPriority();

    void setSortPriority(int sortPriority);

    SortOrder getSortOrder();

    void setSortOrder(SortOrder sortOrder);
}
