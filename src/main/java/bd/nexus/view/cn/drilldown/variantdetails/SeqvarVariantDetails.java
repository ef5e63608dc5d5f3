/*
 * Builds the drill-down detail view for one sequence-variant call by filling in the hooks of
 * AbstractVariantDetails. getVariantSection stacks these parts from top to bottom: a header with
 * the transcript's HGVS c. and p. values, the basic details pane with a Mastermind button added to
 * its event-type row, the allele and overlap graphics, the region fields, and the notes tabs.
 * getRegionSection stacks the knowledge-base table, an optional population-frequency block and the
 * in-silico predictions. The gene side is keyed on the primary transcript's HGNC symbol. Every
 * lookup reads the inherited details and sampleCallModel for the current call.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventSectionBuilder;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.uiutil.fxcomponents.TableViewSkinSizedToRows;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

import legacy.bd.ui.BrowserControl;

class SeqvarVariantDetails extends AbstractVariantDetails<CallDetails> {
	SeqvarVariantDetails(int modelIndex, CallDataController callDataController, GenePhenotypeSignificancePanel genePanel,
			EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window,
			RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles,
			List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
		super(modelIndex, callDataController, genePanel, evidenceScoreModel,
				creator, window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
	}
	
	/**
	 * These fields go to SeqVarBasicDetailsPane in getVariantSection.
	 */
	@Override
	List<ColumnIdentifier> getIncludedBasicFields() {
		return Arrays.asList(
				ColumnIdentifier.CLASSIFICATION,
				ColumnIdentifier.SV_TRANSCRIPTS_ID,
				ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE,
				ColumnIdentifier.SV_GENOTYPE,
				ColumnIdentifier.PARENT_OF_ORIGIN,
				ColumnIdentifier.INHERITANCE_COMMENTS);
	}

	/**
	 * These fields go to RegionDetailsPane, which sits below the allele and overlap graphics.
	 */
	private List<ColumnIdentifier> getIncludedRegionFields() {
		return Arrays.asList(
				ColumnIdentifier.CALL_REG,
				ColumnIdentifier.SV_TRANSCRIPTS_CDNA_POSITION,
				ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_POSITION,
				ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID,
				ColumnIdentifier.CYTO,
				ColumnIdentifier.SV_TRANSCRIPTS_CDS_POSITION,
				ColumnIdentifier.SV_TRANSCRIPTS_EXONS,
				ColumnIdentifier.SV_TRANSCRIPTS_CODONS);
	}

	/**
	 * The overlap pane next to the allele graphic shows only the similar-cases column.
	 */
	@Override
	List<ColumnIdentifier> getIncludedOverlapFields() {
		return Collections.singletonList(ColumnIdentifier.SIMILAR_CASES);
	}

	/**
	 * makeGeneTable passes these columns to GeneTableManager.
	 */
	@Override
	List<GeneColumn> getIncludedGeneFields() {
		return GeneTableManager.CONSTITUTIONAL_GENE_COLUMNS;
	}

	/**
	 * The order of the add calls sets the vertical order, not the order of construction: notesPane
	 * is built before regionPane but added after it. basicDetailsPane must exist before its
	 * event-type row is fetched. selectedIndex picks which notes tab is shown first.
	 */
	@Override
	VBox getVariantSection(int selectedIndex) {
		VBox pane = new VBox();
		pane.getStyleClass().add("variant-details-pane");
		pane.setSpacing(5);
		HBox variantHeader = getVariantHeader();
		variantHeader.getStyleClass().addAll("variant-details-header", "variant-section-constrained-width");
		pane.getChildren().add(variantHeader);
		basicDetailsPane = new SeqVarBasicDetailsPane(getIncludedBasicFields(), modelIndex, details, callDataController,
				sampleCallModel, sampleTypeModel, window, editListener, edtJfxBridge, creator.getParentOfOriginCalculation());
		HBox eventTypePane = basicDetailsPane.getEventTypePane();
		MastermindLinker mastermindLinker = new MastermindLinker(
				getHgvspVal(), getHgvscVal(), getHgncVal());
		// The growing filler pushes the Mastermind button to the right end of the event-type row.
		Region filler = new Region();
		HBox.setHgrow(filler, Priority.ALWAYS);
		eventTypePane.getChildren().add(filler);
		eventTypePane.getChildren().add(mastermindLinker.getButton());
		pane.getChildren().add(eventTypePane);
		pane.getChildren().add(basicDetailsPane);
		HBox graphicsPane = new HBox(25, new AlleleDetailsPane(details.sequenceVariant), 
				makeOverlapDetails(getIncludedOverlapFields()));
		graphicsPane.setPadding(new Insets(0, 15, 0, 2));
		pane.getChildren().add(graphicsPane);
		notesPane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator);
		notesPane.getSelectionModel().select(selectedIndex);
		notesPane.getStyleClass().addAll("variant-section-constrained-width", "variant-notes-pane");
		// Hands the new tab pane to the bridge, so it refers to the pane of the most recently
		// built section.
		edtJfxBridge.setNotesPane(notesPane);
		RegionDetailsPane regionPane = new RegionDetailsPane(getIncludedRegionFields(), details, sampleCallModel);
		// The region pane follows the section's width instead of its own preferred width.
		regionPane.prefWidthProperty().bind(pane.widthProperty());
		pane.getChildren().add(regionPane);
		Pane notesWrapper = wrapNotesPane(notesPane);
		// The minimum height keeps the interpretation editor fully visible, and the vertical grow
		// gives the notes any leftover height.
		notesWrapper.setMinHeight(VariantInterpretationEditCell.EDITOR_HEIGHT);
		pane.getChildren().add(notesWrapper);
		VBox.setVgrow(notesWrapper, Priority.ALWAYS);
		return pane;
	}

	/**
	 * The first label reads "transcript: hgvsc", for example "NM_1: c.5A>G". It is a hyperlink
	 * when the renderer supplies a URL and a plain label otherwise. A second label holds the HGVS
	 * p. value. Each label is added only when its value is non-null and non-empty, so the header
	 * can end up holding nothing but what initializeVariantHeader created.
	 */
	private HBox getVariantHeader() {
		HBox headerPane = initializeVariantHeader();
		Object transcript = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_ID,
				details, sampleCallModel.organism);
		// A missing transcript id drops the prefix and leaves just the HGVS c. text.
		String prefix = transcript == null ? "" : transcript.toString() + ": ";
		Object hgvscVal = getHgvscVal();
		if (hgvscVal != null && !hgvscVal.toString().isEmpty()) {
			String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(details);
			String hgvscString = hgvscVal.toString();
			Labeled label;
			if (url != null) {
				label = makeHeaderHyperlink(prefix + hgvscString, url);
			} else {
				label = makeHeaderLabel(prefix + hgvscString);
			}
			// Capping the first label at 65% of the header width leaves room for the protein label
			// beside it.
			label.maxWidthProperty().bind(headerPane.widthProperty().multiply(0.65));
			addHeaderLabel(headerPane, label);
		}
		Object hgvspVal = getHgvspVal();
		if (hgvspVal != null && !hgvspVal.toString().isEmpty()) {
			Labeled label = makeHeaderLabel(hgvspVal.toString());
			addHeaderLabel(headerPane, label);
		}
		return headerPane;
	}
	
	/**
	 * These three lookups feed both the header and the MastermindLinker, and each may return null.
	 */
	private Object getHgvscVal() {
		return SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSC,
				details, sampleCallModel.organism);
	}
	
	private Object getHgvspVal() {
		return SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSP,
				details, sampleCallModel.organism);
	}
	
	private Object getHgncVal() {
		return SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGNC,
				details, sampleCallModel.organism);
	}

	private Labeled makeHeaderLabel(String val) {
		Label label = new Label(val);
		HBox.setMargin(label, new Insets(0,0,0,8));
		return label;
	}

	/**
	 * Clicking the link opens the URL in the system browser through BrowserControl.
	 */
	private Labeled makeHeaderHyperlink(String val, String url) {
		Hyperlink label = new Hyperlink(val);
		HBox.setMargin(label, new Insets(-1, 0, 2, 8));
		label.setOnMouseClicked(event -> BrowserControl.displayURL(url));
		return label;
	}

	/**
	 * The tooltip repeats the full text, which is still readable when the label is clipped by its
	 * max width.
	 */
	private void addHeaderLabel(HBox headerPane, Labeled label) {
		label.setTooltip(new Tooltip(label.getText()));
		HBox.setHgrow(label, Priority.ALWAYS);
		label.setFont(new Font(12));
		headerPane.getChildren().add(label);
	}

	@Override
	VBox getRegionSection() {
		VBox vBox = new VBox();
		vBox.setSpacing(5);
		vBox.getChildren().addAll(makeKbTables());
		// The population-frequency block is added only when optionalPopFreqTable returns a value.
		optionalPopFreqTable().ifPresent(popFreqTable -> {
			vBox.getChildren().add(popFreqTable);
			VBox.setVgrow(popFreqTable, Priority.SOMETIMES);
		});
		InSilicoTable inSilico = new InSilicoTable(details, sampleCallModel.organism);
		// The in-silico table is added only if it built any children, so an empty table takes no
		// space.
		if (!inSilico.getChildren().isEmpty()) {
			vBox.getChildren().add(inSilico);
			VBox.setVgrow(inSilico, Priority.SOMETIMES);
		}
		return vBox;
	}

	/**
	 * Returns an array with zero entries or one, depending on whether the primary transcript has
	 * an HGNC symbol.
	 */
	@Override
	String[] getGenes() {
		IAETranscript transcript = details.primaryTranscript;
		return transcript.hasHgnc() ? new String[] {transcript.getHgnc()} : new String[] {};
	}

	@Override
	Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		// The ClinVar table sits between the gene table and the table from makeSapTable.
		ClinvarTable clinvarTable = new ClinvarTable(details);
		return new VBox(makeGeneTable(genes, widthProperty), clinvarTable, makeSapTable(genes, widthProperty));
	}

	@Override
	TableView<GeneColumn.GeneItem> makeGeneTable(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		TableView<GeneColumn.GeneItem> table = new TableView<>();
		// The row-sized skin makes the table's height fit its rows rather than a fixed viewport.
		table.setSkin(new TableViewSkinSizedToRows<>(table));
		table.prefWidthProperty().bind(widthProperty);
		new GeneTableManager(table, getIncludedGeneFields(), geneTableRegionFiles,
				genes, Collections.singletonList(details.getRegion()), sampleCallModel.organism, regionSymbolTracks,
				creator.getGeneBaseInfo()).create();
		// Sorting is turned off only after create(), because the columns exist only once the
		// manager has added them.
		for(TableColumn<GeneColumn.GeneItem, ?> col : table.getColumns()) {
			col.setSortable(false);
		}
		return table;
	}

	/**
	 * Returns empty when the variant has no maximum allele frequency. Otherwise it returns a
	 * header above a PopFreqTable, which is told whether the region lies in the non-PAR part of
	 * chromosome X or Y.
	 */
	private Optional<VBox> optionalPopFreqTable() {
		SeqVarPopupCellRenderer.AlleleFrequenciesCellValue val = new SeqVarPopupCellRenderer.AlleleFrequenciesCellValue(details.sequenceVariant);
		Optional<VBox> optionalPopFreqTable;
		if(val.getMaxFrequency() == null) {
			optionalPopFreqTable = Optional.empty();
		} else {
			VBox freqPane = new VBox();
			boolean isWithinNonParChrXY = details.region.isWithinNonParChrXY();
			PopFreqTable popFreqTable = new PopFreqTable(details.sequenceVariant, isWithinNonParChrXY);
			VBox.setVgrow(popFreqTable, Priority.ALWAYS);
			freqPane.getChildren().add(makePopFreqHeader());
			freqPane.getChildren().add(popFreqTable);
			optionalPopFreqTable = Optional.of(freqPane);
		}
		return optionalPopFreqTable;
	}

	/**
	 * Produces "Population Frequencies" followed, when dbSNP ids exist, by the ids in parentheses.
	 * Two ids give "Population Frequencies (rs1, rs2)", and each id is a link to its dbSNP page.
	 * With no ids, only the title appears.
	 */
	private HBox makePopFreqHeader() {
		HBox header = new HBox();
		header.setBackground(new Background(new BackgroundFill(Paint.valueOf("lightgray"), CornerRadii.EMPTY, Insets.EMPTY)));
		header.setMaxWidth(Double.MAX_VALUE);
		header.setAlignment(Pos.CENTER);
		header.getChildren().add(makeBoldLabel("Population Frequencies"));
		List<String> rsids = details.sequenceVariant.getDbsnp();
		if(rsids.size() != 0) {
			header.getChildren().add(makeBoldLabel(" ("));
		}
		boolean onFirst = true;
		// The onFirst flag puts a comma separator between ids but never before the first one.
		for(String rsid : rsids) {
			if(!onFirst) {
				header.getChildren().add(new Label(", "));
			}
			Hyperlink dbSnpLink = new Hyperlink();
			dbSnpLink.setStyle("-fx-font-weight: bold;");
			dbSnpLink.setText(rsid);
			dbSnpLink.setOnAction(event -> BrowserControl.displayURL(EventSectionBuilder.makeDbSnpUrl(rsid)));
			header.getChildren().add(dbSnpLink);
			onFirst = false;
		}
		if(rsids.size() != 0) {
			header.getChildren().add(makeBoldLabel(")"));
		}
		return header;
	}

	private Label makeBoldLabel(String text) {
		Label label = new Label(text);
		label.setStyle("-fx-font-weight: bold;");
		return label;
	}

	/**
	 * Builds the single constitutional knowledge-base table for this variant and loads it before
	 * returning it.
	 */
	List<AbstractKBTable<?>> makeKbTables() {
		SeqVarConstitutionalKbTable table = new SeqVarConstitutionalKbTable(sampleTypeModel, creator.getOrganism(),
				creator.getSampleLinkHandler(), creator.getSampleReviewController(),
				creator.getHpoAccessor(), details.sequenceVariant, basicKbFormDelegator, pubMedInfoEditorDelegateAddReference);
		loadConstitutionalKbTable(table);
		return Collections.singletonList(table);
	}
}
