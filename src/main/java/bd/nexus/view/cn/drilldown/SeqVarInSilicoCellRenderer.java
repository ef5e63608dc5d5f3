/*
 * Turns a sequence-variant call into the value of one in silico column, and paints such values in
 * a table. newCellValue first picks a transcript. Then, per column, it wraps the predictions in an
 * InSilicoCellValue subclass, a SeqVarPopupCellRenderer.CellValue, a plain score or null, and
 * these values also sort the column through their compareTo. Each prediction is paired with a key
 * from InSilicoKeys or uniformKey. The key decides its interest level, and so its colour, and
 * through predictionText the name it is shown under. The renderer builds an HTML label that
 * colours each prediction by level, lighter on selected rows.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.BDIInSilico;
import bd.dbentities.io.iae.gson.BDIMetaLR;
import bd.dbentities.io.iae.gson.BDIMetaSVM;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.transcripts.InSilicoKeys;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Renders the in silico prediction cells of sequence variants, each prediction in the colour of
 * its interest level. PolyPhen-2, SIFT and FATHMM are read from the call's transcript, Mutation
 * Assessor, MetaSVM and MetaLR from the variant's own predictions.
 */
public class SeqVarInSilicoCellRenderer implements TableCellRenderer {

    /** The value of an in silico column for a sequence-variant call; null when it has none. */
    public static Object newCellValue(CallDetails details, ColumnIdentifier colId, OrganismInfo org) {
        IAETranscript transcript = details.primaryTranscript;
        // When the call has no primary transcript, or only the EMPTY marker, and is a sequence
        // variant, it falls back to the transcript that the transcript detail renderer would show
        // for this organism.
        if ((transcript == null || transcript == IAETranscript.EMPTY) && details.sequenceVariant != null) {
            transcript = SeqVarTranscriptDetailCellRenderer.getTranscriptToDisplay(details, org);
        }
        // EMPTY counts as no transcript for every transcript-based column below.
        boolean hasTranscript = transcript != null && transcript != IAETranscript.EMPTY;
        BDIInSilico inSilico = details.sequenceVariant == null ? null : details.sequenceVariant.getInSilico();
        switch (colId) {
            case SV_TRANSCRIPTS_POLYPHEN_SCORE:
            case SV_TRANSCRIPTS_SIFT_SCORE:
                // The annotation carries the PolyPhen-2 and SIFT predictions without their scores.
                return null;
            case SV_TRANSCRIPTS_POLYPHEN_PREDICTION:
                return hasTranscript && transcript.getPolyPhenPrediction() != null
                        ? new PolyPhenCellValue(transcript.getPolyPhenPrediction()) : null;
            case SV_TRANSCRIPTS_SIFT_PREDICTION:
                return hasTranscript && transcript.getSiftPrediction() != null
                        ? new SIFTCellValue(transcript.getSiftPrediction()) : null;
            case SV_INSILICO_FATHMM_PREDICTION:
                // FATHMM becomes a single CellValue rather than an InSilicoCellValue, coloured by
                // the level of its FATHMM key.
                if (!hasTranscript || !transcript.hasFathmmPrediction()) {
                    return null;
                }
                String fathmmKey = InSilicoKeys.getFathmmKey(transcript.getFathmmPrediction());
                return new SeqVarPopupCellRenderer.CellValue(predictionText(fathmmKey, transcript.getFathmmPrediction()),
                        SeqVarInterestLevels.calcInterestLevelOfInSilico(fathmmKey));
            case SV_INSILICO_FATHMM_SCORE:
                // The score is returned as it is, so the column shows and sorts the raw value;
                // without a transcript it is null.
                return hasTranscript ? transcript.getFathmmScore() : null;
            case SV_INSILICO_MUT_ASSESSOR:
                // Mutation Assessor and MetaSVM both use MutAssessorCellValue; of() gives null
                // when no record had a prediction, so the cell stays empty.
                return inSilico == null ? null
                        : MutAssessorCellValue.of(predictions(inSilico.getMutAssessors(), BDIMutAssessor::getPrediction, InSilicoKeys::getMutAssessorKey));
            case SV_INSILICO_METASVM:
                return inSilico == null ? null
                        : MutAssessorCellValue.of(predictions(inSilico.getMetaSVMs(), BDIMetaSVM::getPrediction, InSilicoKeys::getMetaSVMKey));
            case SV_INSILICO_METALR:
                return inSilico == null ? null
                        : MetaLRCellValue.of(predictions(inSilico.getMetaLRs(), BDIMetaLR::getPrediction, InSilicoKeys::getMetaLRKey));
            default:
                // Only the in silico columns above are accepted; any other column is a caller
                // error.
                throw new IllegalArgumentException("Not an in silico column (" + colId.getName() + ")");
        }
    }

    /**
     * Turns records into {key, text} pairs and skips records whose prediction is null; e.g.
     * records predicting A and null give the single pair [key(A), A].
     */
    private static <T> List<String[]> predictions(List<T> records, Function<T, String> prediction, Function<String, String> key) {
        List<String[]> result = new ArrayList<>(records.size());
        for (T record : records) {
            String text = prediction.apply(record);
            if (text != null) {
                result.add(new String[] {key.apply(text), text});
            }
        }
        return result;
    }

    /**
     * Separators are made uniform and the text is lowercased, so PolyPhen-2 or SIFT predictions
     * written in different ways map to the same key.
     */
    private static String uniformKey(String prediction) {
        return SeqVarInterestLevels.uniformWordSeparators(prediction).toLowerCase();
    }

    /**
     * A key with a known level is shown by its standard name; when the level is UNKNOWN the raw
     * prediction text is shown instead.
     */
    private static String predictionText(String key, String prediction) {
        return SeqVarInterestLevels.calcInterestLevelOfInSilico(key) == InterestLevel.UNKNOWN
                ? prediction : SeqVarInterestLevels.predictionOrConsequenceName(key, false);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // Each call builds a fresh label, so nothing set for one cell carries over to the next; it
        // is opaque so that a selection background is painted.
        JLabel label = new JLabel();
        label.setOpaque(true);
        if (isSelected) {
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
        }
        // A cell with several predictions joins them with commas, each in its own colour.
        if (value instanceof InSilicoCellValue) {
            InSilicoCellValue cell = (InSilicoCellValue) value;
            StringBuilder html = new StringBuilder("<html><div style=\"white-space:nowrap;\">");
            for (int i = 0; i < cell.keys.size(); i++) {
                if (i > 0) {
                    html.append(", ");
                }
                InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfInSilico(cell.keys.get(i));
                String color = isSelected ? SeqVarPopupCellRenderer.hexLightColorOf(level) : SeqVarPopupCellRenderer.hexColorOf(level);
                html.append("<font color=").append(color).append('>').append(cell.texts.get(i)).append("</font>");
            }
            label.setText(html.append("</div></html>").toString());
        } else if (value instanceof SeqVarPopupCellRenderer.CellValue) {
            SeqVarPopupCellRenderer.CellValue cell = (SeqVarPopupCellRenderer.CellValue) value;
            String color = isSelected ? SeqVarPopupCellRenderer.hexLightColorOf(cell.getLevel())
                    : SeqVarPopupCellRenderer.hexColorOf(cell.getLevel());
            label.setText("<html><font color=" + color + ">" + cell.getText() + "</font></html>");
        } else if (value != null) {
            label.setText(value.toString());
        }
        return label;
    }

    /**
     * Predictions of one predictor by their keys, shown by name; sorts by the most interesting
     * prediction.
     */
    public abstract static class InSilicoCellValue implements Comparable<InSilicoCellValue> {
        /**
         * keys and texts are parallel lists: index i holds the key and the shown text of the same
         * prediction.
         */
        private final List<String> keys = new ArrayList<>();
        private final List<String> texts = new ArrayList<>();

        InSilicoCellValue(List<String[]> keysAndPredictions) {
            for (String[] prediction : keysAndPredictions) {
                keys.add(prediction[0]);
                texts.add(predictionText(prediction[0], prediction[1]));
            }
        }

        /**
         * Starts at UNKNOWN and moves up only on a strictly higher level, so a cell whose keys are
         * all unknown reports UNKNOWN.
         */
        public InterestLevel getHighestInterestLevel() {
            InterestLevel highest = InterestLevel.UNKNOWN;
            for (String key : keys) {
                InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfInSilico(key);
                if (InterestLevel.compare(level, highest) > 0) {
                    highest = level;
                }
            }
            return highest;
        }

        @Override
        public int compareTo(InSilicoCellValue other) {
            int cmp = InterestLevel.compare(getHighestInterestLevel(), other.getHighestInterestLevel());
            // Ties on level fall back to the joined text, so two cells compare equal only when
            // both level and text match.
            return cmp != 0 ? cmp : toString().compareTo(other.toString());
        }

        @Override
        public String toString() {
            return texts.stream().collect(Collectors.joining(", "));
        }
    }

    public static class PolyPhenCellValue extends InSilicoCellValue {
        public PolyPhenCellValue(String prediction) {
            // A single prediction keyed by the normalized form of its own text.
            super(List.<String[]>of(new String[] {uniformKey(prediction), prediction}));
        }
    }

    public static class SIFTCellValue extends InSilicoCellValue {
        public SIFTCellValue(String prediction) {
            super(List.<String[]>of(new String[] {uniformKey(prediction), prediction}));
        }
    }

    /** The variant-level predictions of Mutation Assessor or MetaSVM. */
    public static class MutAssessorCellValue extends InSilicoCellValue {
        MutAssessorCellValue(List<String[]> keysAndPredictions) {
            super(keysAndPredictions);
        }

        /**
         * An empty list yields null, which leaves the cell empty rather than holding a value with
         * no predictions.
         */
        static MutAssessorCellValue of(List<String[]> keysAndPredictions) {
            return keysAndPredictions.isEmpty() ? null : new MutAssessorCellValue(keysAndPredictions);
        }
    }

    public static class MetaLRCellValue extends InSilicoCellValue {
        MetaLRCellValue(List<String[]> keysAndPredictions) {
            super(keysAndPredictions);
        }

        static MetaLRCellValue of(List<String[]> keysAndPredictions) {
            return keysAndPredictions.isEmpty() ? null : new MetaLRCellValue(keysAndPredictions);
        }
    }
}
