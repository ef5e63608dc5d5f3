/*
 * Reads the analysis parameters of an array processing setting by name and converts them to the
 * units and text forms that callers use. Every getter goes through findValue, which searches the
 * setting's own table, then each step's common parameters and its selected operation in step
 * order, and returns the first declared value. Numbers read as doubles become NaN when missing or
 * not numeric. Thresholds go through BigDecimal so that derived values, such as one minus a
 * frequency, print without binary rounding.
 */
package bd.nexus;

import bd.nexus.datatype.FileProcessingType;
import bd.nexus.settings.ParameterizedProcessingType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * An array processing setting: how the copy-number and allelic data of a sample is corrected,
 * segmented and called. Its parameters are found by name among the setting's own parameters and
 * those of its steps and their operations. Copy-number thresholds are log2 ratios, zygosity
 * thresholds B-allele frequencies.
 */
public class DNAProcessingType extends ParameterizedProcessingType {

    private static final String ANALYSIS_STEP = "Analysis";
    private static final String SIGNIFICANCE_THRESHOLD = "Significance Threshold";
    private static final String MIN_LOH_LENGTH_KBP = "Minimum LOH Length (Kbp)";
    private static final String INNER_PROBE_BOUND = "Inner Probe Bound";
    private static final String HOMOZYGOUS_THRESHOLD = "Homozygous Value Threshold";
    private static final String IMBALANCE_THRESHOLD = "Heterozygous Imbalance Threshold";
    /**
     * The copy-number call names, in the order their thresholds appear in each chromosome's map.
     */
    private static final List<String> CN_THRESHOLDS = Arrays.asList("Amplification", "Gain", "Loss", "Homozygous Loss");
    /** A file processing parameter: the loaded log ratios of X and Y already allow for gender. */
    private static final String SEX_CHROMOSOME_CORRECTION = "Sex Chromosome Correction";

    public DNAProcessingType(String name, List<ParamValue> params, List<? extends StepAdapter<?>> steps) {
        super(name, params, steps);
    }

    /** Whether the setting segments and calls the data itself rather than taking calls made elsewhere. */
    public boolean includesAnalysisStep() {
        return getStepAdapter(ANALYSIS_STEP) != null;
    }

    /** NaN when the setting has none. */
    public double getSignificanceThreshold() {
        return number(SIGNIFICANCE_THRESHOLD);
    }

    /** In base pairs; NaN when the setting has none. */
    public double getMinimumLohLength() {
        // Kbp to base pairs, e.g. 50 gives 50000.0; NaN stays NaN through the multiplication.
        return number(MIN_LOH_LENGTH_KBP) * 1000;
    }

    /** Whether call boundaries are placed at the innermost probes of a call. */
    public boolean getInnerProbeBound() {
        // False when the parameter is missing or holds anything but Boolean true.
        return Boolean.TRUE.equals(findValue(INNER_PROBE_BOUND));
    }

    /**
     * The B-allele frequency thresholds: "Homozygous Low" and "Homozygous High", and with an
     * imbalance threshold also "Imbalance Low" and "Imbalance High". Null for a setting that makes
     * no allelic calls.
     */
    public Map<String, String> getZygosityThresholds() {
        Object homozygous = findValue(HOMOZYGOUS_THRESHOLD);
        if (!(homozygous instanceof Number)) {
            return null;
        }
        Map<String, String> thresholds = new LinkedHashMap<>();
        // The threshold is parsed from its text form, so 0.97 stays exactly 0.97 and the low bound
        // prints as 0.03 rather than a binary approximation.
        BigDecimal high = decimal(homozygous);
        thresholds.put("Homozygous Low", BigDecimal.ONE.subtract(high).toPlainString());
        thresholds.put("Homozygous High", high.toPlainString());
        Object imbalance = findValue(IMBALANCE_THRESHOLD);
        // The imbalance threshold is the low bound and one minus it the high bound, e.g. 0.4 gives
        // 0.4 and 0.6. A missing or non-numeric value leaves just the two homozygous entries.
        if (imbalance instanceof Number) {
            BigDecimal low = decimal(imbalance);
            thresholds.put("Imbalance Low", low.toPlainString());
            thresholds.put("Imbalance High", BigDecimal.ONE.subtract(low).toPlainString());
        }
        return thresholds;
    }

    /**
     * The copy-number call thresholds of each chromosome of the organism, in its order, by call
     * name. On X and Y they are moved by the log2 ratio that a normal sex chromosome of the sample
     * shows against the control, when both genders are known and the file processing has not
     * corrected for it already. Null for a setting that makes no copy-number calls.
     */
    public List<Map<String, String>> getCNCallThresholds(FileProcessingType fileProcessingType, OrganismInfo organism,
            Gender sampleGender, Gender controlGender) {
        Map<String, BigDecimal> base = new LinkedHashMap<>();
        for (String name : CN_THRESHOLDS) {
            Object value = findValue(name);
            // Only numeric thresholds are kept, so a setting may carry any subset of the four;
            // none at all gives null.
            if (value instanceof Number) {
                base.put(name, decimal(value));
            }
        }
        if (base.isEmpty()) {
            return null;
        }
        // When that file processing parameter is true, the loaded X and Y ratios already reflect
        // gender, so every shift is zero.
        boolean corrected = fileProcessingType != null
                && Boolean.TRUE.equals(fileProcessingType.getParamTableModel(false).getValue(SEX_CHROMOSOME_CORRECTION));
        List<Map<String, String>> thresholds = new ArrayList<>();
        for (ChromosomeInfo chrom : organism.chromosomes()) {
            int shift = corrected ? 0 : sexChromosomeShift(chrom, sampleGender, controlGender);
            Map<String, String> chromThresholds = new LinkedHashMap<>();
            // The integer shift is added to each threshold. For example, a male sample against a
            // female control gives -1 on X, so a Gain of 0.2 becomes -0.8 there.
            base.forEach((name, value) -> chromThresholds.put(name, value.add(BigDecimal.valueOf(shift)).toPlainString()));
            thresholds.add(chromThresholds);
        }
        return thresholds;
    }

    private static int sexChromosomeShift(ChromosomeInfo chrom, Gender sample, Gender control) {
        // Autosomes, or an unknown gender on either side, get no shift.
        if (!chrom.isXorY() || sample == null || control == null) {
            return 0;
        }
        int sampleCopies = copies(chrom, sample);
        int controlCopies = copies(chrom, control);
        // A side with no Y gives zero copies, whose ratio has no log, so such chromosomes are not
        // shifted; e.g. Y with a female sample or control.
        if (sampleCopies == 0 || controlCopies == 0) {
            return 0;
        }
        // With one or two copies the ratio is 1/2, 1 or 2, so log2 yields -1, 0 or 1 and the
        // rounding only turns it into an int.
        return (int) Math.round(Math.log((double) sampleCopies / controlCopies) / Math.log(2));
    }

    private static int copies(ChromosomeInfo chrom, Gender gender) {
        if (chrom.isX()) {
            // Any gender but Female counts as one X, and any but Male as no Y.
            return gender == Gender.Female ? 2 : 1;
        }
        return gender == Gender.Male ? 1 : 0;
    }

    private double number(String name) {
        Object value = findValue(name);
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    private static BigDecimal decimal(Object number) {
        // Built from the text form rather than the double, so the decimal digits the parameter
        // shows are kept.
        return new BigDecimal(number.toString());
    }

    /** The first value of that name: the setting's own, then each step's and its operation's. */
    private Object findValue(String name) {
        ParamValues params = getParamTableModel(false);
        // Presence is tested by name, so a declared parameter ends the search even when its value
        // is null or not a number, and the typed getters then treat it as missing.
        if (params.getByName(name) != null) {
            return params.getValue(name);
        }
        for (String stepName : getStepNames()) {
            StepAdapter<?> step = getStepAdapter(stepName);
            // Within a step, its common parameters take precedence over those of its selected
            // operation.
            if (step.getCommonParamValues().getByName(name) != null) {
                return step.getCommonParamValues().getValue(name);
            }
            OperationType<?> op = step.getSelectedOperationType();
            if (op != null && op.getParamTableModel().getByName(name) != null) {
                return op.getParamTableModel().getValue(name);
            }
        }
        return null;
    }
}
