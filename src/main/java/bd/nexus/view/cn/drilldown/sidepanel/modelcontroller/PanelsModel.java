/*
 * Holds a review's gene panels and the selected one, and turns panel genes into chromosome regions
 * through the region search service. setSelectedPanel works out the selected regions once and
 * caches them. The evaluators read that cache through getSelectedPanelRegions, which hands out a
 * copy. The selection and its cache share the object's lock, so a reader never sees one panel
 * paired with another panel's regions. getRegions and getUnplacedGenes search afresh on every call
 * and take no lock.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.RegionSearchService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The gene panels of a review: the sample's custom panel, the panel made from the sample's
 * phenotypes, and the one selected for review, with the regions of the selected panel's genes.
 */
public class PanelsModel {

    private final SampleTypeModel sampleTypeModel;
    private final RegionSearchService regionSearchService;
    private final CustomGenePanel customPanel;
    private final GenePhenotypeSignificancePanel phenotypeBasedPanel;
    /**
     * Gene names left out of the unplaced report. They are matched as exact strings through
     * Set.contains.
     */
    private final Set<String> mitoGenes;
    /**
     * Guarded by this. setSelectedPanel keeps it in step with selectedRegions.
     */
    private GenePanel selectedPanel;
    /**
     * Starts empty rather than null, so getSelectedPanelRegions works before any panel is chosen.
     */
    private List<ChromosomeRegion> selectedRegions = new ArrayList<>();

    public PanelsModel(SampleTypeModel sampleTypeModel, RegionSearchService regionSearchService, CustomGenePanel customPanel,
                       HPOAccessor hpoAccessor, Set<String> mitoGenes) {
        this.sampleTypeModel = sampleTypeModel;
        this.regionSearchService = regionSearchService;
        this.customPanel = customPanel;
        // The phenotype panel is built here from the HPO accessor, so each PanelsModel owns its
        // own instance.
        this.phenotypeBasedPanel = new GenePhenotypeSignificancePanel(hpoAccessor);
        this.mitoGenes = mitoGenes;
    }

    public GenePhenotypeSignificancePanel getPhenotypeBasedPanel() {
        return phenotypeBasedPanel;
    }

    public CustomGenePanel getCustomPanel() {
        return customPanel;
    }

    /** Whether the sample type offers a panel of that name. */
    public boolean isSampleTypePanel(String panelName) {
        return sampleTypeModel.isValidGenePanelIgnoreCase(panelName);
    }

    /** Null when no panel is selected. */
    public synchronized GenePanel getSelectedPanel() {
        return selectedPanel;
    }

    public synchronized void setSelectedPanel(GenePanel panel) {
        selectedPanel = panel;
        // The gene search runs while the lock is held, so readers of the selection wait until the
        // new regions are ready. Passing null clears both the panel and its regions.
        selectedRegions = panel == null ? new ArrayList<>() : getRegions(panel);
    }

    /** The regions of the selected panel's genes; empty when no panel is selected. */
    public synchronized List<ChromosomeRegion> getSelectedPanelRegions() {
        // Returns a copy, so callers may keep or change it without touching the cached list.
        return new ArrayList<>(selectedRegions);
    }

    public List<ChromosomeRegion> getRegions(GenePanel panel) {
        List<ChromosomeRegion> regions = new ArrayList<>();
        for (String gene : panel.getGenes()) {
            // A gene found in several places adds every one of its regions, and a gene not found
            // adds none. The region list can therefore be longer or shorter than the gene list.
            regions.addAll(findGene(gene));
        }
        return regions;
    }

    /**
     * The panel's genes the build places nowhere; mitochondrial genes are left out, as they are
     * known but not shown when the review leaves chrM out.
     */
    public List<String> getUnplacedGenes(GenePanel panel) {
        List<String> unplaced = new ArrayList<>();
        for (String gene : panel.getGenes()) {
            // Mitochondrial genes are checked first, so no search runs for them.
            if (!mitoGenes.contains(gene) && findGene(gene).isEmpty()) {
                unplaced.add(gene);
            }
        }
        return unplaced;
    }

    private List<ChromosomeRegion> findGene(String gene) {
        return regionSearchService.searchWithInterpretation(gene,
                EnumSet.of(RegionSearchService.QueryInterpretation.GENE_NAME)).getRegions();
    }
}
