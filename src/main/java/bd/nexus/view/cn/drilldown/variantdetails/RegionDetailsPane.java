/*
 * Shows one bold name and value row for each field, in the order of the list given. Call region
 * and cytoband come from the call's region. Every other field is looked up as a sequence-variant
 * column for the model's organism and formatted for display.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Where a sequence variant lies: its region, cytoband and the positions in the shown transcript.
 */
class RegionDetailsPane extends GridPane {

    RegionDetailsPane(List<ColumnIdentifier> fields, CallDetails details, SampleCallModel sampleCallModel) {
        setHgap(8);
        setVgap(3);
        // Every field gets a row, even one with an empty value, so the layout matches the field
        // list.
        int row = 0;
        for (ColumnIdentifier field : fields) {
            Label name = new Label(field.getName() + ":");
            name.setStyle("-fx-font-weight: bold;");
            Label value = new Label(valueOf(field, details, sampleCallModel));
            value.setWrapText(true);
            addRow(row++, name, value);
        }
    }

    private static String valueOf(ColumnIdentifier field, CallDetails details, SampleCallModel sampleCallModel) {
        switch (field) {
            case CALL_REG:
                // Read from the call's region rather than the variant columns, so these two always
                // have a value.
                return details.region.getUnMaskedDisplayString();
            case CYTO:
                return SampleCallModel.formatAsCytoband(details.region);
            default:
                // Any other column id, including ones that are not seqvar columns, goes through
                // this lookup.
                return AbstractVariantDetails.displayValue(
                        SampleCallModel.getSeqVarColumnValue(field, details, sampleCallModel.organism));
        }
    }
}
