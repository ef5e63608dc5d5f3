/*
 * Declares what a configurable table exposes to the table preferences: its column layout and
 * default sort, its column preferences grouped by kind, listeners for preference and structure
 * changes, and a way to fire a change. ColumnSortKey is an immutable pair of a column identifier
 * and a Swing SortOrder, used as the entries of the sort list. It compares by value, so lists of
 * keys can be compared and the keys used in hash-based collections.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * Common interface for tables whose column layout and sort can be configured through the table preferences.
 */
public interface TablePreferencesTarget {

    List<ColumnPreference> getColumnLayout();
    void setColumnLayout(List<ColumnPreference> colPrefs);

    void addTablePreferencesListener(PrefTree.PreferencesListener prefListener);
    void addStructureListener(PrefTree.StructureListener structureListener);

    List<ColumnPreference> getColumnPreferences();
    Map<ColumnIdentifier, ColumnPreferenceValue> getColumnPreferencesById();
    List<RegionColumnPreference> getRegionColumnPreferences();
    List<ColumnPreferenceValue> getRuleColumnPreferences();
    List<ColumnPreferenceValue> getCustomVcfColumnPreferences();
    List<ColumnPreferenceValue> getDataTypeSpecificColumnPreferences();

    List<ColumnPreferenceValue> getTestTypeSpecificColumnPreferences();

    void fireTablePreferencesChanged();
    boolean isEditable();
    String getDataType();


    /** default sort order for the table */
    List<ColumnSortKey> getColumnSort();
    void setColumnSort(List<ColumnSortKey> columnSort);



    /**
     * Two keys are equal when both the identifier and the sort order are equal, and a null field
     * is equal only to null.
     */
    final class ColumnSortKey {
        private final Object identifier;
        private final SortOrder sortOrder;

        static ColumnSortKey fromColumnPreference(ColumnPreference colPref) {
            // The identifier is the column preference's full name, so keys built this way match
            // other keys only when they carry the same name string.
            return new ColumnSortKey(colPref.getFullName(), colPref.getSortOrder());
        }

        public ColumnSortKey(Object identifier, SortOrder sortOrder) {
            this.identifier = identifier;
            this.sortOrder = sortOrder;
        }

        public Object getIdentifier() {
            return this.identifier;
        }

        public SortOrder getSortOrder() {
            return this.sortOrder;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ColumnSortKey)) return false;
            final ColumnSortKey other = (ColumnSortKey) o;
            final Object this$identifier = this.getIdentifier();
            final Object other$identifier = other.getIdentifier();
            if (this$identifier == null ? other$identifier != null : !this$identifier.equals(other$identifier))return false;
            final Object this$sortOrder = this.getSortOrder();
            final Object other$sortOrder = other.getSortOrder();
            if (this$sortOrder == null ? other$sortOrder != null : !this$sortOrder.equals(other$sortOrder))return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the two fields as (1*59 + h(identifier))*59 + h(sortOrder), using 43 for a
            // null field; with both fields null the result is (59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $identifier = this.getIdentifier();
            result = result * PRIME + ($identifier == null ? 43 : $identifier.hashCode());
            final Object $sortOrder = this.getSortOrder();
            result = result * PRIME + ($sortOrder == null ? 43 : $sortOrder.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return
                    "TablePreferencesTarget.ColumnSortKey(" +
                    "identifier=" + this.getIdentifier() + ", " +
                    "sortOrder=" + this.getSortOrder() +
                    ")";
        }
    }

}
