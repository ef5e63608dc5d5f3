/*
 * Lays out one filter node's row in a four-column grid: incoming marker, on check box, bold title
 * and outgoing marker. The badge line and the settings content sit below the title. The check box
 * writes through the bypass controller, and refresh reads the bypass, inactivation and lock state
 * back into the check box, title and content. Callers set badges and side markers after
 * construction, and refresh must run again whenever the controllers' answers may have changed.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The row of one filter node in the filter pipeline: a check box turning the filter on or off,
 * its name with its badges, and its settings below. Inactive nodes (no events of their type) and
 * locked nodes cannot be changed.
 */
public class FilterUnitComponent extends JPanel {

    private static final Color INACTIVE_COLOR = Color.GRAY;

    /**
     * Protected so subclasses can reach the node.
     */
    protected final AbstractPipelineNode node;
    private final NodeBypassController bypassController;
    private final NodeInactivationController inactivationController;
    private final LockableFilterNodeController lockController;
    private final JCheckBox onBox;
    private final JLabel title;
    private final JLabel badges = new JLabel();
    private final JLabel incomingDecorator = new JLabel();
    private final JLabel outgoingDecorator = new JLabel();
    /**
     * Made once from the ContentCreator in the constructor and never replaced; refresh only
     * enables or disables it.
     */
    private final Container content;
    /**
     * Together with inclusion, decides the badge text; both start false, so a new row shows no
     * badges.
     */
    private boolean global;
    private boolean inclusion;

    public FilterUnitComponent(AbstractPipelineNode node, ContentCreator contents, ModelFilterCoordinationObservers cursorUpdater,
                               NodeBypassController bypassController, NodeInactivationController inactivationController,
                               LockableFilterNodeController lockController) {
        // Columns are incoming marker, check box, title (the one that grows) and outgoing marker.
        super(new MigLayout("insets 4, fillx", "[]2[]4[grow,fill]4[]", "[][]"));
        this.node = node;
        this.bypassController = bypassController;
        this.inactivationController = inactivationController;
        this.lockController = lockController;

        onBox = new JCheckBox();
        onBox.setToolTipText("Turn this filter on or off");
        // Checked means on, so an unchecked box bypasses the node; refresh then shows the state
        // the controller actually holds.
        onBox.addActionListener(e -> {
            bypassController.setBypassed(node, !onBox.isSelected());
            refresh();
        });
        title = new JLabel(node.getName());
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        badges.setFont(badges.getFont().deriveFont(Font.ITALIC));
        content = contents.makeContent();

        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        add(incomingDecorator);
        add(onBox);
        add(title);
        add(outgoingDecorator, "wrap");
        // skip 2 places the badges and the content under the title column.
        add(badges, "skip 2, wrap");
        add(content, "skip 2, growx");
        // The initial state comes from the controllers, not from the check box default.
        refresh();
    }

    /** Marks the filter as applying to the events of every type, not only to one pipeline. */
    public void setGlobal(boolean global) {
        this.global = global;
        updateBadges();
    }

    /** Marks the filter as keeping the selected items rather than removing them. */
    public void setInclusion(boolean inclusion) {
        this.inclusion = inclusion;
        updateBadges();
    }

    /**
     * Shows that the filter reads events of another pipeline (incoming) or that another pipeline
     * reads its events (outgoing), with the explanation as tool tip.
     */
    public void addSideDecorator(boolean incoming, boolean outgoing, String explanation) {
        // Only sets markers; passing false leaves an earlier marker in place. Both markers share
        // the same explanation.
        if (incoming) {
            incomingDecorator.setText("\u25B6");
            incomingDecorator.setToolTipText(explanation);
        }
        if (outgoing) {
            outgoingDecorator.setText("\u25B6");
            outgoingDecorator.setToolTipText(explanation);
        }
    }

    /** Shows the current on, inactive and locked state of the node. */
    public void refresh() {
        boolean inactive = inactivationController.isInactive(node);
        boolean locked = lockController.isLocked(node);
        // The box shows the bypass state even when it is disabled.
        onBox.setSelected(!bypassController.isBypassed(node));
        onBox.setEnabled(!inactive && !locked);
        // The panel's own foreground is the normal title color.
        title.setForeground(inactive ? INACTIVE_COLOR : getForeground());
        title.setToolTipText(inactive ? "No events of this type are loaded" : null);
        setContentEnabled(content, !inactive && !locked);
    }

    /**
     * Joins the active badges with a comma. With both set, the text is "applies to all event
     * types, keeps the selected items"; with neither, it is empty.
     */
    private void updateBadges() {
        StringBuilder text = new StringBuilder();
        if (global) {
            text.append("applies to all event types");
        }
        if (inclusion) {
            text.append(text.length() > 0 ? ", " : "").append("keeps the selected items");
        }
        badges.setText(text.toString());
    }

    /**
     * Recurses through all nested containers, since disabling a container alone leaves its child
     * fields usable.
     */
    private static void setContentEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setContentEnabled(child, enabled);
            }
        }
    }
}
