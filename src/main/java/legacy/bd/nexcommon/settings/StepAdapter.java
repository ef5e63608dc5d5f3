/*
 * Immutable holder of one step's display name, common parameters and chosen operation.
 * ProcessingType keys its steps by displayName and compares the other two.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.ui.table.ParamValues;

/**
 * A step of a processing setting: the parameters common to the step and the operation chosen for
 * it from family T.
 */
public class StepAdapter<T> {

    /**
     * The key under which ProcessingType stores the step; a second step with the same name
     * replaces the first.
     */
    private final String displayName;
    private final ParamValues commonParamValues;
    private final OperationType<T> selectedOperationType;

    /** selectedOperationType is null for a step that runs no operation of its own. */
    public StepAdapter(String displayName, ParamValues commonParamValues, OperationType<T> selectedOperationType) {
        this.displayName = displayName;
        this.commonParamValues = commonParamValues;
        this.selectedOperationType = selectedOperationType;
    }

    public String displayName() {
        return displayName;
    }

    public ParamValues getCommonParamValues() {
        return commonParamValues;
    }

    public OperationType<T> getSelectedOperationType() {
        return selectedOperationType;
    }
}
