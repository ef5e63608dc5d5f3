/*
 * Extends the filter row with a loading line under the title, whose visibility tracks the match
 * count manager's updates. The bypass controller given here is passed on unchanged as the row's
 * bypass controller.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractRegionMatchFilter;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The row of a filter by the number of previous samples sharing an event. Those counts are
 * loaded from the server, so turning the filter on records the intent, and the row tells while
 * the counts are loading.
 */
public class RegionMatchComponent extends FilterUnitComponent {

    private final JLabel loading = new JLabel("Loading the counts of matching samples...");
    /**
     * Held in a field so the row keeps a strong reference to the listener it registers through
     * addWeakUpdateListener.
     */
    private final MatchingSampleCountDataManager.MatchDataUpdateListener loadListener;

    public RegionMatchComponent(AbstractRegionMatchFilter<?> node, ContentCreator contents,
                                NodeInactivationController inactivationController, LockableFilterNodeController lockController,
                                MatchingSampleCountDataManager regionMatchData, NodeBypassController bypassIntentController,
                                ModelFilterCoordinationObservers cursorUpdater) {
        super(node, contents, cursorUpdater, bypassIntentController, inactivationController, lockController);
        // newline puts the label on a row of its own, and skip 2 aligns it under the title.
        add(loading, "newline, skip 2");
        // Starts visible only when a manager exists and is already working. With no manager, the
        // label stays hidden and no listener is registered.
        loading.setVisible(regionMatchData != null && regionMatchData.isWorking());
        loadListener = new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
            @Override
            public void updateStarted() {
                // Visibility changes are queued onto the Swing event thread, so the callbacks may
                // come from any thread.
                SwingUtilities.invokeLater(() -> loading.setVisible(true));
            }

            @Override
            public void updateEnded() {
                SwingUtilities.invokeLater(() -> loading.setVisible(false));
            }
        };
        if (regionMatchData != null) {
            regionMatchData.addWeakUpdateListener(loadListener);
        }
    }
}
