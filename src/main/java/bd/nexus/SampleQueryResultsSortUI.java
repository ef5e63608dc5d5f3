/*
 * Holds the sort key combo box and the clickable direction arrow, and builds the sort criteria
 * from them. A new selection or a click on the arrow calls the query action given through
 * setQueryAction. That action is expected to read getSampleSortCriteria.
 */
package bd.nexus;

import bd.dbentities.query.QueryClient;
import bd.uiutil.DefaultFont;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The home page's "Sort By" choice: the key in a combo box and the direction on an arrow that
 * toggles when clicked. Either change runs the query again.
 */
class SampleQueryResultsSortUI {

    /**
     * Each choice pairs the label shown in the combo box with the sort key sent to the query.
     */
    private enum SortChoice {
        SAMPLE_NAME("Sample Name", QueryClient.SampleSortKey.SAMPLE_NAME),
        SAMPLE_TYPE("Sample Type", QueryClient.SampleSortKey.SAMPLE_TYPE),
        DATE_CREATED("Date Created", QueryClient.SampleSortKey.DATE_CREATED),
        DATE_PROCESSED("Date Processed", QueryClient.SampleSortKey.DATE_PROCESSED);

        private final String label;
        private final QueryClient.SampleSortKey key;

        SortChoice(String label, QueryClient.SampleSortKey key) {
            this.label = label;
            this.key = key;
        }

        @Override
        public String toString() {
            // The combo box renders items with toString, so this is what the user sees.
            return label;
        }
    }

    private static final String ASCENDING_ARROW = "\u25B2";
    private static final String DESCENDING_ARROW = "\u25BC";

    private final JComboBox<SortChoice> selectionCombo = new JComboBox<>(SortChoice.values());
    private final JLabel orderDirectionArrow = new JLabel();
    /**
     * Starts false, so the first query sorts ascending.
     */
    private boolean descending;
    /**
     * runQuery calls this without a null check, so it must be set before the user can change the
     * combo or click the arrow.
     */
    private Action queryAction;

    SampleQueryResultsSortUI() {
        selectionCombo.setFont(new DefaultFont(Font.PLAIN, 11));
        selectionCombo.setFocusable(false);
        selectionCombo.addActionListener(e -> runQuery());

        orderDirectionArrow.setFont(new DefaultFont(Font.PLAIN, 11));
        orderDirectionArrow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        orderDirectionArrow.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The direction is flipped and the arrow redrawn before the query runs, so the
                // query reads the new direction.
                descending = !descending;
                updateArrow();
                runQuery();
            }
        });
        // Sets the initial ascending arrow and tooltip.
        updateArrow();
    }

    void setQueryAction(Action queryAction) {
        this.queryAction = queryAction;
    }

    JComboBox<?> getSelectionCombo() {
        return selectionCombo;
    }

    JLabel getOrderDirectionArrow() {
        return orderDirectionArrow;
    }

    QueryClient.SampleSortCriteria getSampleSortCriteria() {
        // The combo box holds only SortChoice values, so the cast holds unless other items are
        // added through getSelectionCombo.
        SortChoice choice = (SortChoice) selectionCombo.getSelectedItem();
        return new QueryClient.SampleSortCriteria(choice.key, descending);
    }

    private void updateArrow() {
        orderDirectionArrow.setText(descending ? DESCENDING_ARROW : ASCENDING_ARROW);
        orderDirectionArrow.setToolTipText(descending ? "Descending" : "Ascending");
    }

    private void runQuery() {
        // Passes no event, so the action must not rely on one.
        queryAction.actionPerformed(null);
    }
}
