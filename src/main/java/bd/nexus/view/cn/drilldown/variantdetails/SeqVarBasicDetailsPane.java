/*
 * Supplies the basic-details elements that differ for sequence variants, and leaves all other
 * fields to the shared pane. The transcript id becomes a chooser only when events are editable and
 * the variant has at least two transcripts. Choosing another transcript sends a modifyTranscript
 * call through the bridge, so it runs on the Swing thread under the stage permit and is followed
 * by a refresh. The event type name, subtype label and color come from the call details and the
 * seqvar event list.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.uiutil.AsyncCalculation;

import java.awt.Color;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import scala.collection.JavaConversions;

/**
 * Basic details of a sequence variant. The transcript shown in the transcript columns can be
 * chosen here while the events are editable; the other seqvar fields come from the variant.
 */
class SeqVarBasicDetailsPane extends AbstractBasicDetailsPane<CallDetails> {

    SeqVarBasicDetailsPane(List<ColumnIdentifier> includedFields, int rowIndex, CallDetails details,
                           CallDataController callDataController, SampleCallModel sampleCallModel, SampleTypeModel sampleTypeModel,
                           Window window, VariantDetailsEditListener editListener, EdtJfxBridge edtJfxBridge,
                           AsyncCalculation parentOfOriginCalculation) {
        super(includedFields, rowIndex, details, callDataController, sampleCallModel, sampleTypeModel, window, editListener,
                edtJfxBridge, parentOfOriginCalculation);
    }

    @Override
    Node getElementFor(ColumnIdentifier colId) {
        // Only these three column ids get seqvar-specific elements; all others are built by the
        // shared pane.
        switch (colId) {
            case SV_TRANSCRIPTS_ID:
                return makeTranscriptChooser();
            case SV_TRANSCRIPTS_CONSEQUENCE:
            case SV_GENOTYPE:
                return new Label(AbstractVariantDetails.displayValue(
                        SampleCallModel.getSeqVarColumnValue(colId, details, sampleCallModel.organism)));
            default:
                return super.getElementFor(colId);
        }
    }

    private Node makeTranscriptChooser() {
        // The shown transcript is read through the same column lookup as the other fields, so the
        // chooser starts on what the table shows.
        Object shown = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_ID, details, sampleCallModel.organism);
        String current = shown == null ? "" : shown.toString();
        List<IAETranscript> transcripts = details.sequenceVariant.getAllTranscripts();
        // A plain label is used when editing is not allowed or there is no other transcript to
        // choose.
        if (!edtJfxBridge.areEventsEditable() || transcripts.size() < 2) {
            return new Label(current);
        }
        ComboBox<String> chooser = new ComboBox<>();
        for (IAETranscript transcript : transcripts) {
            chooser.getItems().add(transcript.getTranscript());
        }
        // The value is set before the handler is attached, so filling in the starting value does
        // not send an edit.
        chooser.setValue(current);
        chooser.setOnAction(event -> {
            String chosen = chooser.getValue();
            // Choosing the transcript that is already shown, or clearing the choice, sends no
            // edit.
            if (chosen != null && !Objects.equals(chosen, current)) {
                // rowIndex serves both as the model index reported to the bridge and as the row
                // passed to modifyTranscript.
                edtJfxBridge.applyEdit(rowIndex, () -> callDataController.modifyTranscript(rowIndex, details, chosen));
            }
        });
        return chooser;
    }

    @Override
    public List<Node> getEventTypeFields() {
        String variantType = details.sequenceVariant.getVariantType();
        // Shows the variant type in parentheses, or nothing when the type is missing.
        return variantType == null ? Collections.emptyList() : Collections.singletonList(new Label("(" + variantType + ")"));
    }

    @Override
    String getEventTypeName() {
        return details.strValue();
    }

    @Override
    Color getEventTypeColor() {
        // The first seqvar event whose value matches the call's value supplies the color. Its
        // color string is parsed with Color.decode, for example "#FF0000".
        for (SeqVarEvent event : JavaConversions.seqAsJavaList(SeqVarConstants.getSeqVarEvents())) {
            if (event.value() == details.value) {
                return Color.decode(event.color());
            }
        }
        // Gray is used when no seqvar event matches.
        return Color.GRAY;
    }
}
