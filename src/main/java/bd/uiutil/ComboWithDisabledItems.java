/*
 * A combo box in which only items from an enabled list can become selected and the other items are
 * drawn greyed out, with optional display names from nameMap. The constructor installs the
 * renderer and then selects the first enabled item or clears the selection. setSelectedItem and
 * the renderer both read the shared enabled list, which setEnabledItems replaces without changing
 * the current selection.
 */
package bd.uiutil;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Extension of JComboBox with {@link #setEmptySelection()} and allows items to be disabled.
 */
public class ComboWithDisabledItems<T> extends JComboBox<T> {
    private List<T> enabled;
    private final Map<T, String> nameMap;

    public ComboWithDisabledItems(T[] items) {
        this(items, Collections.emptyList(), Collections.emptyMap());
    }

    public ComboWithDisabledItems(T[] items, List<T> enabled, Map<T, String> nameMap) {
        super(items);
        this.enabled = enabled;
        this.nameMap = nameMap;

        setRenderer(new CustomCellRenderer());

        if (items.length != 0 && !enabled.isEmpty()) {
            this.setSelectedItem(enabled.get(0));
        } else {
            // The array constructor of JComboBox already selects the first item, so this clears
            // that default when no item is enabled.
            setEmptySelection();
        }
    }

    @Override
    public void setSelectedItem(Object theItem) {
        // Items not in the enabled list, null among them, are ignored and the previous selection
        // stays; setEmptySelection is the way to clear it.
        if (enabled.contains(theItem)) {
            super.setSelectedItem(theItem);
        }
    }

    /**
     * Use this method to clear the selected item
     */
    public void setEmptySelection() {
        super.setSelectedItem(null);
    }

    public void setEnabledItems(List<T> enabledItems) {
        this.enabled = enabledItems;
    }

    private class CustomCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel listCell = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null) {
                // Items without a nameMap entry fall back to their toString text.
                listCell.setText(nameMap.getOrDefault(value, value.toString()));
            }
            listCell.setOpaque(isEnabled());
            // Items not in the enabled list are drawn greyed out but remain visible in the popup.
            listCell.setEnabled(enabled.contains(value));
            return listCell;
        }
    }
}
