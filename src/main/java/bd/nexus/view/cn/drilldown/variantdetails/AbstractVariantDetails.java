/*
 * Holds what a subclass needs to show one event: the call-model row at modelIndex with its
 * EventDetails cast to T, the sample type model, gene and evidence panels, region files, the edit
 * bridge and a KB client. build lays out the subclass's variant section beside a scrolling right
 * column that holds the region section and the gene content. The shared helpers build field grids
 * from the call model and a gene SAP table. They also load matching KB entries on a thread pool
 * and hand them to a table on the JavaFX thread.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.common.util.BdExecutorUtils;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegateAddReference;
import bd.uiutil.fxcomponents.TableViewSkinSizedToRows;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The details of one reviewed event: the variant section (header, basic fields, notes) at the
 * left, the region section and the genes it touches at the right. Subclasses fill the sections
 * for their kind of event.
 */
abstract class AbstractVariantDetails<T extends EventDetails> {

    /**
     * This is the row of the call model; both the event details and every field value shown are
     * read at this index.
     */
    final int modelIndex;
    final T details;
    final CallDataController callDataController;
    final SampleCallModel sampleCallModel;
    final SampleTypeModel sampleTypeModel;
    final GenePhenotypeSignificancePanel genePanel;
    final EvidenceScoreModel evidenceScoreModel;
    final SampleDrillDownViewCreator creator;
    final Window window;
    final RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
    final List<RegionFile> geneTableRegionFiles;
    final List<RegionFile> overlapTableRegionFiles;
    final EdtJfxBridge edtJfxBridge;
    final VariantDetailsEditListener editListener;
    final RemoteKb remoteKb;
    final BasicKbFormDelegator basicKbFormDelegator = new BasicKbFormDelegator();
    final PubMedInfoEditorDelegate pubMedInfoEditorDelegateAddReference;
    /**
     * This constructor leaves basicDetailsPane and notesPane null.
     */
    AbstractBasicDetailsPane<T> basicDetailsPane;
    VariantTabsPane notesPane;

    @SuppressWarnings("unchecked")
    AbstractVariantDetails(int modelIndex, CallDataController callDataController, GenePhenotypeSignificancePanel genePanel,
                           EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window,
                           RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles,
                           List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
        this.modelIndex = modelIndex;
        this.callDataController = callDataController;
        this.sampleCallModel = callDataController.getCallTableModel();
        // The cast is unchecked, so a row whose details are not the subclass's T fails only later,
        // with a ClassCastException where a T is used.
        this.details = (T) sampleCallModel.getEventDetail(modelIndex);
        this.sampleTypeModel = creator.getSampleTypeModel();
        this.genePanel = genePanel;
        this.evidenceScoreModel = evidenceScoreModel;
        this.creator = creator;
        this.window = window;
        this.regionSymbolTracks = regionSymbolTracks;
        this.geneTableRegionFiles = geneTableRegionFiles;
        this.overlapTableRegionFiles = overlapTableRegionFiles;
        this.edtJfxBridge = edtJfxBridge;
        // The same bridge object also serves as the edit listener.
        this.editListener = edtJfxBridge;
        this.remoteKb = remoteKb;
        // References added from the notes are submitted for the creator's sample and sample type
        // model, under the creator's lock and edit privileges.
        this.pubMedInfoEditorDelegateAddReference = new PubMedInfoEditorDelegateAddReference(
                new AddReferenceToSampleSubmitter(creator.getSampleInfo(), sampleTypeModel, creator.getLockEditPrivs()),
                creator.getLockEditPrivs());
    }

    abstract List<ColumnIdentifier> getIncludedBasicFields();

    abstract List<ColumnIdentifier> getIncludedOverlapFields();

    abstract List<GeneColumn> getIncludedGeneFields();

    /**
     * selectedIndex is the notes tab to open, passed through from build.
     */
    abstract VBox getVariantSection(int selectedIndex);

    abstract VBox getRegionSection();

    abstract String[] getGenes();

    abstract Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty);

    /**
     * The width property is the right column's, so the table can bind its width to it.
     */
    abstract TableView<GeneColumn.GeneItem> makeGeneTable(String[] genes, ReadOnlyDoubleProperty widthProperty);

    /** The whole view, built on the JavaFX thread; the notes pane opens at that tab. */
    Node build(int selectedNotesTab) {
        VBox variantSection = getVariantSection(selectedNotesTab);
        VBox right = new VBox(8);
        right.setPadding(new Insets(5));
        right.getChildren().add(getRegionSection());
        // The gene content is given the right column's width property so its tables can follow
        // that width.
        right.getChildren().add(getGeneContent(getGenes(), right.widthProperty()));
        ScrollPane rightScroll = new ScrollPane(right);
        rightScroll.setFitToWidth(true);
        // Both sides always grow. With the preferred widths of zero set below, the HBox splits the
        // width between them regardless of their content.
        HBox.setHgrow(variantSection, Priority.ALWAYS);
        HBox.setHgrow(rightScroll, Priority.ALWAYS);
        variantSection.prefWidthProperty().set(0);
        rightScroll.prefWidthProperty().set(0);
        HBox root = new HBox(10, variantSection, rightScroll);
        root.getStyleClass().add("variant-details");
        return root;
    }

    HBox initializeVariantHeader() {
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(3, 5, 3, 5));
        Label location = new Label(getHeaderLocation());
        location.setStyle("-fx-font-weight: bold;");
        header.getChildren().add(location);
        return header;
    }

    /**
     * The default header is the event region in cytoband form; subclasses may override it.
     */
    String getHeaderLocation() {
        return SampleCallModel.formatAsCytoband(details.getRegion());
    }

    /** The fields as label and value rows; the values are read from the events table. */
    Node makeOverlapDetails(List<ColumnIdentifier> fields) {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(3);
        int row = 0;
        for (ColumnIdentifier field : fields) {
            Label name = new Label(field.getName() + ":");
            name.setStyle("-fx-font-weight: bold;");
            // Values come from the row at modelIndex and the column at the field's ordinal; an
            // empty field list gives an empty grid.
            grid.addRow(row++, name, new Label(displayValue(sampleCallModel.getValueAt(modelIndex, field.ordinal()))));
        }
        return grid;
    }

    static String displayValue(Object value) {
        // A DataValue is unwrapped to its inner value first, so a DataValue holding null shows as
        // empty text, just like null itself.
        if (value instanceof SampleCallModel.DataValue) {
            value = ((SampleCallModel.DataValue<?>) value).getValue();
        }
        return value == null ? "" : value.toString();
    }

    Pane wrapNotesPane(VariantTabsPane notesPane) {
        VBox wrapper = new VBox(notesPane);
        // This lets the notes pane take all of the wrapper's spare height.
        VBox.setVgrow(notesPane, Priority.ALWAYS);
        return wrapper;
    }

    /**
     * Stacks the gene table above the SAP table for the same genes.
     */
    Node getGeneAndSapTablesContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        return new VBox(makeGeneTable(genes, widthProperty), makeSapTable(genes, widthProperty));
    }

    /** Each gene with its SAP score and the sample phenotypes it relates to, by level. */
    Node makeSapTable(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        TableView<String> table = new TableView<>();
        table.setSkin(new TableViewSkinSizedToRows<>(table));
        // Binding the width makes the table follow the column it sits in.
        table.prefWidthProperty().bind(widthProperty);
        table.setPlaceholder(new Label("No genes"));
        TableColumn<String, String> geneCol = new TableColumn<>("Gene");
        geneCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue()));
        TableColumn<String, LowProbFormatVal> sapCol = new TableColumn<>("SAP Score");
        sapCol.setCellValueFactory(c -> {
            // A gene without a SAP score gets a null cell value, which shows as an empty cell.
            Double sap = genePanel.getSapProvider().getGeneSap(c.getValue());
            return new ReadOnlyObjectWrapper<>(sap == null ? null : new LowProbFormatVal(sap));
        });
        TableColumn<String, String> phenotypesCol = new TableColumn<>("Related Phenotypes");
        // Levels are shown one-based: a level whose first is 0 and whose genes are A and B reads
        // as Level 1: A, B. Levels are joined with semicolons.
        phenotypesCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(genePanel.getGeneRelationshipInfo(c.getValue())
                .buildTooltips("; ", level -> "Level " + (level.first + 1) + ": " + String.join(", ", level.second))));
        table.getColumns().add(geneCol);
        table.getColumns().add(sapCol);
        table.getColumns().add(phenotypesCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Genes keep their given order, and an empty array leaves the No genes placeholder
        // showing.
        table.getItems().addAll(Arrays.asList(genes));
        return table;
    }

    /** Looks up the approved KB entries overlapping the event off the JavaFX thread, then fills the table. */
    void loadConstitutionalKbTable(AbstractKBTable<ConstitutionalDto> table) {
        ChromosomeRegion region = details.getRegion();
        // The region and build are read on the calling thread, so the background task only runs
        // the KB search.
        String build = creator.getOrganism().build();
        BdExecutorUtils.threadPool.execute(() -> {
            List<ConstitutionalDto> entries = remoteKb.searchOverlappingConstitutionalEvents(build, table.getEventKind(),
                    region.chromName(), (int) region.start(), (int) region.end());
            // setEntries changes JavaFX nodes, so it is queued onto the JavaFX thread. If the
            // search throws, this line is never reached and the table keeps its searching
            // placeholder.
            Platform.runLater(() -> table.setEntries(entries));
        });
    }
}
