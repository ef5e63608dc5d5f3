/*
 * Creates the built-in filter for a sample's call model and wires its data sources once, at
 * construction. Each later filter call applies the current preferences and runs the graph. Region
 * lists are loaded synchronously for the names the zygosity filter step needs. A listener on the
 * similar-case count manager runs the coordinator's callback after each update, which is how new
 * counts cause refiltering.
 */
package bd.nexus.view.cn.drilldown.coordination;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.ProcTypeInfo;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelAllEventsEvaluator;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Owns the event filter graph of one sample review and feeds it: the gene panel evaluator, the
 * similar-case counts and the region lists its steps read. When new similar-case counts arrive
 * the filter is out of date, and whoever applies it is told.
 */
public class FilterController {

    private final BuiltinFilter builtinFilter;
    /**
     * Null until the coordinator sets it; count updates that end before then are ignored.
     */
    private Runnable filterInvalidated;

    /** Held here because the match data manager registers it weakly. */
    private final MatchingSampleCountDataManager.MatchDataUpdateListener matchDataListener =
            new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
                @Override
                public void updateEnded() {
                    if (filterInvalidated != null) {
                        filterInvalidated.run();
                    }
                }
            };

    public FilterController(SampleCallModel model,
                            OrganismInfo organism,
                            PanelAllEventsEvaluator panelEvaluator,
                            MatchingSampleCountDataManager matchManager,
                            ProcTypeInfo processingType,
                            boolean includeLinkedSampleFilters) {
        // All sources are set before the listener is registered, so the first count update finds
        // the filter fully wired.
        builtinFilter = new BuiltinFilter(model, organism, includeLinkedSampleFilters);
        builtinFilter.setPanelEvaluator(panelEvaluator);
        builtinFilter.setRegionMatchData(matchManager);
        // The constructor blocks until every relevant region file has been read.
        builtinFilter.setRegionData(loadFilterRegions(organism));
        matchManager.addWeakUpdateListener(matchDataListener);
    }

    private static Map<String, ValuedGenome<RegionManager.RegionValue>> loadFilterRegions(OrganismInfo organism) {
        Map<String, ValuedGenome<RegionManager.RegionValue>> regions = new HashMap<>();
        RegionManager regionManager = RegionManager.getInstance();
        // Only files for this organism's species and build are listed. Those whose names the
        // zygosity step lists are loaded, keyed by file name, so a repeated name keeps the later
        // file.
        for (RegionFile regionFile : regionManager.getRegionFiles(organism.species(), organism.build())) {
            if (SeqVarZygosityFilterNode.RELEVANT_REGIONS.contains(regionFile.name())) {
                regions.put(regionFile.name(), regionManager.getRegionSynchronous(organism, regionFile));
            }
        }
        return regions;
    }

    public BuiltinFilter getBuiltinFilter() {
        return builtinFilter;
    }

    /**
     * Package-private so only the coordination package wires it. Each call replaces the previous
     * callback.
     */
    void setFilterInvalidatedCallback(Runnable filterInvalidated) {
        this.filterInvalidated = filterInvalidated;
    }

    /** The model rows the filter shows with the tree's filter preferences, in increasing order. */
    List<Integer> filter(PrefTree prefs) {
        // Preferences are applied on every call, so the result follows the tree's current
        // settings.
        builtinFilter.applyPreferences(prefs);
        return builtinFilter.filter();
    }
}
