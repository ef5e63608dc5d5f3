/*
 * Builds summary values for the variant annotation columns that open a popup, and renders them as
 * underlined, coloured HTML labels. newCellValue sends each column to its own summarizer. A
 * summarizer returns null for an empty list, or else a CellValue with its text and the most
 * interesting InterestLevel it found. colorOf turns that level into a colour, and hexLightColorOf
 * is used on selected rows. SeqVarInSilicoCellRenderer reuses these public colour helpers and
 * CellValue. AlleleFrequenciesCellValue is a separate sortable value for the allele frequency
 * column.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAECosmic;
import bd.dbentities.io.iae.gson.IAERegulatoryRegion;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarLabel;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the sequence-variant annotation cells that open a popup (transcripts, ClinVar, COSMIC,
 * regulatory features): a short summary in the colour of the most interesting annotation.
 */
public class SeqVarPopupCellRenderer implements TableCellRenderer {

    private static final Color VERY_INTERESTING = new Color(0xC0, 0x00, 0x00);
    private static final Color INTERESTING = new Color(0xE0, 0x6C, 0x00);
    private static final Color MAYBE_INTERESTING = new Color(0x9A, 0x8A, 0x00);
    private static final Color NOT_INTERESTING = new Color(0x2E, 0x7D, 0x32);
    private static final Color UNKNOWN = Color.BLACK;

    /**
     * Null, and any level without a colour of its own, fall back to black.
     */
    public static Color colorOf(InterestLevel level) {
        if (level == null) {
            return UNKNOWN;
        }
        switch (level) {
            case VERY_INTERESTING:
                return VERY_INTERESTING;
            case INTERESTING:
                return INTERESTING;
            case MAYBE_INTERESTING:
                return MAYBE_INTERESTING;
            case NOT_INTERESTING:
                return NOT_INTERESTING;
            default:
                return UNKNOWN;
        }
    }

    public static String hexColorOf(InterestLevel level) {
        return hex(colorOf(level));
    }

    /** The colour to use on a selection background: halfway to white. */
    public static String hexLightColorOf(InterestLevel level) {
        Color color = colorOf(level);
        // Each channel is averaged with 255, and the integer division rounds down; e.g. a channel
        // of 100 becomes (100 + 255) / 2 = 177.
        return hex(new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2));
    }

    private static String hex(Color color) {
        // Two lowercase hex digits per channel, the form the HTML font color attribute accepts.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The summary of that popup column for the variant; null when it has no such annotation. */
    public static CellValue newCellValue(IAEVariant variant, ColumnIdentifier colId) {
        switch (colId) {
            case SV_TRANSCRIPTS:
                return transcripts(variant.getAllTranscripts());
            case SV_CLINVAR:
                return clinVar(variant.getClinVar());
            case SV_COSMIC:
                return cosmic(variant.getCosmic());
            case SV_REGULATORY:
                return regulatory(variant.getRegulatoryRegions());
            default:
                throw new IllegalArgumentException("Not a popup column (" + colId.getName() + ")");
        }
    }

    private static CellValue transcripts(List<IAETranscript> transcripts) {
        if (transcripts.isEmpty()) {
            return null;
        }
        // top stays null when no transcript has a consequence. The first consequence seen is
        // always taken, and later ones only when strictly more interesting, so on a tie the
        // earliest one wins.
        String top = null;
        InterestLevel highest = InterestLevel.UNKNOWN;
        for (IAETranscript transcript : transcripts) {
            if (!transcript.hasConsequence()) {
                continue;
            }
            for (String consequence : transcript.getConsequence()) {
                InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence);
                if (top == null || InterestLevel.compare(level, highest) > 0) {
                    top = consequence;
                    highest = level;
                }
            }
        }
        // e.g. 3 transcripts whose most interesting consequence is X show as X's display name
        // followed by "(3 transcripts)"; with no consequences only "3 transcripts" is shown.
        String count = transcripts.size() + (transcripts.size() == 1 ? " transcript" : " transcripts");
        String text = top == null ? count : SeqVarInterestLevels.predictionOrConsequenceName(top, true) + " (" + count + ")";
        return new CellValue(text, highest);
    }

    private static CellValue clinVar(List<IAEClinVar> records) {
        if (records.isEmpty()) {
            return null;
        }
        // The first record sets the label, and later ones replace it only at a strictly higher
        // level; records is not empty here, so top is never null after the loop.
        ClinvarLabel top = null;
        for (IAEClinVar record : records) {
            ClinvarLabel label = ClinvarLabel.createLabel(record);
            if (top == null || InterestLevel.compare(label.getInterestLevel(), top.getInterestLevel()) > 0) {
                top = label;
            }
        }
        String text = top.getJoinedSignificances();
        // The record count is added only when there are several records.
        if (records.size() > 1) {
            text += " (" + records.size() + " records)";
        }
        return new CellValue(text, top.getInterestLevel());
    }

    private static CellValue cosmic(List<IAECosmic> records) {
        if (records.isEmpty()) {
            return null;
        }
        // Only records that have a sample count are summed; e.g. 2 records with 5 and 3 samples
        // give "2 records, 8 samples", and with no counts only the record count is shown.
        long samples = records.stream().filter(IAECosmic::hasSampleCount).mapToLong(IAECosmic::getSampleCount).sum();
        String text = records.size() + (records.size() == 1 ? " record" : " records");
        if (samples > 0) {
            text += ", " + samples + (samples == 1 ? " sample" : " samples");
        }
        // A COSMIC summary is always shown at UNKNOWN level, so it is drawn in black.
        return new CellValue(text, InterestLevel.UNKNOWN);
    }

    private static CellValue regulatory(List<IAERegulatoryRegion> regions) {
        if (regions.isEmpty()) {
            return null;
        }
        // A region summary shows only the count; the regions' consequences only choose its colour.
        InterestLevel highest = InterestLevel.UNKNOWN;
        for (IAERegulatoryRegion region : regions) {
            for (String consequence : region.getConsequence()) {
                InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence);
                if (InterestLevel.compare(level, highest) > 0) {
                    highest = level;
                }
            }
        }
        return new CellValue(regions.size() + (regions.size() == 1 ? " region" : " regions"), highest);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        JLabel label = new JLabel();
        label.setOpaque(true);
        // Both background and foreground are set on unselected rows too, so the label matches the
        // table's own colours.
        label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        if (value instanceof CellValue) {
            CellValue cell = (CellValue) value;
            String color = isSelected ? hexLightColorOf(cell.level) : hexColorOf(cell.level);
            // Non-wrapping, underlined HTML; the tooltip repeats the plain text, so a summary cut
            // off by the column width can still be read.
            label.setText("<html><div style=\"white-space:nowrap;\"><font color=" + color + "><u>"
                    + cell.text + "</u></font></div></html>");
            label.setToolTipText(cell.text);
        } else if (value != null) {
            label.setText(value.toString());
        }
        return label;
    }

    /** A summary text with the interest level it is shown in; sorts by level, then by text. */
    public static class CellValue implements Comparable<CellValue> {
        private final String text;
        private final InterestLevel level;

        CellValue(String text, InterestLevel level) {
            this.text = text;
            this.level = level;
        }

        public String getText() {
            return text;
        }

        public InterestLevel getLevel() {
            return level;
        }

        @Override
        public int compareTo(CellValue other) {
            // Sorts by level first and by text only on a tie.
            int cmp = InterestLevel.compare(level, other.level);
            return cmp != 0 ? cmp : text.compareTo(other.text);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The population allele frequencies of a variant, in percent. The annotation gives the global
     * minor allele frequency, so the highest frequency is that one; null when it is unknown.
     */
    public static class AlleleFrequenciesCellValue implements Comparable<AlleleFrequenciesCellValue> {
        private final Double maxFrequency;

        public AlleleFrequenciesCellValue(IAEVariant variant) {
            maxFrequency = new IAEVariantPercentages(variant).getGmaf();
        }

        public Double getMaxFrequency() {
            return maxFrequency;
        }

        @Override
        public int compareTo(AlleleFrequenciesCellValue other) {
            // An unknown frequency sorts before any known one, and two unknown ones compare equal.
            if (maxFrequency == null || other.maxFrequency == null) {
                return maxFrequency == null ? (other.maxFrequency == null ? 0 : -1) : 1;
            }
            return Double.compare(maxFrequency, other.maxFrequency);
        }

        @Override
        public String toString() {
            // Four significant digits in US format, so the decimal separator is a dot whatever the
            // default locale; e.g. 12.3456 shows as "12.35", values below 0.0001 switch to
            // scientific notation, and an unknown value shows as an empty string.
            return maxFrequency == null ? "" : String.format(Locale.US, "%.4g", maxFrequency);
        }
    }
}
