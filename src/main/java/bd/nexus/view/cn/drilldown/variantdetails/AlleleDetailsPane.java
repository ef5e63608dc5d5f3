/*
 * Shows a two-column grid of the variant's reference and alternate alleles, allele depth, the
 * parent sample's total depth and the read fraction. Each value that is missing is shown as "N/A"
 * or as an empty label.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;

import java.text.DecimalFormat;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The alleles of a sequence variant with the reads that support them.
 */
class AlleleDetailsPane extends GridPane {

    /**
     * Up to two decimals with no trailing zeros, for example 12.3456 gives "12.35" and 50.0 gives
     * "50".
     */
    private static final DecimalFormat DECIMAL = new DecimalFormat("0.##");

    AlleleDetailsPane(IAEVariant variant) {
        setHgap(8);
        setVgap(3);
        // Total depth comes from the sample that owns the variant, not from the variant itself.
        IAESample sample = variant.getParent().getSample();
        Double readFraction = new IAEVariantPercentages(variant).getReadFraction();
        addField(0, "Ref", variant.getRefAllele());
        addField(1, "Alt", variant.getAltAllele());
        addField(2, "Allele Depth", variant.getAlleleDepth() == null ? "N/A" : variant.getAlleleDepth().toString());
        addField(3, "Total Depth", sample.getTotalDepth() == null ? "N/A" : sample.getTotalDepth().toString());
        addField(4, "Read Fraction (%)", readFraction == null ? "N/A" : DECIMAL.format(readFraction));
    }

    private void addField(int row, String name, String value) {
        Label label = new Label(name + ":");
        label.setStyle("-fx-font-weight: bold;");
        // A null allele is shown as an empty label rather than "null". Wrapping keeps long alleles
        // inside the grid width.
        Label valueLabel = new Label(value == null ? "" : value);
        valueLabel.setWrapText(true);
        addRow(row, label, valueLabel);
    }
}
