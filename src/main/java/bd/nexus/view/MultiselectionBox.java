/*
 * Shows a clickable label that opens a pop-up grid of check boxes tied both ways to boolean
 * properties. setProperties swaps the property array and moves one shared listener, which rebuilds
 * the tool tip on any change. The check boxes are built anew each time the menu opens: each writes
 * its property when clicked and follows later changes to that property. The tool tip is also
 * rebuilt when the conjunction flag changes. Subclasses can change the menu's layout by overriding
 * populateMenu.
 */
package bd.nexus.view;

import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A label that opens a menu of check boxes, one for each of its boolean properties, to choose any
 * number of them. Its tool tip lists the chosen ones, joined with "and" for a conjunction and with
 * "or" otherwise.
 */
public class MultiselectionBox extends JLabel {

    private static final int MAX_ROWS = 15;
    private static final Color LINK_COLOR = new Color(0, 70, 160);

    @SuppressWarnings("unchecked")
    protected NamedProperty<Boolean>[] props = new NamedProperty[0];

    private boolean conjunction;
    private boolean editable = true;
    /**
     * One listener shared by all properties. It is held in this field because the properties keep
     * it only weakly, so the field keeps it alive as long as the box exists.
     */
    private final Property.Listener<Boolean> selectionListener = (oldValue, newValue) -> updateToolTip();

    public MultiselectionBox() {
        setForeground(LINK_COLOR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Opens on every press; showMenu returns at once when the box is disabled or has
                // no properties.
                showMenu();
            }
        });
    }

    public MultiselectionBox(String text, Font font) {
        this();
        setText(text);
        setFont(font);
    }

    /** The properties are the box's from now on; the menu shows them in this order, column by column. */
    public void setProperties(NamedProperty<Boolean>[] properties) {
        // Detaching from the old array first stops a replaced property from changing this box's
        // tool tip.
        for (NamedProperty<Boolean> p : props) {
            p.removeListener(selectionListener);
        }
        props = properties;
        for (NamedProperty<Boolean> p : props) {
            p.addWeakListener(selectionListener);
        }
        updateToolTip();
    }

    public void setConjunction(boolean conjunction) {
        this.conjunction = conjunction;
        updateToolTip();
    }

    /** A box that is not editable still opens its menu, but its check boxes cannot be changed. */
    public void setEditable(boolean editable) {
        // Takes effect for the check boxes built the next time the menu opens; a menu already open
        // keeps its state.
        this.editable = editable;
    }

    private void showMenu() {
        if (!isEnabled() || props.length == 0) {
            return;
        }
        // Fills the grid column by column with at most MAX_ROWS rows. Example: 20 properties give
        // 15 rows and (20 + 14) / 15 = 2 columns; 4 properties give 4 rows and 1 column.
        int rows = Math.min(props.length, MAX_ROWS);
        int cols = (props.length + rows - 1) / rows;
        JPanel target = new JPanel(new GridLayout(rows, cols));
        JPopupMenu menu = new JPopupMenu();
        menu.add(populateMenu(props, target, rows, cols));
        menu.show(this, 0, getHeight());
    }

    /**
     * Fills target, a grid of rows by cols, with a check box per property, and gives the
     * component the menu shows.
     */
    protected JComponent populateMenu(NamedProperty<Boolean>[] props, JPanel target, int rows, int cols) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Column-major index: with 15 rows, row 0 of column 1 is property 15. Cells past
                // the last property get empty labels so the grid stays whole.
                int index = col * rows + row;
                target.add(index < props.length ? checkBox(props[index]) : new JLabel());
            }
        }
        target.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        return target;
    }

    private JCheckBox checkBox(NamedProperty<Boolean> prop) {
        // Boolean.TRUE.equals treats a null value as unchecked.
        JCheckBox box = new JCheckBox(prop.getName(), Boolean.TRUE.equals(prop.get()));
        box.setFont(getFont());
        box.setEnabled(editable);
        box.addActionListener(e -> prop.set(box.isSelected()));
        Property.Listener<Boolean> follower = (oldValue, newValue) -> box.setSelected(Boolean.TRUE.equals(newValue));
        // The property holds its listeners weakly; the check box keeps this one alive.
        box.putClientProperty(Property.Listener.class, follower);
        prop.addWeakListener(follower);
        return box;
    }

    private void updateToolTip() {
        List<String> chosen = new ArrayList<>();
        for (NamedProperty<Boolean> p : props) {
            if (Boolean.TRUE.equals(p.get())) {
                chosen.add(p.getName());
            }
        }
        // Example: with the text "Filter" and A and B chosen, the tool tip reads "Filter: A or B";
        // with nothing chosen it reads "Filter: none".
        String summary = chosen.isEmpty() ? "none" : String.join(conjunction ? " and " : " or ", chosen);
        // Uses the label text as it is at the moment of the change. Calling setText alone does not
        // refresh the tool tip.
        setToolTipText(getText() + ": " + summary);
    }

    /** A box shown as a menu title with a drop-down arrow. */
    public static class Menu extends MultiselectionBox {

        /**
         * The no-argument constructor runs first, so this keeps the press handling but replaces
         * the link colour with black.
         */
        public Menu(String text) {
            setText(text);
            setForeground(Color.BLACK);
            setIcon(UIResources.loadIcon("PopupMenuDownArrow.png"));
            // LEADING places the text before the arrow icon.
            setHorizontalTextPosition(SwingConstants.LEADING);
        }
    }
}
