/*
 * Wires a JList to an InsertionDeletionListCellRenderer inside a scroll pane that has no bars of
 * its own, and exposes a separate vertical bar that shares the pane's scroll model. Wheel events
 * on the list move that bar. setCellHeight keeps the row height and the scroll steps equal, so
 * scrolling moves whole rows.
 */
package legacy.bd.nexus.ui;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import legacy.bd.ui.continuous.SettableView;

/**
 * A list of plots, one row per element, drawn by an InsertionDeletionListCellRenderer. Rows fill
 * the width of main and have the cell height; the rows are scrolled with verticalScrollBar, which
 * the caller places where it likes, or with the mouse wheel over the list.
 */
public class InsertionDeletionListDisplay<T> {

    public final JList<T> list;
    public final InsertionDeletionListCellRenderer<T> renderer;
    /**
     * The bar is not placed in any container here; the caller adds it to its layout.
     */
    public final JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
    public final JComponent main;

    public InsertionDeletionListDisplay(String name, ListModel<T> model, int cellHeight,
                                        InsertionDeletionListCellRenderer<T> renderer) {
        this.renderer = renderer;
        list = new JList<>(model);
        list.setName(name);
        list.setCellRenderer(renderer);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A preferred width below the viewport's makes the list, and so every row, as wide as it.
        list.setFixedCellWidth(1);

        JScrollPane scrollPane = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Sharing the model means moving this bar scrolls the viewport, and resizing the viewport
        // updates the bar.
        verticalScrollBar.setModel(scrollPane.getVerticalScrollBar().getModel());
        // The scroll pane's own bar is hidden, so it does not take wheel events itself; a notch
        // scrolls one row.
        list.addMouseWheelListener(e -> verticalScrollBar.setValue(verticalScrollBar.getValue()
                + e.getWheelRotation() * verticalScrollBar.getUnitIncrement()));
        // The scroll pane is what callers add to their layout as the list area.
        main = scrollPane;
        // Called after the bar exists, because setCellHeight also sets the bar's increments.
        setCellHeight(cellHeight);
    }

    /**
     * Both increments equal the row height, so a wheel notch or a page click moves one row: with a
     * height of 40, a rotation of 3 scrolls 120 pixels.
     */
    public void setCellHeight(int cellHeight) {
        list.setFixedCellHeight(cellHeight);
        verticalScrollBar.setUnitIncrement(cellHeight);
        verticalScrollBar.setBlockIncrement(cellHeight);
        // A new fixed height changes the list's preferred size, so the layout and the scroll range
        // must be recomputed.
        list.revalidate();
        list.repaint();
    }

    /**
     * The view that every row shows, for coordinating the genome range with other views.
     */
    public SettableView view() {
        return renderer.getView();
    }
}
