/*
 * Table cell renderer that draws each cell's Color as an inset swatch over the row background.
 */
package bd.uiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Paints a Color cell value as a swatch, inset by the given number of pixels from the cell edges
 * so the row's selection colour shows around it. A null value paints only the row background.
 */
public class ColorCellRenderer extends JComponent implements TableCellRenderer {

    private final int inset;
    /**
     * Set from the cell value before each paint, since this one component is returned for every
     * cell.
     */
    private Color swatch;

    public ColorCellRenderer(int inset) {
        this.inset = inset;
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A value that is not a Color throws ClassCastException here.
        swatch = (Color) value;
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setBorder(isSelected ? BorderFactory.createMatteBorder(1, 1, 1, 1, table.getSelectionBackground()) : null);
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (swatch != null) {
            g.setColor(swatch);
            // Inset 2 on a 40 × 16 cell gives a 36 × 12 swatch at (2, 2); an inset of more than
            // half the size gives a negative extent, and nothing is filled.
            g.fillRect(inset, inset, getWidth() - 2 * inset, getHeight() - 2 * inset);
        }
    }
}
