/*
 * Read-only display of a sequence variant's facts in one of two JavaFX grid layouts. The value
 * labels are created once per form and shared by whichever view is built. setGene and
 * setSeqVarData fill the labels, and null values show as empty text. The constitutional view is
 * one column with the gene first; the oncology view pairs facts two to a row and leaves out the
 * gene.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.nexus.view.GeneBaseInfo;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * Shows the sequence-variant facts of a KB event: alleles, transcript, protein, HGVS notations
 * and consequences, and for constitutional events its gene.
 */
class SeqVarEventKbForm {
    /**
     * Each label is a single node and can sit in only one parent. Building both views from one
     * form moves the shared labels into the grid built later.
     */
    private final Label geneLabel = valueLabel();
    private final Label refAlleleLabel = valueLabel();
    private final Label altAlleleLabel = valueLabel();
    private final Label transcriptLabel = valueLabel();
    private final Label proteinLabel = valueLabel();
    private final Label hgvscLabel = valueLabel();
    private final Label hgvspLabel = valueLabel();
    private final Label consequenceLabel = valueLabel();

    /**
     * The gene base info says which kind of sample review the form is for; the form shows the
     * same facts for both kinds.
     */
    SeqVarEventKbForm(GeneBaseInfo geneBaseInfo) {
    }

    /**
     * One column of facts, the gene first.
     */
    Node buildConstitutionalView() {
        // Rows are numbered by hand, so inserting a fact means renumbering every row after it.
        GridPane grid = newGrid();
        grid.addRow(0, titleLabel("Gene"), geneLabel);
        grid.addRow(1, titleLabel("Ref Allele"), refAlleleLabel);
        grid.addRow(2, titleLabel("Alt Allele"), altAlleleLabel);
        grid.addRow(3, titleLabel("Transcript"), transcriptLabel);
        grid.addRow(4, titleLabel("Protein"), proteinLabel);
        grid.addRow(5, titleLabel("HGVSc"), hgvscLabel);
        grid.addRow(6, titleLabel("HGVSp"), hgvspLabel);
        grid.addRow(7, titleLabel("Consequence"), consequenceLabel);
        return grid;
    }

    /**
     * Two columns of facts, to span the width of the oncology form; its genes are listed there.
     */
    Node buildOncologyView() {
        GridPane grid = newGrid();
        // One constraint object is reused for columns 1 and 3, giving both value columns a
        // 160-pixel minimum width. Columns 0 and 2 keep the defaults.
        ColumnConstraints values = new ColumnConstraints();
        values.setMinWidth(160);
        grid.getColumnConstraints().addAll(new ColumnConstraints(), values, new ColumnConstraints(), values);
        grid.addRow(0, titleLabel("Ref Allele"), refAlleleLabel, titleLabel("Alt Allele"), altAlleleLabel);
        grid.addRow(1, titleLabel("Transcript"), transcriptLabel, titleLabel("Protein"), proteinLabel);
        grid.addRow(2, titleLabel("HGVSc"), hgvscLabel, titleLabel("HGVSp"), hgvspLabel);
        grid.addRow(3, titleLabel("Consequence"), consequenceLabel);
        // Consequence is alone in its row and spans columns 1 to 3, so a long comma-joined list
        // can wrap across the full width.
        GridPane.setColumnSpan(consequenceLabel, 3);
        return grid;
    }

    void setGene(String gene) {
        // A null gene clears the label to an empty string.
        geneLabel.setText(gene == null ? "" : gene);
    }

    /**
     * seqVarData itself must not be null; only its individual fields may be.
     */
    void setSeqVarData(SeqVarData seqVarData) {
        refAlleleLabel.setText(text(seqVarData.getRefAllele()));
        altAlleleLabel.setText(text(seqVarData.getAltAllele()));
        transcriptLabel.setText(text(seqVarData.getTranscriptId()));
        proteinLabel.setText(text(seqVarData.getProteinId()));
        hgvscLabel.setText(text(seqVarData.getHgvsc()));
        hgvspLabel.setText(text(seqVarData.getHgvsp()));
        // Consequences are joined with a comma and a space, so two terms X and Y show as "X, Y". A
        // null list shows as empty.
        consequenceLabel.setText(seqVarData.getConsequence() == null ? "" : String.join(", ", seqVarData.getConsequence()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static GridPane newGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(4);
        // The shared style class lets one stylesheet rule target both layouts.
        grid.getStyleClass().add("seq-var-form");
        return grid;
    }

    private static Label titleLabel(String title) {
        return new Label(title);
    }

    private static Label valueLabel() {
        Label label = new Label();
        // Wrapping lets long values, such as HGVS strings, break over lines instead of widening
        // the grid.
        label.setWrapText(true);
        return label;
    }
}
