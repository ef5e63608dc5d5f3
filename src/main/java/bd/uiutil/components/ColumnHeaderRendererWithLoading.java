/*
 * Wraps the table header's default renderer and adds the loading icon to what it returns.
 */
package bd.uiutil.components;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a column header with the table header's default renderer and puts the given loading
 * icon beside the title. The icon draws its own state, so a progress icon that paints nothing
 * while idle leaves a plain header.
 */
public class ColumnHeaderRendererWithLoading implements TableCellRenderer {

    private final Icon loadingIcon;

    public ColumnHeaderRendererWithLoading(Icon loadingIcon) {
        this.loadingIcon = loadingIcon;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Fetched on every call, so the header follows a renderer set on the table header later.
        TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
        // The default renderer supplies the usual header look, sort arrow included, before the
        // icon is added.
        Component c = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Only a label can carry an icon; any other component is returned unchanged. The icon is
        // set on every call because renderer components may be reused between calls.
        if (c instanceof JLabel) {
            ((JLabel) c).setIcon(loadingIcon);
        }
        return c;
    }
}
