/*
 * Supplies the display widgets for structural-variant columns in the basic details pane, and hands
 * any other column id to the parent class. Missing quality, molecule count or zygosity values show
 * as "N/A". The event type's name and color come from visitors over the event's vendor info, and
 * no extra event-type fields are added.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.AsyncCalculation;

import java.awt.Color;
import java.awt.Window;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

class SvBasicDetailsPane extends AbstractBasicDetailsPane<SvEventDetails> {

	SvBasicDetailsPane(List<ColumnIdentifier> includedFields, int rowIndex,
			SvEventDetails details, CallDataController callDataController, SampleCallModel sampleCallModel, SampleTypeModel sampleTypeModel,
			Window window, VariantDetailsEditListener editListener, EdtJfxBridge edtJfxBridge, AsyncCalculation parentOfOriginCalculation) {
		super(includedFields, rowIndex, details, callDataController, sampleCallModel, sampleTypeModel, window, editListener, edtJfxBridge, parentOfOriginCalculation);
	}
	
	@Override
	Node getElementFor(ColumnIdentifier colId) {
		switch(colId) {
		case SV_QUALITY:
			// The "#.##" pattern with HALF_UP keeps at most two decimals and drops trailing zeros,
			// so 7.125 becomes "7.13" and 4.0 becomes "4".
			DecimalFormat decimalFormat = new DecimalFormat("#.##");
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
			return !details.hasQuality() ? new Label("N/A") : new Label(decimalFormat.format(details.getQuality()));
		case SV_MOLECULE_COUNT:
		    Integer moleculeCount = details.getMoleculeCount();
		    return moleculeCount == null ? new Label("N/A") : new Label(String.valueOf(details.getMoleculeCount()));
		case PERCENT_IN_OGM_CONTROL_DATABASE:
			return new Label(String.valueOf(details.getPctInControlDatabase()));
		case SV_VAF:
			return new Label(String.valueOf(details.getVaf()));
		case SV_EVENT_ID:
			// The id is shown in a non-editable TextField instead of a Label so that its text can
			// be selected and copied.
			TextField result = new TextField(details.getId());
			result.editableProperty().setValue(false);
			result.getStyleClass().add("copyable-label");
			return result;
		case LEN:
			return new Label(String.valueOf(details.getFilteringLen()));
		case SV_ZYGOSITY:
			return new Label(details.hasZygosity() ? details.getZygosity().toString() : "N/A");
		default:
			return super.getElementFor(colId);
		}
	}

	/**
	 * Returns an empty list, so the event-type row gets no extra fields for structural variants.
	 */
	@Override
	public List<Node> getEventTypeFields() {
		return Collections.emptyList();
	}

	@Override
	String getEventTypeName() {
		return details.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR); // just use type here
	}

	@Override
	Color getEventTypeColor() {
		return details.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
	}

}
