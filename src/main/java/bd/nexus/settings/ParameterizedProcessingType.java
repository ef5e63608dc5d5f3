/*
 * Base for processing settings that carry a parameter table of their own besides their steps. It
 * compares by content through StepAdapterBuilder, not by identity, and its hashCode uses only the
 * parameter and step names. That choice stays consistent with equals, because equal objects always
 * have the same names in the same order.
 */
package bd.nexus.settings;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * A processing setting with parameters of its own besides its steps; two are equal when their
 * kind, name, parameters and steps are.
 */
public abstract class ParameterizedProcessingType extends ProcessingType {

    private final ParamValues params;

    protected ParameterizedProcessingType(String name, List<ParamValue> params, List<? extends StepAdapter<?>> steps) {
        super(name, steps);
        // The list is wrapped once here; getParamTableModel(false) later hands out this same
        // table.
        this.params = new ParamValues(params);
    }

    /** With displayValues the values are given as they are shown, otherwise as stored. */
    public ParamValues getParamTableModel(boolean displayValues) {
        // The display form is a new table of strings built on each call, so edits to it do not
        // reach the stored values.
        return displayValues ? StepAdapterBuilder.displayValues(params) : params;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires the exact same runtime class, so two different subclasses with identical
        // content are never equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ParameterizedProcessingType other = (ParameterizedProcessingType) o;
        return getName().equals(other.getName())
                && StepAdapterBuilder.sameParams(params, other.params)
                && StepAdapterBuilder.sameSteps(this, other);
    }

    @Override
    public int hashCode() {
        // Values are left out of the hash, so settings that differ only in values share a hash
        // code but still compare unequal.
        return Objects.hash(getName(), Arrays.asList(params.getParamNames()), Arrays.asList(getStepNames()));
    }
}
