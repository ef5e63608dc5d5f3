/*
 * Lists the variant's in-silico predictor values as a bold name and value per row, in a fixed
 * predictor order. Predictors with no value are left out. When none has a value, the box gets no
 * header or grid, so it takes no visible space.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The in-silico predictions of a sequence variant; it stays without children when the variant has
 * none.
 */
class InSilicoTable extends VBox {

    /**
     * The list order is the row order. PolyPhen and SIFT appear as separate prediction and score
     * rows.
     */
    private static final List<ColumnIdentifier> PREDICTORS = Arrays.asList(
            ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION,
            ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_SCORE,
            ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION,
            ColumnIdentifier.SV_TRANSCRIPTS_SIFT_SCORE,
            ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR,
            ColumnIdentifier.SV_INSILICO_METASVM,
            ColumnIdentifier.SV_INSILICO_METALR,
            ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION,
            ColumnIdentifier.SV_INSILICO_FATHMM_SCORE);

    InSilicoTable(CallDetails details, OrganismInfo organism) {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(3);
        int row = 0;
        for (ColumnIdentifier predictor : PREDICTORS) {
            // Each value is fetched for the variant through the organism and formatted to a
            // string. An empty string means the predictor has no value.
            String value = AbstractVariantDetails.displayValue(SampleCallModel.getSeqVarColumnValue(predictor, details, organism));
            if (!value.isEmpty()) {
                Label name = new Label(predictor.getName() + ":");
                name.setStyle("-fx-font-weight: bold;");
                // The row index only advances for predictors that are shown, so the rows stay
                // packed with no gaps.
                grid.addRow(row++, name, new Label(value));
            }
        }
        // The header and grid are added only when at least one row exists, which leaves the box
        // without children otherwise.
        if (row > 0) {
            Label header = new Label("In Silico Predictions");
            header.setStyle("-fx-font-weight: bold;");
            getChildren().addAll(header, grid);
        }
    }
}
