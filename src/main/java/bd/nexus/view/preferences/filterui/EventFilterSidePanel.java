/*
 * Assembles the sample review's filter side panel. It shows check boxes for the event type actions
 * that were given, then one headed list of filter rows per loaded event type, then the pref tree's
 * scope bar when it has one. A single PrefTreeNodeControllers serves as bypass, inactivation and
 * lock controller for every row, and the content visitor builds each row's settings. The rows made
 * are kept, so each filter preference change in the tree refreshes them all.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.preftree.PrefScopeBar;
import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import scala.Option;

/**
 * The filter side panel of the sample review: which event types are shown, then the filter
 * pipeline of each loaded event type with a row per filter.
 */
public class EventFilterSidePanel extends JPanel {

    /**
     * Holds only the rows actually added to a pipeline; refreshUnits walks them in order.
     */
    private final List<FilterUnitComponent> units = new ArrayList<>();
    private final PrefTree.PreferencesListener refreshListener = this::refreshUnits;

    public EventFilterSidePanel(PrefTree prefTree, FilterController filterController, ModelFilterCoordinator modelFilterCoordinator,
                                boolean hasLinkedInheritance, Option<Action> cnEventFilterAction, Option<Action> aohEventFilterAction,
                                Option<Action> snvEventFilterAction, Option<Action> svEventFilterAction,
                                MatchingSampleCountDataManager matchManager, ModelFilterCoordinationObservers coordinationObservers) {
        // Three rows: event types, a scroll pane that takes the spare height, and the optional
        // scope bar.
        super(new MigLayout("fill, insets 0", "[grow,fill]", "[][grow,fill][]"));
        BuiltinFilter builtinFilter = filterController.getBuiltinFilter();
        // One controller object backs every controller role the visitors take, so all rows read
        // the same bypass, inactive and lock state.
        PrefTreeNodeControllers controllers = new PrefTreeNodeControllers(prefTree, builtinFilter);
        FilterContentCreatorVisitor contentVisitor = new FilterContentCreatorVisitor(prefTree, controllers);
        FilterUnitCompCreationVisitor unitVisitor = new FilterUnitCompCreationVisitor(prefTree, builtinFilter, controllers,
                controllers, controllers, contentVisitor, matchManager, controllers, coordinationObservers);

        JPanel eventTypes = new JPanel(new MigLayout("insets 4, wrap 1"));
        eventTypes.add(heading("Show Events"));
        // Absent actions are skipped, so an event type without an action gets no check box; a
        // present box takes its text and state from the action.
        for (Option<Action> action : Arrays.asList(cnEventFilterAction, aohEventFilterAction, snvEventFilterAction, svEventFilterAction)) {
            if (action.isDefined()) {
                eventTypes.add(new JCheckBox(action.get()));
            }
        }

        JPanel pipelines = new JPanel(new MigLayout("insets 4, wrap 1, fillx", "[grow,fill]"));
        // Pipelines appear in a fixed order: copy number, allelic events, sequence variants,
        // structural variants. Each appears only when its type is loaded or defaulted.
        if (prefTree.hasLoadedCNOrDefault()) {
            addPipeline(pipelines, "Copy Number Filters", builtinFilter.getCNPipelineNodes(), unitVisitor, hasLinkedInheritance);
        }
        if (prefTree.hasLoadedSNPOrDefault()) {
            addPipeline(pipelines, "Allelic Event Filters", builtinFilter.getSNPPipelineNodes(), unitVisitor, hasLinkedInheritance);
        }
        if (prefTree.hasLoadedSNVOrDefault()) {
            addPipeline(pipelines, "Sequence Variant Filters", builtinFilter.getSeqVarPipelineNodes(), unitVisitor, hasLinkedInheritance);
        }
        if (prefTree.hasLoadedSvOrDefault()) {
            addPipeline(pipelines, "Structural Variant Filters", builtinFilter.getSvPipelineNodes(), unitVisitor, hasLinkedInheritance);
        }

        add(eventTypes, "wrap");
        add(new JScrollPane(pipelines), "wrap");
        // forTree may return null, in which case the third layout row stays empty.
        PrefScopeBar scopeBar = PrefScopeBar.forTree(prefTree);
        if (scopeBar != null) {
            add(scopeBar);
        }
        // Registered last, after every row exists.
        prefTree.addFilterPreferencesListener(refreshListener);
    }

    /**
     * Adds a heading and the node rows. Linked sample filters are left out unless the sample has
     * linked inheritance, and a node for which the visitor returns null gets no row.
     */
    private void addPipeline(JPanel pipelines, String title, Collection<? extends FilterNode> nodes,
                             FilterUnitCompCreationVisitor unitVisitor, boolean hasLinkedInheritance) {
        pipelines.add(heading(title), "gaptop 8");
        for (FilterNode node : nodes) {
            if (node instanceof AbstractLinkedSampleFilter && !hasLinkedInheritance) {
                continue;
            }
            FilterUnitComponent unit = node.accept(unitVisitor);
            if (unit != null) {
                units.add(unit);
                pipelines.add(unit);
            }
        }
    }

    /**
     * Bold and one point larger than the label's default font.
     */
    private static JLabel heading(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize2D() + 1f));
        return label;
    }

    /**
     * Rows re-read their bypass, inactive and lock state; their settings content is not rebuilt
     * here.
     */
    private void refreshUnits() {
        for (FilterUnitComponent unit : units) {
            unit.refresh();
        }
    }
}
