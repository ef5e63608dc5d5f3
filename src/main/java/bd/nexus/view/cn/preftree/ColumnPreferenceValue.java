/*
 * Holds one column's settings in plain fields, with defaults of hidden, width 100, not fixed, sort
 * priority -1 and UNSORTED. Each setter compares with the stored value and calls
 * markPrefChanged(COLUMNS) on the owning tree only on a real change. Full name and header text
 * both return the column name unless a subclass overrides getFullName. The description starts as
 * the column name.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.preferences.PrefChangeCategory;

import java.util.Objects;

import javax.swing.SortOrder;

/**
 * A column preference held by a PrefTree. Every change marks the tree's COLUMNS category changed.
 */
public class ColumnPreferenceValue implements ColumnPreference {

    protected final PrefTree prefTree;
    private final String columnName;
    private String description;
    private boolean showing;
    private int width = 100;
    private boolean fixedWidth;
    /**
     * -1 means the column is not a sort key, as ColumnPreference defines.
     */
    private int sortPriority = -1;
    private SortOrder sortOrder = SortOrder.UNSORTED;

    ColumnPreferenceValue(String columnName, PrefTree prefTree) {
        this.columnName = columnName;
        this.prefTree = prefTree;
        // The description defaults to the column name until setDescription replaces it.
        this.description = columnName;
    }

    /** The stored ordinal of a javax.swing.SortOrder; -1 or an unknown ordinal is UNSORTED. */
    public static SortOrder saveOrdinalToSortOrder(int ordinal) {
        SortOrder[] values = SortOrder.values();
        // Any out-of-range ordinal maps to UNSORTED. With SortOrder's values ASCENDING,
        // DESCENDING, UNSORTED, ordinal 1 gives DESCENDING, while 3 and -1 give UNSORTED.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : SortOrder.UNSORTED;
    }

    @Override
    public String getFullName() {
        return columnName;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Unlike the other setters, this one does not mark the tree changed.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void setIsShowing(boolean showing) {
        // Setting the same value does nothing, so reapplying stored values marks nothing changed.
        if (this.showing != showing) {
            this.showing = showing;
            changed();
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        if (this.width != width) {
            this.width = width;
            changed();
        }
    }

    @Override
    public boolean isFixedWidth() {
        return fixedWidth;
    }

    @Override
    public void setFixedWidth(boolean fixedWidth) {
        if (this.fixedWidth != fixedWidth) {
            this.fixedWidth = fixedWidth;
            changed();
        }
    }

    @Override
    public int getSortPriority() {
        return sortPriority;
    }

    @Override
    public void setSortPriority(int sortPriority) {
        if (this.sortPriority != sortPriority) {
            this.sortPriority = sortPriority;
            changed();
        }
    }

    @Override
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(SortOrder sortOrder) {
        // Objects.equals lets either value be null without throwing.
        if (!Objects.equals(this.sortOrder, sortOrder)) {
            this.sortOrder = sortOrder;
            changed();
        }
    }

    private void changed() {
        prefTree.markPrefChanged(PrefChangeCategory.COLUMNS);
    }

    @Override
    public String toString() {
        return getColumnName();
    }
}
