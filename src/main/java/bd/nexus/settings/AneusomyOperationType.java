/*
 * Operation of an aneusomy step that calls aneusomy on whole chromosomes. StepAdapterBuilder
 * creates it when it reads a step named "Aneusomy" whose stored operation name equals
 * DISPLAY_NAME. The threshold is read from the wrapped parameters under WHOLE_CHR_THRESH_KEY.
 */
package bd.nexus.settings;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.ui.table.ParamValues;

/**
 * Aneusomy calling on whole chromosomes: a chromosome is called when the aberrant cell fraction
 * of its calls reaches the threshold (in percent).
 */
public class AneusomyOperationType implements OperationType<AneusomyOperationType> {

    /**
     * This text is written into stored settings as the operation name and matched when they are
     * read back, so changing it stops existing settings from being recognised.
     */
    static final String DISPLAY_NAME = "Whole Chromosome";

    private final ParamValues params;

    AneusomyOperationType(ParamValues params) {
        this.params = params;
    }

    public static String WHOLE_CHR_THRESH_KEY() {
        return "Whole Chromosome ACF Threshold";
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public ParamValues getParamTableModel() {
        // Returns the wrapped object itself, so edits made through it change this operation's
        // parameters.
        return params;
    }
}
