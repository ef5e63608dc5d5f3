/*
 * Keeps a setting's steps in a LinkedHashMap keyed by display name, so getStepNames returns them
 * in the order the constructor received them. equalStepAdapter compares one named step across two
 * settings in a fixed order: whether each has the step, then the common parameter values, then the
 * chosen operation's display name and parameter values. Both sets of parameter values are compared
 * by sameValues.
 */
package legacy.bd.nexcommon.settings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import legacy.bd.ui.table.ParamValues;

/**
 * A named processing setting: its steps in the order they run, each found by its display name.
 */
public abstract class ProcessingType {

    private final String name;
    private final Map<String, StepAdapter<?>> steps = new LinkedHashMap<>();

    protected ProcessingType(String name, List<? extends StepAdapter<?>> steps) {
        this.name = name;
        for (StepAdapter<?> step : steps) {
            // A later step with the same display name replaces the earlier one but keeps the
            // earlier one's place in the order.
            this.steps.put(step.displayName(), step);
        }
    }

    public String getName() {
        return name;
    }

    public String[] getStepNames() {
        return steps.keySet().toArray(new String[0]);
    }

    /**
     * The step of that name, or null if this setting has none. Raw, so that a caller who knows the
     * step's operation family can take its operation as such.
     */
    @SuppressWarnings("rawtypes")
    public StepAdapter getStepAdapter(String stepName) {
        return steps.get(stepName);
    }

    /**
     * Whether the other setting runs the named step with the same common parameters and the same
     * operation with the same parameters. Two settings that both lack the step count as equal.
     */
    public boolean equalStepAdapter(String stepName, ProcessingType other) {
        StepAdapter<?> mine = steps.get(stepName);
        StepAdapter<?> theirs = other.steps.get(stepName);
        if (mine == null || theirs == null) {
            // True only when both settings lack the step; if just one has it, they differ.
            return mine == theirs;
        }
        if (!sameValues(mine.getCommonParamValues(), theirs.getCommonParamValues())) {
            return false;
        }
        OperationType<?> myOp = mine.getSelectedOperationType();
        OperationType<?> theirOp = theirs.getSelectedOperationType();
        if (myOp == null || theirOp == null) {
            // The same rule for operations: two steps that run no operation count as equal.
            return myOp == theirOp;
        }
        return myOp.getDisplayName().equals(theirOp.getDisplayName())
                && sameValues(myOp.getParamTableModel(), theirOp.getParamTableModel());
    }

    private static boolean sameValues(ParamValues a, ParamValues b) {
        String[] names = a.getParamNames();
        // The names must match in the same order; the same names in another order count as
        // different.
        if (!Arrays.equals(names, b.getParamNames())) {
            return false;
        }
        for (String n : names) {
            // Objects.equals counts two null values as equal.
            if (!Objects.equals(a.getValue(n), b.getValue(n))) {
                return false;
            }
        }
        return true;
    }
}
