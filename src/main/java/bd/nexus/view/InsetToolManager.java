/*
 * Filters mouse events before the tool manager sees them, using the panel's current size minus the
 * insets. A press decides the whole gesture: drags and the release pass through only after a press
 * inside, so a drag started in a margin never reaches the tools. Hover state is tracked so that
 * moving out of the inner rectangle can be passed on as an exit event.
 */
package bd.nexus.view;

import java.awt.Insets;
import java.awt.Rectangle;

import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.ToolManager;

/**
 * A tool manager that leaves the margins of its panel (where the axes are drawn) to other
 * listeners: a gesture reaches the tools only when it starts inside the insets, and a drag begun
 * inside is followed to its release wherever the mouse goes.
 */
public class InsetToolManager extends ToolManager {

    private final ViewerPanel viewerPanel;
    private final Insets insets;
    private boolean pressedInside;
    private boolean hovering;

    public InsetToolManager(ViewerPanel viewerPanel, Insets insets) {
        super(viewerPanel);
        this.viewerPanel = viewerPanel;
        // Cloned because Insets is mutable, so later changes to the caller's object do not move
        // the margins.
        this.insets = (Insets) insets.clone();
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        pressedInside = isInside(e);
        if (pressedInside) {
            super.mousePressed(e);
        }
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        if (pressedInside) {
            super.mouseDragged(e);
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        if (pressedInside) {
            // The flag is cleared before the event is handed on, so the next gesture starts fresh
            // whatever the superclass does.
            pressedInside = false;
            super.mouseReleased(e);
        }
    }

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        // A click is tested at its own position, not by the pressedInside flag.
        if (isInside(e)) {
            super.mouseClicked(e);
        }
    }

    /**
     * Moving out into the margins counts as leaving the plot, so the tools drop their hover
     * feedback.
     */
    @Override
    public void mouseMoved(ContinuousMouseEvent e) {
        if (isInside(e)) {
            hovering = true;
            super.mouseMoved(e);
        } else if (hovering) {
            hovering = false;
            // Only the first move outside is passed on, as an exit; later moves in the margins
            // pass nothing until the mouse comes back inside.
            super.mouseExited(e);
        }
    }

    @Override
    public void mouseExited(ContinuousMouseEvent e) {
        hovering = false;
        super.mouseExited(e);
    }

    private boolean isInside(ContinuousMouseEvent e) {
        // Rebuilt on every event so it follows the panel's size. Example: a 400 by 300 panel with
        // insets of 10 on all sides gives a 380 by 280 rectangle at (10, 10).
        Rectangle inner = new Rectangle(insets.left, insets.top,
                viewerPanel.getWidth() - insets.left - insets.right,
                viewerPanel.getHeight() - insets.top - insets.bottom);
        return inner.contains(e.screenX(), e.screenY());
    }
}
