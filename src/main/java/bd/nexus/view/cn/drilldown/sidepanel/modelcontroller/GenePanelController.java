/*
 * Keeps the gene panels that can be chosen, by name, while PanelsModel holds the selected one and
 * the panel preference holds its name and whether filtering by it is on. Every change of
 * selection, filter switch or panel genes follows the same path: update the model and the
 * preference, make ModelFilterCoordinator apply the filters again, recount the events overlapping
 * the selected panel, then notify the registered views. Controls get this controller through
 * giveControlHandler, and call data or filter changes only recount and tell the counts listeners.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.CoordinatedPreferencesListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.elements.BAMCoverageCache;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.preferences.GenePanelPrefValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RowFilter;
import javax.swing.RowSorter;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The controller of the review's gene panels: the controls choose a panel, which becomes the
 * panel filter's selection, and edit or save the sample's custom panel; the views are told of each
 * change. It keeps the number of events overlapping the selected panel, all and shown.
 */
public class GenePanelController implements ModelFilterChangeListener, CoordinatedPreferencesListener {

    /** Told when the phenotype panel was rebuilt from the sample's phenotypes. */
    public interface PhenotypePanelUpdateListener {
        void phenotypePanelUpdated();
    }

    private final PanelsModel panelsModel;
    private final PanelAllEventsEvaluator allEventsEvaluator;
    private final PanelFilteredEvaluator filteredEventsEvaluator;
    private final GenePanelPrefValue panelSelectionPref;
    private final ModelFilterCoordinator modelFilterCoordinator;
    private final BAMCoverageCache coverageCache;

    /**
     * Keyed by panel name; a panel added under a name already present replaces the old one but
     * keeps its place in the list.
     */
    private final Map<String, GenePanel> knownPanels = new LinkedHashMap<>();
    private final List<GenePanelsView> views = new ArrayList<>();
    private final List<GenePanelControlInterface> controls = new ArrayList<>();
    private final List<PhenotypePanelUpdateListener> phenotypeListeners = new ArrayList<>();
    private final List<Runnable> countListeners = new ArrayList<>();

    private int allEventsCount = 0;
    private int shownEventsCount = 0;
    /**
     * Volatile because performSaveCustomPanel clears it on a background thread while selection
     * code reads it.
     */
    private volatile boolean customPanelEdited = false;

    public GenePanelController(PanelsModel panelsModel, PanelAllEventsEvaluator allEventsEvaluator,
                               PanelFilteredEvaluator filteredEventsEvaluator, GenePanelPrefValue panelSelectionPref,
                               ModelFilterCoordinator modelFilterCoordinator, BAMCoverageCache coverageCache,
                               HPOAccessor hpoAccessor, JComponent parentComponent) {
        this.panelsModel = panelsModel;
        this.allEventsEvaluator = allEventsEvaluator;
        this.filteredEventsEvaluator = filteredEventsEvaluator;
        this.panelSelectionPref = panelSelectionPref;
        this.modelFilterCoordinator = modelFilterCoordinator;
        this.coverageCache = coverageCache;
        // The custom and phenotype panels are known from the start, so a saved preference naming
        // either is selected right away; other panels arrive later through addPanels.
        addPanel(panelsModel.getCustomPanel());
        addPanel(panelsModel.getPhenotypeBasedPanel());
        selectPanelOfPreference();
    }

    public void registerView(GenePanelsView view) {
        views.add(view);
    }

    /** The review's edit actions are brought up to date with the panels. */
    public void registerView(SampleReviewController reviewController) {
        registerView(new GenePanelsView() {
            @Override
            public void panelSelectionChanged() {
                reviewController.updateActions();
            }

            @Override
            public void savedPanelUpdated() {
                reviewController.updateActions();
            }
        });
    }

    public void giveControlHandler(GenePanelControlInterface control) {
        controls.add(control);
        // Called straight away, so the control may call back into this controller, as the side
        // panel does by adding panels, before this method returns.
        control.setControlHandler(this);
    }

    public void addPhenotypePanelUpdateListener(PhenotypePanelUpdateListener listener) {
        phenotypeListeners.add(listener);
    }

    /** Told when the event counts of the selected panel change. */
    public void addCountsListener(Runnable listener) {
        countListeners.add(listener);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Panels

    /** Panels that can be chosen besides the custom and phenotype panels, such as those of the sample type. */
    public void addPanels(Collection<? extends GenePanel> panels) {
        for (GenePanel panel : panels) {
            addPanel(panel);
        }
        // Runs only while nothing is selected. A preferred name unknown at construction maps to
        // null, so the selection stayed empty; once a panel of that name is added here, it is
        // selected, filtered by and announced.
        if (panelsModel.getSelectedPanel() == null && selectPanelOfPreference()) {
            refilter();
            firePanelSelectionChanged();
        }
    }

    private void addPanel(GenePanel panel) {
        knownPanels.put(panel.getName(), panel);
    }

    public List<GenePanel> getPanels() {
        // Returns a new list on each call, so callers cannot change the known panels through it.
        return new ArrayList<>(knownPanels.values());
    }

    public boolean isSampleTypePanel(String panelName) {
        return panelsModel.isSampleTypePanel(panelName);
    }

    /** Null when none is selected. */
    public GenePanel getSelectedPanel() {
        return panelsModel.getSelectedPanel();
    }

    public List<ChromosomeRegion> getRegions(GenePanel panel) {
        return panelsModel.getRegions(panel);
    }

    public List<String> getUnplacedGenes(GenePanel panel) {
        return panelsModel.getUnplacedGenes(panel);
    }

    /** Whether the filter shows only the events overlapping the selected panel. */
    public boolean isFilteringByPanel() {
        return panelSelectionPref.isEnabled();
    }

    /** Selects the panel (none when null); the events are filtered again. */
    public void selectPanel(GenePanel panel) {
        panelsModel.setSelectedPanel(panel);
        // The name is stored so that selectPanelOfPreference finds the same panel when the
        // preferences are loaded again.
        panelSelectionPref.setValue(panel == null ? "" : panel.getName());
        refilter();
        firePanelSelectionChanged();
    }

    public void setFilteringByPanel(boolean filtering) {
        panelSelectionPref.setEnabled(filtering);
        refilter();
        firePanelSelectionChanged();
    }

    /** Replaces the genes of the sample's custom panel (not saved yet). */
    public void updateCustomPanel(Collection<String> genes) {
        CustomGenePanel customPanel = panelsModel.getCustomPanel();
        customPanel.updateGenes(genes);
        customPanelEdited = true;
        // The custom panel's genes affect the filter only while it is selected, so only then is it
        // set again and the events filtered anew; the views are told in either case.
        if (panelsModel.getSelectedPanel() == customPanel) {
            panelsModel.setSelectedPanel(customPanel);
            refilter();
        }
        firePanelSelectionChanged();
    }

    /** The phenotype panel follows the sample's phenotypes and their expressivity. */
    public void updatePhenotypePanel(Map<String, Integer> expressivity) {
        GenePhenotypeSignificancePanel phenotypePanel = panelsModel.getPhenotypeBasedPanel();
        phenotypePanel.updatePhenotypeExpressivity(expressivity);
        // Unlike a custom panel edit, views are notified here only when the phenotype panel is
        // selected, while the phenotype listeners are told every time.
        if (panelsModel.getSelectedPanel() == phenotypePanel) {
            panelsModel.setSelectedPanel(phenotypePanel);
            refilter();
            firePanelSelectionChanged();
        }
        // A copy of the listener list is iterated, so a listener may add listeners while being
        // notified without breaking the loop.
        for (PhenotypePanelUpdateListener listener : new ArrayList<>(phenotypeListeners)) {
            listener.phenotypePanelUpdated();
        }
    }

    /** A copy of the selected panel, as it would be saved as the sample's panel; null when none is selected. */
    public GenePanel getCurrentSavablePanel() {
        GenePanel selected = panelsModel.getSelectedPanel();
        return selected == null ? null : new GenePanel(selected.getName(), selected.getGenes());
    }

    /** Whether the sample's saved panel holds the genes of the selected panel. */
    public boolean isSelectedPanelSaved() {
        GenePanel selected = panelsModel.getSelectedPanel();
        CustomGenePanel saved = panelsModel.getCustomPanel();
        // With the custom panel selected and edited since its last save, this is false even if the
        // genes match. With a sample-type panel selected whose genes equal the saved custom
        // panel's, it is true. An empty saved panel always gives false.
        return selected != null && !(selected == saved && customPanelEdited)
                && !saved.isEmpty() && saved.getGenes().equals(selected.getGenes());
    }

    /** Stores the panel's genes as the sample's custom panel. Runs on a background thread. */
    public void performSaveCustomPanel(GenePanel panel) {
        CustomGenePanel customPanel = panelsModel.getCustomPanel();
        // The genes are stored first, so if storing fails, the in-memory panel and the edited flag
        // keep their state.
        customPanel.getSample().storeGenePanel(customPanel.getName(), panel.serialize());
        customPanel.updateGenes(panel.getGenes());
        // Cleared last, so isSelectedPanelSaved reports saved only once the store and the gene
        // update are done.
        customPanelEdited = false;
    }

    public void savedPanelUpdated() {
        for (GenePanelsView view : new ArrayList<>(views)) {
            view.savedPanelUpdated();
        }
    }

    public void firePanelSelectionChanged() {
        // Counts are updated before the views run, so views that read them see the new numbers.
        updateCounts();
        for (GenePanelsView view : new ArrayList<>(views)) {
            view.panelSelectionChanged();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Events and coverage

    /** Events of the selected panel, of all and of those the filters show. */
    public int getAllEventsCount() {
        return allEventsCount;
    }

    public int getShownEventsCount() {
        return shownEventsCount;
    }

    /** Adds the shown events that overlap the selected panel to the selection. */
    public void selectPanelEvents(SampleCallListSelectionModel selectionModel) {
        RowSorter<SampleCallModel> shown = modelFilterCoordinator.getFilteredRowSorter();
        // The earlier selection is cleared first, so afterwards exactly the shown rows that
        // allEventsEvaluator accepts are selected.
        selectionModel.clearSelection();
        for (int viewRow = 0; viewRow < shown.getViewRowCount(); viewRow++) {
            // Shown rows are walked in view order and converted to model indices, which is what
            // the evaluator and the selection model take.
            int modelIndex = shown.convertRowIndexToModel(viewRow);
            if (allEventsEvaluator.test(modelIndex)) {
                selectionModel.addModelSelectionInterval(modelIndex, modelIndex);
            }
        }
    }

    public boolean hasCoverage() {
        // Coverage can be read only when a cache was passed to the constructor.
        return coverageCache != null;
    }

    /** The mean read depth of the region in the sample's BAM file. Reads the file: call off the event thread. */
    public double getMeanCoverage(ChromosomeRegion region) {
        // Region coordinates are cast to int before the lookup.
        return coverageCache.getMeanDepth(region.chromName(), (int) region.start(), (int) region.end());
    }

    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        updateCounts();
    }

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
        updateCounts();
    }

    /** The panel selection may have been loaded with other preferences. */
    @Override
    public void preferencesChanged() {
        // Refilters and notifies only when the preference points to a panel other than the
        // selected one.
        if (selectPanelOfPreference()) {
            refilter();
            firePanelSelectionChanged();
        }
    }

    private boolean selectPanelOfPreference() {
        // A name that no known panel has gives null, which selects no panel; the method returns
        // true only when this changes the selection.
        GenePanel preferred = knownPanels.get(panelSelectionPref.getValue());
        if (preferred == panelsModel.getSelectedPanel()) {
            return false;
        }
        panelsModel.setSelectedPanel(preferred);
        return true;
    }

    private void refilter() {
        // Filters are applied again by telling the coordinator that its preferences changed.
        modelFilterCoordinator.preferencesChanged();
    }

    private void updateCounts() {
        // Both counts are 0 with no panel selected. Otherwise all events overlapping the panel are
        // counted, and separately those the filtered row sorter shows.
        allEventsCount = panelsModel.getSelectedPanel() == null ? 0 : allEventsEvaluator.countOverlappingEvents();
        shownEventsCount = panelsModel.getSelectedPanel() == null ? 0
                : filteredEventsEvaluator.countOverlappingEvents(modelFilterCoordinator.getFilteredRowSorter());
        for (Runnable listener : new ArrayList<>(countListeners)) {
            listener.run();
        }
    }
}
