/*
 * Turns a click on a painted circos entity into a selection in the sample review view. There is
 * one EntitySelector visitor per top tab. Visiting a chromosome, a CN, SNP or SeqVar event, a
 * breakend or a translocation half selects it through the track view or the tracks controller, and
 * then switches tabs. setSampleReviewTabs must be called before any visit, because every selection
 * path ends by changing tabs on that object.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleReviewTabs;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.Trax;

import java.util.EnumMap;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;

class SelectionManager {

    private final Trax trax;
    private final TracksController tracksController;
    /**
     * Filled for every TabSelection value at construction, so a lookup with any non-null tab finds
     * a selector.
     */
    private final EnumMap<PrefTree.TabSelection, EntitySelector> entitySelectorsByTab;
    private SampleReviewTabs sampleReviewTabs;

    SelectionManager(Trax trax, TracksController tracksController) {
        this.trax = trax;
        this.tracksController = tracksController;
        this.entitySelectorsByTab = createEntitySelectors();
    }

    private EnumMap<PrefTree.TabSelection, EntitySelector> createEntitySelectors() {
        EnumMap<PrefTree.TabSelection, EntitySelector> selectors = new EnumMap<>(PrefTree.TabSelection.class);
        for (PrefTree.TabSelection tabSelection : PrefTree.TabSelection.values()) {
            selectors.put(tabSelection, new EntitySelector(tabSelection));
        }
        return selectors;
    }

    PaintedEntityVisitor getEntitySelector(PrefTree.TabSelection tabSelection) {
        return entitySelectorsByTab.get(tabSelection);
    }

    /**
     * Chromosome picks always switch to TRACKS, whatever tab the visiting selector was created
     * for.
     */
    private void selectChromosome(int absChromIndex) {
        trax.setChromosome(absChromIndex, true);
        prepareAndSelectTabs(PrefTree.TabSelection.TRACKS);
    }

    private void selectCnEvent(int absChromIndex, int callIndex, PrefTree.TabSelection tabSelection) {
        tracksController.selectEvent(CallDetails.CallType.CN, absChromIndex, callIndex);
        prepareAndSelectTabs(tabSelection);
    }

    private void selectSnpEvent(int absChromIndex, int snpCallIndex, PrefTree.TabSelection tabSelection) {
        tracksController.selectEvent(CallDetails.CallType.SNP, absChromIndex, snpCallIndex);
        prepareAndSelectTabs(tabSelection);
    }

    private void selectSeqVarEvent(int absChromIndex, int callIndex, PrefTree.TabSelection tabSelection) {
        tracksController.selectEvent(CallDetails.CallType.SEQVAR, absChromIndex, callIndex);
        prepareAndSelectTabs(tabSelection);
    }

    /**
     * The SV event is selected in the tracks controller first, and then the track view moves to
     * the given region.
     */
    private void goToBreakend(UUID svEventId, ChromosomeRegion breakEndRegion, PrefTree.TabSelection tabSelection) {
        tracksController.selectSvEvent(svEventId);
        trax.goToRegion(breakEndRegion, true);
        prepareAndSelectTabs(tabSelection);
    }

    /**
     * TRACKS also closes the track overview first. CIRCOS leaves the top tab as it is and switches
     * the bottom tab to the events table. Any other tab becomes the selected top tab.
     */
    private void prepareAndSelectTabs(PrefTree.TabSelection topTabSelection) {
        if (topTabSelection == PrefTree.TabSelection.TRACKS) {
            trax.closeOverview();
        }
        if (topTabSelection == PrefTree.TabSelection.CIRCOS) {
            sampleReviewTabs.setBotViewSelectedTab(PrefTree.BotTabSelection.EVENTS_TABLE);
        } else {
            sampleReviewTabs.setTopViewSelectedTab(topTabSelection);
        }
    }

    public void setSampleReviewTabs(SampleReviewTabs sampleReviewTabs) {
        this.sampleReviewTabs = sampleReviewTabs;
    }

    /**
     * Visitor bound to one target tab. Each visit pulls the chromosome and call indices, or the SV
     * event id and a region, and passes them to the matching select method of the outer manager.
     */
    private class EntitySelector extends PaintedEntityVisitorAdapter {

        private final PrefTree.TabSelection tabSelection;

        @Override
        public void visit(PaintedChromosome paintedChromosome) {
            int absChromIndex = paintedChromosome.getAbsChromIndex();
            selectChromosome(absChromIndex);
        }

        @Override
        public void visit(PaintedCnEvent paintedCnEvent) {
            int absChromIndex = paintedCnEvent.getAbsChromIndex();
            int callIndex = paintedCnEvent.getCallIndex();
            selectCnEvent(absChromIndex, callIndex, tabSelection);
        }

        @Override
        public void visit(PaintedSnpEvent paintedSnpEvent) {
            int absChromIndex = paintedSnpEvent.getAbsChromIndex();
            int snpCallIndex = paintedSnpEvent.getSnpCallIndex();
            selectSnpEvent(absChromIndex, snpCallIndex, tabSelection);
        }

        @Override
        public void visit(PaintedSeqVarEvent paintedSeqVarEvent) {
            int absChromIndex = paintedSeqVarEvent.getAbsChromIndex();
            int callIndex = paintedSeqVarEvent.getCallIndex();
            selectSeqVarEvent(absChromIndex, callIndex, tabSelection);
        }

        /**
         * A breakend navigates to its own confidence region; a translocation half below uses its
         * break-end confidence region.
         */
        @Override
        public void visit(PaintedBreakend paintedBreakend) {
            BreakendId breakendId = paintedBreakend.getBreakendId();
            goToBreakend(breakendId.getSvEventId(), paintedBreakend.getConfidenceRegion(), tabSelection);
        }

        @Override
        public void visit(PaintedTranslocHalf paintedTranslocHalf) {
            ChromosomeRegion breakEndRegion = paintedTranslocHalf.getBreakEndConfRegion();
            UUID svEventId = paintedTranslocHalf.getSvEventId();
            goToBreakend(svEventId, breakEndRegion, tabSelection);
        }

        public EntitySelector(PrefTree.TabSelection tabSelection) {
            this.tabSelection = tabSelection;
        }
    }
}
