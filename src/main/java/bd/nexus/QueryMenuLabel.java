/*
 * The base of the query filter labels. It shows a title with a down-arrow icon and, on a mouse
 * press while enabled, opens a popup holding a freshly built createMenuContent. Subclasses report
 * their choices through showChoices, which rewrites the text and the tool tip, and use clearButton
 * to add a Clear button that closes the popup.
 */
package bd.nexus;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A query filter shown as a menu title with a drop-down arrow; pressing it opens the filter's
 * choices. The title counts the chosen entries and its tool tip lists them.
 */
abstract class QueryMenuLabel extends JLabel {

    private final String title;

    QueryMenuLabel(String title, Font font) {
        super(title);
        this.title = title;
        setFont(font);
        setForeground(Color.BLACK);
        setIcon(UIResources.loadIcon("PopupMenuDownArrow.png"));
        // The text comes before the icon, so the arrow sits after the title.
        setHorizontalTextPosition(SwingConstants.LEADING);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A disabled label opens nothing; PhenotypeQueryMenu stays disabled until its tree
                // is loaded.
                if (isEnabled()) {
                    JPopupMenu menu = new JPopupMenu();
                    menu.add(createMenuContent());
                    // The popup opens directly below the label's left edge.
                    menu.show(QueryMenuLabel.this, 0, getHeight());
                }
            }
        });
        // Called from the constructor with an empty list, before any subclass field is set, so the
        // label starts as the bare title with the tool tip "title: any".
        showChoices(List.of());
    }

    /** The component the menu shows; built each time the menu opens. */
    protected abstract JComponent createMenuContent();

    /** A button that runs the clearing and closes the menu. */
    protected JButton clearButton(Runnable clear) {
        JButton button = new JButton("Clear");
        button.addActionListener(e -> {
            clear.run();
            // The button lives inside the popup when it is clicked, so getAncestorOfClass finds
            // the popup that should be hidden.
            SwingUtilities.getAncestorOfClass(JPopupMenu.class, button).setVisible(false);
        });
        return button;
    }

    protected void showChoices(List<String> chosen) {
        // For example, title "Phenotype" with two choices A and B gives the text "Phenotype (2)"
        // and the tool tip "Phenotype: A; B".
        setText(chosen.isEmpty() ? title : title + " (" + chosen.size() + ")");
        setToolTipText(title + ": " + (chosen.isEmpty() ? "any" : String.join("; ", chosen)));
    }
}
