/*
 * Hosts the variant details in a JFXPanel. A details object is made from the events-table model
 * row on the calling thread, and its nodes are built and swapped into the root StackPane on the
 * JavaFX thread through Platform.runLater. shownIndex remembers the row, so refresh, called by
 * EdtJfxBridge and finishProbes, can rebuild it and reopen the notes tab that was open. The region
 * files chosen for the sample's test type are split once, in the constructor, into gene-table and
 * overlap-table lists. Every details object made later shares these lists.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.SampleTestType;
import bd.dbentities.core.DataStore;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

/**
 * The Variant Details tab: the details of the event selected in the events table, as a JavaFX
 * view inside Swing. Sequence and structural variants have details; other events show a note.
 */
public class VariantDetailsPanel extends JFXPanel {

    private final CallDataController callDataController;
    private final GenePhenotypeSignificancePanel genePanel;
    private final EvidenceScoreModel evidenceScoreModel;
    private final SampleDrillDownViewCreator creator;
    private final Window window;
    private final RemoteKb remoteKb;
    private final RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
    /**
     * Filled once by sortSelectedRegionFiles and passed by reference to every details object.
     */
    private final List<RegionFile> geneTableRegionFiles = new ArrayList<>();
    private final List<RegionFile> overlapTableRegionFiles = new ArrayList<>();
    private final EdtJfxBridge edtJfxBridge;
    private final StackPane root = new StackPane();
    /**
     * Model row of the shown event. -1 means nothing is shown, which refresh treats as nothing to
     * rebuild.
     */
    private int shownIndex = -1;

    public VariantDetailsPanel(CallDataController callDataController, GenePhenotypeSignificancePanel genePanel,
                               EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window,
                               RemoteKb remoteKb, DataStore systemDataStore,
                               RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
                               List<RegionFile> regionFiles, StageSemaphore inMemoryLock) {
        this.callDataController = callDataController;
        this.genePanel = genePanel;
        this.evidenceScoreModel = evidenceScoreModel;
        this.creator = creator;
        this.window = window;
        this.remoteKb = remoteKb;
        this.regionSymbolTracks = regionSymbolTracks;
        // The bridge gets refresh as its callback, so edits can rebuild the view, and asks creator
        // whether events may be edited.
        this.edtJfxBridge = new EdtJfxBridge(this::refresh, inMemoryLock, creator::areEventsEditable);
        // Must run after regionSymbolTracks is set, because it reads that field to tell
        // gene-symbol lists from the others.
        sortSelectedRegionFiles(regionFiles);
        // Scene setup is deferred to the JavaFX thread. The ScrollPane fits the root to its
        // viewport in both directions, so the content fills it.
        Platform.runLater(() -> {
            root.getChildren().setAll(placeholder());
            ScrollPane scroll = new ScrollPane(root);
            scroll.setFitToWidth(true);
            scroll.setFitToHeight(true);
            setScene(new Scene(scroll));
        });
    }

    /**
     * The region lists the administrator chose for the sample's test type; lists named by gene
     * symbol go to the gene table, the others to the overlap table.
     */
    private void sortSelectedRegionFiles(List<RegionFile> regionFiles) {
        VariantDetailsRegionSelectionData selection = creator.variantDetailsRegionSelection();
        SampleTestType testType = creator.getSampleTypeModel().getTestType();
        List<String> selected = new ArrayList<>();
        // Selections of every region type belonging to the test type are pooled into one list of
        // paths.
        for (String type : VariantDetailsRegionSelectionData.getRegionTypes(testType)) {
            selected.addAll(selection.getSelection(type));
        }
        // Without symbol tracks, every selected file goes to the overlap table.
        List<RegionFile> symbolFiles = regionSymbolTracks == null ? List.of() : regionSymbolTracks.getRegionFiles();
        for (RegionFile file : regionFiles) {
            // A file counts as selected when a selected path equals its name or ends with '/' plus
            // its name. For example, 'lists/genes.bed' selects a file named 'genes.bed', but
            // 'lists/mygenes.bed' does not.
            if (selected.stream().noneMatch(path -> path.equals(file.name()) || path.endsWith("/" + file.name()))) {
                continue;
            }
            // Membership is decided by List.contains, so by the RegionFile's equals.
            if (symbolFiles.contains(file)) {
                geneTableRegionFiles.add(file);
            } else {
                overlapTableRegionFiles.add(file);
            }
        }
    }

    public EdtJfxBridge getEdtJfxBridge() {
        return edtJfxBridge;
    }

    /** Shows the event of that events-table model row. Call on the Swing thread. */
    public void updateView(int modelIndex) {
        // The row is recorded first, so any later refresh rebuilds this event.
        shownIndex = modelIndex;
        // The details object is made on the Swing thread; only the node build runs on the JavaFX
        // thread. A null result, for an event that is neither a structural nor a sequence variant,
        // shows the placeholder.
        AbstractVariantDetails<?> variantDetails = createDetails(modelIndex);
        Platform.runLater(() -> {
            Node content = variantDetails == null ? placeholder() : variantDetails.build(0);
            root.getChildren().setAll(content);
        });
    }

    public void clear() {
        shownIndex = -1;
        // Dropping the notes pane from the bridge leaves it with no pane while the placeholder is
        // shown.
        edtJfxBridge.setNotesPane(null);
        Platform.runLater(() -> root.getChildren().setAll(placeholder()));
    }

    /** The probe-based values (parent of origin, copy number) are known once the probes are in. */
    public void finishProbes() {
        refresh();
    }

    /** Rebuilds the shown event's details, keeping the notes tab that was open. */
    private void refresh() {
        // Also guards against a row past the end. For example, shownIndex 5 with getCount() 5
        // returns without rebuilding.
        if (shownIndex < 0 || shownIndex >= callDataController.getCount()) {
            return;
        }
        AbstractVariantDetails<?> variantDetails = createDetails(shownIndex);
        // Unlike updateView, a null result leaves the current content in place.
        if (variantDetails != null) {
            // The open notes tab is read from the bridge when the runnable runs on the JavaFX
            // thread, not when refresh is called.
            Platform.runLater(() -> root.getChildren().setAll(variantDetails.build(edtJfxBridge.getSelectedNotesTab())));
        }
    }

    private AbstractVariantDetails<?> createDetails(int modelIndex) {
        // Structural variant rows are checked first and split by test type: oncology samples get
        // the oncology details, and every other test type gets the constitutional ones.
        if (callDataController.isSvEvent(modelIndex)) {
            if (creator.getSampleTypeModel().getTestType() == SampleTestType.ONCOLOGY) {
                return new SvOncologyVariantDetails(modelIndex, callDataController, genePanel, evidenceScoreModel, creator,
                        window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
            }
            return new SvConstitutionalVariantDetails(modelIndex, callDataController, genePanel, evidenceScoreModel, creator,
                    window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
        }
        // Among the remaining rows only sequence variants have details; everything else yields
        // null.
        if (callDataController.getDetail(modelIndex).callType == CallDetails.CallType.SEQVAR) {
            return new SeqvarVariantDetails(modelIndex, callDataController, genePanel, evidenceScoreModel, creator,
                    window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
        }
        return null;
    }

    /**
     * A new label is made on each call, since a JavaFX node can have only one parent.
     */
    private static Node placeholder() {
        return new Label("Select a sequence or structural variant in the events table to see its details.");
    }
}
