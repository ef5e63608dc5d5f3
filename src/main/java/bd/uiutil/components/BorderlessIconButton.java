/*
 * Strips a button down to its icon. Both constructors apply the same styling after the JButton
 * setup.
 */
package bd.uiutil.components;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button drawn as its icon alone: no border, no background and no focus ring.
 */
public class BorderlessIconButton extends JButton {

    public BorderlessIconButton(Icon icon) {
        super(icon);
        makeBorderless();
    }

    /** The action's icon is shown and its name is left out; its description becomes the tooltip. */
    public BorderlessIconButton(Action action) {
        super(action);
        setHideActionText(true);
        makeBorderless();
    }

    private void makeBorderless() {
        // An empty border removes the padding, so the button is the size of its icon.
        setBorder(BorderFactory.createEmptyBorder());
        // No content fill, no focus ring and no opacity let the parent's background show around
        // and through the icon.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
    }
}
