/*
 * Builds the JavaFX sections of a structural variant's details from the SvEventDetails held by
 * AbstractVariantDetails. The variant section stacks a header with the ISCN, the event type pane,
 * the basic fields, the overlap fields and the notes tabs. The region section lists each region
 * with its type label above. The gene table covers every gene any region overlaps, using the
 * columns from getIncludedGeneFields. Fields such as details, window, creator and edtJfxBridge are
 * shared with the superclass, which decides when these builders run.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

import bd.uiutil.fxcomponents.TableViewSkinSizedToRows;

/**
 * Details of a structural variant: its type, fields and notes, its regions, and the genes its
 * regions overlap.
 */
abstract class SvVariantDetails extends AbstractVariantDetails<SvEventDetails> {

    SvVariantDetails(int modelIndex, CallDataController callDataController, GenePhenotypeSignificancePanel genePanel,
                     EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window,
                     RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles,
                     List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
        super(modelIndex, callDataController, genePanel, evidenceScoreModel,
                creator, window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
    }

    @Override
    List<ColumnIdentifier> getIncludedBasicFields() {
        // The ColumnIdentifier values handed to SvBasicDetailsPane in getVariantSection, which
        // picks the fields it shows from them.
        return Arrays.asList(
                ColumnIdentifier.CLASSIFICATION,
                ColumnIdentifier.SV_EVENT_ID,
                ColumnIdentifier.SV_QUALITY,
                ColumnIdentifier.SV_MOLECULE_COUNT,
                ColumnIdentifier.SV_VAF,
                ColumnIdentifier.SV_ZYGOSITY,
                ColumnIdentifier.LEN,
                ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE);
    }

    @Override
    List<ColumnIdentifier> getIncludedOverlapFields() {
        // Structural variants feed only the similar-cases field to makeOverlapDetails.
        return Collections.singletonList(ColumnIdentifier.SIMILAR_CASES);
    }

    /** The cytobands of each of the event's regions, as the events table shows them. */
    @Override
    String getHeaderLocation() {
        // Joined with ';', so two regions give 'cytobandA;cytobandB'. An event with no regions
        // gives an empty string.
        return details.getRegions().stream().map(SampleCallModel::formatAsCytoband).collect(Collectors.joining(";"));
    }

    @Override
    VBox getVariantSection(int selectedIndex) {
        VBox pane = new VBox();
        pane.getStyleClass().add("variant-details-pane");
        pane.setSpacing(5);
        // The shared header is extended with the event's ISCN text, set off by an 8-pixel left
        // margin.
        HBox header = initializeVariantHeader();
        Label iscn = new Label(details.getIscn());
        HBox.setMargin(iscn, new Insets(0, 0, 0, 8));
        header.getChildren().add(iscn);
        header.getStyleClass().addAll("variant-details-header", "variant-section-constrained-width");
        pane.getChildren().add(header);
        // basicDetailsPane and notesPane are stored in inherited fields rather than locals, so
        // they stay reachable after this method returns.
        basicDetailsPane = new SvBasicDetailsPane(getIncludedBasicFields(), modelIndex, details, callDataController,
                sampleCallModel, sampleTypeModel, window, editListener, edtJfxBridge, creator.getParentOfOriginCalculation());
        // The event type pane is taken from the basic details pane and placed above it.
        pane.getChildren().add(basicDetailsPane.getEventTypePane());
        pane.getChildren().add(basicDetailsPane);
        pane.getChildren().add(makeOverlapDetails(getIncludedOverlapFields()));
        notesPane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator);
        // The tab index comes from the caller. VariantDetailsPanel passes 0 for a newly selected
        // event and the previously open tab when it refreshes.
        notesPane.getSelectionModel().select(selectedIndex);
        notesPane.getStyleClass().addAll("variant-section-constrained-width", "variant-notes-pane");
        // Each build hands its new notes pane to the bridge. VariantDetailsPanel.clear sets it
        // back to null.
        edtJfxBridge.setNotesPane(notesPane);
        Pane notesWrapper = wrapNotesPane(notesPane);
        // The minimum height keeps the notes area at least as tall as the interpretation editor.
        // Vgrow ALWAYS gives it all the spare height of the section.
        notesWrapper.setMinHeight(VariantInterpretationEditCell.EDITOR_HEIGHT);
        pane.getChildren().add(notesWrapper);
        VBox.setVgrow(notesWrapper, Priority.ALWAYS);
        return pane;
    }

    @Override
    VBox getRegionSection() {
        // Each region becomes one grid row: a bold 'Region n:' label counted from 1, the unmasked
        // display string, and the cytoband. Two regions give rows 0 and 1, labelled 'Region 1:'
        // and 'Region 2:'.
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(3);
        int row = 0;
        for (ChromosomeRegion region : details.getRegions()) {
            Label name = new Label("Region " + (row + 1) + ":");
            name.setStyle("-fx-font-weight: bold;");
            grid.addRow(row++, name, new Label(region.getUnMaskedDisplayString()),
                    new Label(SampleCallModel.formatAsCytoband(region)));
        }
        // The bold type label sits above the grid. Its text comes from the event's vendor info
        // through TYPE_LABEL_VISITOR.
        Label type = new Label(details.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR));
        type.setStyle("-fx-font-weight: bold;");
        return new VBox(5, type, grid);
    }

    /** The genes overlapping any region of the event, in genome order. */
    @Override
    String[] getGenes() {
        // The LinkedHashSet drops a gene that several regions overlap and keeps first-seen order.
        // Regions are walked in their listed order, and genes within a region in the order
        // getOverlapping returns them.
        Set<String> genes = new LinkedHashSet<>();
        for (ChromosomeRegion region : details.getRegions()) {
            // Genes are looked up in the organism's gene map by the region's chromosome, then
            // queried by the region's start and end.
            for (ValuedRegion<String> gene : details.getOrganism().genes().get(region.chromosome())
                    .getOverlapping(region.start(), region.end())) {
                genes.add(gene.getValue());
            }
        }
        // With no overlapping genes the result is an empty array, not null.
        return genes.toArray(new String[0]);
    }

    @Override
    TableView<GeneColumn.GeneItem> makeGeneTable(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        TableView<GeneColumn.GeneItem> table = new TableView<>();
        // The custom skin sizes the table by its rows, and the preferred width follows the width
        // property passed in.
        table.setSkin(new TableViewSkinSizedToRows<>(table));
        table.prefWidthProperty().bind(widthProperty);
        // The manager fills the table's columns and rows in create(); the manager object itself is
        // not kept.
        new SvGeneTableManager(table, getIncludedGeneFields(), geneTableRegionFiles, genes, details.getRegions(),
                details.getOrganism(), regionSymbolTracks, creator.getGeneBaseInfo()).create();
        // Sorting is turned off on every column after create(), so the rows keep the order the
        // manager gave them.
        for (TableColumn<GeneColumn.GeneItem, ?> col : table.getColumns()) {
            col.setSortable(false);
        }
        return table;
    }
}
