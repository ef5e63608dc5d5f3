/*
 * Lists constitutional KB entries for this sequence variant in columns for classification, HGVSc,
 * HGVSp and interpretation. This table's own filter keeps entries whose seqvar data has the same
 * reference and alternate allele as the variant. Opening an entry shows it in a view-only dialog.
 * It also registers a view-progress key with the review controller for as long as the dialog is
 * visible.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.kb.domain.EventKind;
import bd.kb.domain.SeqVarData;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalSeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The approved constitutional KB entries for the same sequence variant (same position, reference
 * and alternate allele). An entry opens read-only; the review knows about the open window.
 */
class SeqVarConstitutionalKbTable extends AbstractKBTable<ConstitutionalDto> {

    /**
     * Kept only to build the entry pane when an entry is opened.
     */
    private final SampleTypeModel sampleTypeModel;
    private final OrganismInfo organism;
    private final SampleEventLink.Handler sampleLinkHandler;
    private final SampleReviewController sampleReviewController;
    private final HPOAccessor hpoAccessor;
    private final IAEVariant variant;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

    SeqVarConstitutionalKbTable(SampleTypeModel sampleTypeModel, OrganismInfo organism, SampleEventLink.Handler sampleLinkHandler,
                                SampleReviewController sampleReviewController, HPOAccessor hpoAccessor, IAEVariant variant,
                                BasicKbFormDelegator basicKbFormDelegator, PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        super("Constitutional Knowledge Base");
        this.sampleTypeModel = sampleTypeModel;
        this.organism = organism;
        this.sampleLinkHandler = sampleLinkHandler;
        this.sampleReviewController = sampleReviewController;
        this.hpoAccessor = hpoAccessor;
        this.variant = variant;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        // Columns appear in this order. Each value is read from the entry when its cell is shown.
        addColumn("Classification", dto -> dto.getData().getClassification());
        addColumn("HGVSc", dto -> dto.getData().getSeqVarData().getHgvsc());
        addColumn("HGVSp", dto -> dto.getData().getSeqVarData().getHgvsp());
        addColumn("Interpretation", dto -> dto.getData().getInterpretation());
    }

    /**
     * The column is added to the table owned by the shared KB table.
     */
    private void addColumn(String title, java.util.function.Function<ConstitutionalDto, String> value) {
        TableColumn<ConstitutionalDto, String> column = new TableColumn<>(title);
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        table.getColumns().add(column);
    }

    @Override
    EventKind getEventKind() {
        return EventKind.SEQVAR;
    }

    @Override
    boolean matches(ConstitutionalDto entry) {
        SeqVarData seqVarData = entry.getData().getSeqVarData();
        // Entries with no seqvar data never match. Objects.equals treats two null alleles as
        // equal. Position is not compared in this check.
        return seqVarData != null
                && Objects.equals(seqVarData.getRefAllele(), variant.getRefAllele())
                && Objects.equals(seqVarData.getAltAllele(), variant.getAltAllele());
    }

    @Override
    void openEntry(ConstitutionalDto entry) {
        ConstitutionalSeqVarKbEventPane pane = new ConstitutionalSeqVarKbEventPane(entry, sampleTypeModel, organism,
                sampleLinkHandler, false, hpoAccessor, basicKbFormDelegator, pubMedInfoEditorDelegate);
        // The dialog is built from the pane's title, content and audit form.
        JFXViewOnlyDialog<ButtonType> dialog = new JFXViewOnlyDialog<>(pane.getWindowTitle(), pane.build(), pane.getAuditForm());
        // Keyed by view type and the entry's region id, so the same entry opened twice uses the
        // same key.
        KbProgressObserverKey key = new KbProgressObserverKey(KbDialogType.VIEW, entry.getRegionId().toIdString());
        // The dialog is handed over through a supplier when progress starts for this key.
        sampleReviewController.kbProgressStart(key, () -> dialog);
        // The handler is set before show, so hiding the dialog in any way always finishes the same
        // key that was started.
        dialog.setOnHidden(event -> sampleReviewController.kbProgressFinish(key));
        dialog.show();
    }
}
