/*
 * Shows the variant's global minor allele frequency in percent, or "N/A" when it is missing. When
 * the caller says the variant lies outside the pseudo-autosomal regions of chrX or chrY, a second
 * row adds a note about hemizygous males.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;

import java.text.DecimalFormat;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The population allele frequencies of a sequence variant. Outside the pseudo-autosomal regions
 * of chrX and chrY males carry one copy, which the table notes.
 */
class PopFreqTable extends GridPane {

    /**
     * Up to four decimals, for example 0.012345 gives "0.0123", so small frequencies still show.
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("0.####");

    PopFreqTable(IAEVariant variant, boolean isWithinNonParChrXY) {
        setHgap(8);
        setVgap(3);
        Double gmaf = new IAEVariantPercentages(variant).getGmaf();
        Label name = new Label("Global minor allele frequency (%):");
        name.setStyle("-fx-font-weight: bold;");
        addRow(0, name, new Label(gmaf == null ? "N/A" : PERCENT.format(gmaf)));
        if (isWithinNonParChrXY) {
            Label note = new Label("Outside the pseudo-autosomal regions of chrX/chrY: males are hemizygous here.");
            note.setWrapText(true);
            // Spans both columns of row 1, so the long note wraps under the name and the value
            // together.
            add(note, 0, 1, 2, 1);
        }
    }
}
