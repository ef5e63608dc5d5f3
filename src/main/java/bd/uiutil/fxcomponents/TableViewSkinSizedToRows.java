/*
 * Sets the table's preferred height to the header height plus the row count times a row height
 * learned from rendered cells. A list listener requests a new layout on every change and is moved
 * along whenever the items list is replaced. layoutChildren measures the row height again after
 * each pass and requests another layout when it differs from the cached value.
 */
package bd.uiutil.fxcomponents;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableViewSkin;

/**
 * A table skin whose preferred height fits the header and every row, so the table shows all its
 * rows without a vertical scroll bar when its container gives it its preferred height. An empty
 * table keeps room for one row, where the placeholder shows.
 */
public class TableViewSkinSizedToRows<T> extends TableViewSkin<T> {

    private static final double DEFAULT_ROW_HEIGHT = 24;

    /**
     * Cached row height, 24 until a real row has been measured.
     */
    private double rowHeight = DEFAULT_ROW_HEIGHT;

    public TableViewSkinSizedToRows(TableView<T> table) {
        super(table);
        ListChangeListener<T> rowCountListener = c -> table.requestLayout();
        table.getItems().addListener(rowCountListener);
        // Moves the listener to the new items list so that row changes keep resizing the table.
        table.itemsProperty().addListener((obs, oldItems, newItems) -> {
            if (oldItems != null) {
                oldItems.removeListener(rowCountListener);
            }
            if (newItems != null) {
                newItems.addListener(rowCountListener);
            }
            table.requestLayout();
        });
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        ObservableList<T> items = getSkinnable().getItems();
        // The max with 1 keeps room for one row, where the placeholder shows; e.g. 5 rows of 24
        // under a 25-pixel header give 25 + 120 plus the insets.
        int rows = Math.max(1, items == null ? 0 : items.size());
        return topInset + getTableHeaderRow().prefHeight(width) + rows * currentRowHeight() + bottomInset;
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        // Rows are measured once they are laid out; a different height than assumed resizes the
        // table on the next pulse.
        double measured = currentRowHeight();
        // Once the cache matches the measured height, no further layout is requested, so a change
        // costs one extra pass.
        if (measured != rowHeight) {
            rowHeight = measured;
            getSkinnable().requestLayout();
        }
    }

    private double currentRowHeight() {
        double fixed = getSkinnable().getFixedCellSize();
        // A positive fixed cell size is used instead of measuring.
        if (fixed > 0) {
            return fixed;
        }
        IndexedCell<?> cell = getVirtualFlow() == null ? null : getVirtualFlow().getFirstVisibleCell();
        // Falls back to the cached height when no row is visible yet or the first visible row has
        // zero height.
        return cell != null && cell.getHeight() > 0 ? cell.getHeight() : rowHeight;
    }
}
