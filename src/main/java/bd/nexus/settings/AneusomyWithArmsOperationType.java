/*
 * Variant of the aneusomy operation that adds per-arm thresholds. It keeps the parent's parameters
 * and whole-chromosome key, and differs only in its display name and the extra arm key.
 */
package bd.nexus.settings;

import legacy.bd.ui.table.ParamValues;

/**
 * Aneusomy calling on whole chromosomes and on chromosome arms, each arm with its own aberrant
 * cell fraction threshold (in percent).
 */
public class AneusomyWithArmsOperationType extends AneusomyOperationType {

    /**
     * Hides the parent's constant. StepAdapterBuilder matches this exact text to build this
     * subclass, and getDisplayName returns it so that toJson writes it back.
     */
    static final String DISPLAY_NAME = "Whole Chromosome and Arms";

    AneusomyWithArmsOperationType(ParamValues params) {
        super(params);
    }

    public static String ARM_THRESH_KEY() {
        return "Arm ACF Threshold";
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }
}
