/*
 * Holds the tools of one ViewerPanel as a list of actions, each pairing a tool with an Action that
 * makes it the only enabled one. As the panel's ContinuousMouseListener it forwards every event to
 * each enabled tool, in the order the tools were added. Its painter draws the feedback of every
 * tool, enabled or not, each on its own graphics copy. Performing an action disables the other
 * tools, updates SELECTED_KEY on every action, sets the panel cursor and repaints.
 */
package legacy.bd.ui.continuous.tool;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;

/**
 * The tools of one ViewerPanel. Each tool gets an action that makes it the only enabled tool;
 * mouse events go to the enabled tools, and painter() draws all their feedback.
 */
public class ToolManager implements ContinuousMouseListener {
    private final ViewerPanel viewerPanel;
    /**
     * The order of addition sets both the order in which tools receive events and the order in
     * which their feedback is painted, with later tools drawn on top.
     */
    private final List<MouseToolAction> actions = new ArrayList<>();
    private final ViewElement<Void> painter = new ToolPainter();

    public ToolManager(ViewerPanel viewerPanel) {
        this.viewerPanel = viewerPanel;
    }

    /**
     * Does not touch other tools: a tool added while already enabled stays enabled beside the
     * others until some action is performed.
     */
    public MouseToolAction addTool(MouseTool tool, String name, Icon smallIcon, Icon largeIcon) {
        MouseToolAction action = new MouseToolAction(tool, name, smallIcon, largeIcon);
        actions.add(action);
        return action;
    }

    public ViewElement painter() {
        return painter;
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        for (MouseTool tool : enabledTools()) {
            tool.mousePressed(e);
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        for (MouseTool tool : enabledTools()) {
            tool.mouseReleased(e);
        }
    }

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        for (MouseTool tool : enabledTools()) {
            tool.mouseClicked(e);
        }
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent e) {
        for (MouseTool tool : enabledTools()) {
            tool.mouseMoved(e);
        }
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        for (MouseTool tool : enabledTools()) {
            tool.mouseDragged(e);
        }
    }

    @Override
    public void mouseExited(ContinuousMouseEvent e) {
        for (MouseTool tool : enabledTools()) {
            tool.mouseExited(e);
        }
    }

    /**
     * Rebuilt for each event from the tools' own flags, so it follows enable and disable calls
     * made on a tool directly, not only through actions. When no tool is enabled the list is empty
     * and the event is dropped.
     */
    private List<MouseTool> enabledTools() {
        List<MouseTool> result = new ArrayList<>();
        for (MouseToolAction action : actions) {
            if (action.tool.isEnabled()) {
                result.add(action.tool);
            }
        }
        return result;
    }

    /**
     * Selects its tool: the other tools are disabled and the panel takes the tool's cursor. The
     * action's SELECTED_KEY follows, so toggle buttons can show the current tool.
     */
    public class MouseToolAction extends AbstractAction {
        private final MouseTool tool;

        private MouseToolAction(MouseTool tool, String name, Icon smallIcon, Icon largeIcon) {
            super(name, smallIcon);
            putValue(Action.LARGE_ICON_KEY, largeIcon);
            // Starts from the tool's current flag, so a toggle button bound to this action shows
            // an already enabled tool as selected.
            putValue(Action.SELECTED_KEY, tool.isEnabled());
            this.tool = tool;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Disabling the others first leaves this tool as the only enabled one. Calling disable
            // also lets a tool drop a drag in progress, as SelectionTool and ZoomTool do.
            for (MouseToolAction action : actions) {
                if (action != this) {
                    action.tool.disable();
                    action.putValue(Action.SELECTED_KEY, false);
                }
            }
            tool.enable();
            putValue(Action.SELECTED_KEY, true);
            // The cursor is asked from the tool each time, so a tool may create it lazily, as
            // ZoomTool does.
            viewerPanel.setCursor(tool.getCursor());
            // The repaint clears the feedback that the disabled tools removed in their disable
            // methods.
            viewerPanel.repaint();
        }
    }

    private class ToolPainter extends ViewElementAdapter<Void> {
        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            // Paints the feedback of every tool, not only the enabled ones; a disabled tool that
            // keeps something to show, such as a selection, stays visible.
            for (MouseToolAction action : actions) {
                ViewElement feedback = action.tool.feedback();
                // Each tool draws on its own copy, so a colour or stroke one tool sets does not
                // reach the next; the copy is disposed after use.
                Graphics2D toolGraphics = (Graphics2D) g.create();
                // The feedback is laid out again with the current transform and region before
                // every paint.
                feedback.doLayout(global2view, viewRegion);
                feedback.paint(toolGraphics, global2view, viewRegion, updateRegion);
                toolGraphics.dispose();
            }
        }
    }
}
