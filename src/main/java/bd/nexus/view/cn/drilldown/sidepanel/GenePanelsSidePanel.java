/*
 * Builds the Gene Panels side tab, which is both a view and a control of GenePanelController.
 * Nothing works until setControlHandler hands over the controller: it then adds the sample type's
 * panels read from the region files, listens for event counts and fills the panel list. Choices
 * made in the combo box and checkbox go to the controller, which notifies its views, and
 * panelSelectionChanged rebuilds the widgets from the controller's state. The gene list and the
 * custom panel editor reach the controller separately, through getSubViews and getSubControls.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelsView;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.Trax;
import bd.uiutil.BdProgresslessWorker;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

/**
 * The Gene Panels side tab of the review: choose the gene panel (the sample type's panels, the
 * sample's custom panel or the panel of its phenotypes), filter the events by it, see its genes
 * (with their read depth when the sample has a BAM file) and go to them, select the panel's events
 * and edit the custom panel.
 */
public class GenePanelsSidePanel extends JPanel implements GenePanelsView, GenePanelControlInterface {

    /**
     * Placeholder first entry of the panel list; it is not a GenePanel, so choosing it selects no
     * panel.
     */
    private static final String NO_PANEL = "(none)";

    private final Trax trax;
    private final OrganismInfo organism;
    private final RegionSearchService regionSearchService;
    private final SampleReviewPrivilegesState privs;
    private final SampleCallListSelectionModel selectionModel;
    private final boolean sampleHasBam;

    private final JComboBox<Object> panelChoice = new JComboBox<>();
    private final JCheckBox filterByPanel = new JCheckBox("Show only events overlapping panel");
    private final JLabel countsLabel = new JLabel(" ");
    private final JLabel savedLabel = new JLabel(" ");
    private final JButton selectEvents = new JButton("Select Panel Events");
    private final GeneListView geneListView;
    private final CustomPanelEditor customPanelEditor = new CustomPanelEditor();

    private GenePanelController controller;
    /**
     * True while panelSelectionChanged rebuilds the widgets from the controller, so the listeners
     * below ignore any events that rebuild causes instead of sending the same state back to the
     * controller.
     */
    private boolean updating = false;

    public GenePanelsSidePanel(PrefTree prefs, Trax trax, OrganismInfo organism, RegionSearchService regionSearchService,
                               SampleReviewPrivilegesState privs, SampleCallListSelectionModel selectionModel,
                               CallIndexCache indexedRows, boolean sampleHasBam) {
        super(new MigLayout("fill, insets 6", "[grow]", "[][][][][grow][]"));
        this.trax = trax;
        this.organism = organism;
        this.regionSearchService = regionSearchService;
        this.privs = privs;
        this.selectionModel = selectionModel;
        this.sampleHasBam = sampleHasBam;
        geneListView = new GeneListView();

        add(new JLabel("Panel:"), "split 2");
        add(panelChoice, "growx, wrap");
        add(filterByPanel, "wrap");
        add(countsLabel, "wrap");
        add(savedLabel, "wrap");
        add(geneListView.component, "grow, wrap");
        add(selectEvents, "split 2");
        add(customPanelEditor.editButton, "wrap");

        panelChoice.addActionListener(e -> {
            if (!updating && controller != null) {
                Object choice = panelChoice.getSelectedItem();
                // Any entry that is not a GenePanel, such as the placeholder, becomes null,
                // meaning no panel.
                controller.selectPanel(choice instanceof GenePanel ? (GenePanel) choice : null);
            }
        });
        filterByPanel.addActionListener(e -> {
            if (!updating && controller != null) {
                controller.setFilteringByPanel(filterByPanel.isSelected());
            }
        });
        selectEvents.addActionListener(e -> controller.selectPanelEvents(selectionModel));
    }

    /** Whether the panel the events are filtered by is the one saved with the sample. */
    public boolean hasSaved() {
        // Needs setControlHandler to have run first, because the controller field is read
        // directly.
        return controller.isSelectedPanelSaved();
    }

    /**
     * The gene list is refreshed only through its view callbacks, and this panel never calls them
     * itself, so the caller must register it with the controller.
     */
    public List<GenePanelsView> getSubViews() {
        return Collections.singletonList(geneListView);
    }

    /**
     * The editor's handler stays null until the controller is given to it, so the edit button
     * needs this control handed to the controller as well.
     */
    public List<GenePanelControlInterface> getSubControls() {
        return Collections.singletonList(customPanelEditor);
    }

    @Override
    public void setControlHandler(GenePanelController controller) {
        // Stored before addPanels because adding panels may select the preferred panel and fire a
        // selection change, and that change reaches this panel's callbacks, which read the field.
        this.controller = controller;
        controller.addPanels(sampleTypePanels(controller));
        controller.addCountsListener(this::updateCounts);
        // Called directly because addPanels fires a change only when it switched the selection,
        // and the combo box must list the panels either way.
        panelSelectionChanged();
    }

    /** The panels of the sample type: region lists of genes, by the genes' names. */
    private List<GenePanel> sampleTypePanels(GenePanelController controller) {
        List<GenePanel> panels = new ArrayList<>();
        // Each region file for the organism's species and build that the controller calls a
        // sample-type panel becomes a panel; its regions are loaded with getRegionSynchronous
        // before this method returns.
        for (RegionFile regionFile : RegionManager.getInstance().getRegionFiles(organism.species(), organism.build())) {
            if (controller.isSampleTypePanel(regionFile.name())) {
                // Gene names come from the region annotations in file order, each kept once and
                // blanks skipped: regions annotated BRCA1, BRCA1, empty and TP53 give BRCA1 and
                // TP53.
                Set<String> genes = new LinkedHashSet<>();
                for (ValuedRegion<RegionManager.RegionValue> region
                        : RegionManager.getInstance().getRegionSynchronous(organism, regionFile).allRegions()) {
                    if (!region.getValue().getAnnotation().isEmpty()) {
                        genes.add(region.getValue().getAnnotation());
                    }
                }
                panels.add(new GenePanel(regionFile.name(), genes));
            }
        }
        return panels;
    }

    @Override
    public void panelSelectionChanged() {
        updating = true;
        // The finally block clears the flag even if reading the controller fails, so the listeners
        // are never left muted.
        try {
            // A fresh model is built each time, so panels added since the last call appear.
            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
            model.addElement(NO_PANEL);
            for (GenePanel panel : controller.getPanels()) {
                model.addElement(panel);
            }
            GenePanel selected = controller.getSelectedPanel();
            model.setSelectedItem(selected == null ? NO_PANEL : selected);
            panelChoice.setModel(model);
            filterByPanel.setSelected(controller.isFilteringByPanel());
        } finally {
            updating = false;
        }
        // Selecting panel events means nothing without a panel, so the button is enabled only
        // while one is selected.
        selectEvents.setEnabled(controller.getSelectedPanel() != null);
        updateCounts();
        // Whether the panel counts as saved depends on which panel is selected, so this label is
        // refreshed with every selection change.
        savedPanelUpdated();
    }

    @Override
    public void savedPanelUpdated() {
        savedLabel.setText(controller.getSelectedPanel() == null ? " "
                : controller.isSelectedPanelSaved() ? "Saved with the sample" : "Not saved with the sample");
    }

    private void updateCounts() {
        // Also runs as a counts listener of the controller; with counts 12 and 5 the label reads
        // 12 events overlap the panel, 5 shown.
        GenePanel selected = controller.getSelectedPanel();
        countsLabel.setText(selected == null ? "No panel selected"
                : controller.getAllEventsCount() + " events overlap the panel, " + controller.getShownEventsCount() + " shown");
    }

    /** The genes of the selected panel; a double click shows the gene in the tracks. */
    private class GeneListView implements GenePanelsView {
        /**
         * The columns depend on sampleHasBam, and column 2 is filled in later by the coverage
         * worker. No cell can be edited.
         */
        private final DefaultTableModel model = new DefaultTableModel(
                sampleHasBam ? new Object[]{"Gene", "Location", "Mean Depth"} : new Object[]{"Gene", "Location"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        private final JTable table = new JTable(model);
        private final JScrollPane component = new JScrollPane(table);
        /**
         * Parallel to the table's model rows in model order, holding null for a gene with no
         * placement; because the table can be sorted, view rows must be converted before indexing
         * this list.
         */
        private final List<ChromosomeRegion> geneRegions = new ArrayList<>();
        private BdProgresslessWorker<List<String>> coverageWorker;

        GeneListView() {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setAutoCreateRowSorter(true);
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int viewRow = table.rowAtPoint(e.getPoint());
                    if (e.getClickCount() == 2 && viewRow >= 0) {
                        // The row is converted because sorting by a column makes view order and
                        // model order differ.
                        ChromosomeRegion region = geneRegions.get(table.convertRowIndexToModel(viewRow));
                        if (region != null) {
                            trax.goToRegion(region, true);
                        }
                    }
                }
            });
        }

        @Override
        public void panelSelectionChanged() {
            // The table and the region list are cleared together so they stay aligned row for row;
            // with no panel selected both stay empty.
            model.setRowCount(0);
            geneRegions.clear();
            GenePanel selected = controller.getSelectedPanel();
            if (selected == null) {
                return;
            }
            List<ChromosomeRegion> regions = new ArrayList<>();
            for (String gene : selected.getGenes()) {
                // Each gene is searched by name only, one search per gene on the calling thread,
                // and the first region found is used.
                List<ChromosomeRegion> found = regionSearchService.searchWithInterpretation(gene,
                        EnumSet.of(RegionSearchService.QueryInterpretation.GENE_NAME)).getRegions();
                ChromosomeRegion region = found.isEmpty() ? null : found.get(0);
                geneRegions.add(region);
                regions.add(region);
                model.addRow(sampleHasBam ? new Object[]{gene, region == null ? "not placed" : region.toString(), ""}
                        : new Object[]{gene, region == null ? "not placed" : region.toString()});
            }
            // Coverage is read only when the sample has a BAM file and the controller has a
            // coverage cache to read it from.
            if (sampleHasBam && controller.hasCoverage()) {
                loadCoverage(regions);
            }
        }

        @Override
        public void savedPanelUpdated() {
            // A save can change the custom panel's genes, so the whole list is rebuilt.
            panelSelectionChanged();
        }

        private void loadCoverage(List<ChromosomeRegion> regions) {
            // A load still running for an earlier list is cancelled before a new one starts.
            if (coverageWorker != null) {
                coverageWorker.cancel(true);
            }
            coverageWorker = new BdProgresslessWorker<List<String>>() {
                @Override
                protected List<String> build() {
                    List<String> depths = new ArrayList<>();
                    for (ChromosomeRegion region : regions) {
                        // Builds one text per region in list order, with one decimal place and
                        // empty for an unplaced gene: a mean depth of 31.46 shows as 31.5.
                        depths.add(region == null ? "" : String.format("%.1f", controller.getMeanCoverage(region)));
                    }
                    return depths;
                }

                @Override
                protected void use(List<String> depths) {
                    // Writes only if the table still holds the regions this load was started for,
                    // so depths computed for an earlier panel never land in a newer list; row
                    // indices are model rows, matching the build order.
                    if (geneRegions.equals(regions)) {
                        for (int row = 0; row < depths.size(); row++) {
                            model.setValueAt(depths.get(row), row, 2);
                        }
                    }
                }
            };
            coverageWorker.start();
        }
    }

    /** Edits the genes of the sample's custom panel, while the sample view may be edited. */
    private class CustomPanelEditor implements GenePanelControlInterface {
        private final JButton editButton = new JButton("Edit Custom Panel...");
        private GenePanelController handler;

        CustomPanelEditor() {
            editButton.addActionListener(e -> edit());
        }

        @Override
        public void setControlHandler(GenePanelController controller) {
            handler = controller;
        }

        private void edit() {
            // Editing needs the sample view to be editable; otherwise a notice is shown and
            // nothing changes.
            if (!privs.canEditSampleView()) {
                JOptionPane.showMessageDialog(GenePanelsSidePanel.this,
                        "The custom panel can be edited only while the sample is in edit mode.",
                        "Custom Panel", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Throws IllegalStateException when the controller lists no panel with the custom
            // panel's name.
            GenePanel custom = customPanel();
            JTextArea genes = new JTextArea(String.join("\n", custom.getGenes()), 15, 20);
            int choice = JOptionPane.showConfirmDialog(GenePanelsSidePanel.this, new JScrollPane(genes),
                    "Custom Panel Genes (one per line)", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (choice == JOptionPane.OK_OPTION) {
                // Genes may be separated by commas, semicolons or any whitespace: BRCA1, TP53 on
                // one line and EGFR on the next give BRCA1, TP53 and EGFR. An empty box gives a
                // single empty entry.
                List<String> entered = Arrays.asList(genes.getText().trim().split("[,;\\s]+"));
                handler.updateCustomPanel(entered);
                // Anything entered but missing from the custom panel after the update counts as
                // left out; the empty entry from an empty box is removed so that it is never
                // reported.
                List<String> dropped = new ArrayList<>(entered);
                dropped.removeAll(customPanel().getGenes());
                dropped.remove("");
                if (!dropped.isEmpty()) {
                    JOptionPane.showMessageDialog(GenePanelsSidePanel.this,
                            "Unknown genes were left out: " + String.join(", ", dropped),
                            "Custom Panel", JOptionPane.WARNING_MESSAGE);
                }
            }
        }

        private GenePanel customPanel() {
            for (GenePanel panel : handler.getPanels()) {
                if (panel.getName().equals(GenePanelDbData.CUSTOM_PANEL())) {
                    return panel;
                }
            }
            throw new IllegalStateException("The review has no custom panel");
        }
    }
}
