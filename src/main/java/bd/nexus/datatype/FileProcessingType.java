package bd.nexus.datatype;

import bd.nexus.settings.StepAdapterBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * How the files of one data type are loaded: named after the data type, with its loading
 * parameters and steps.
 */
public class FileProcessingType extends ProcessingType {

    private final ParamValues params;

    FileProcessingType(String dataType, List<ParamValue> params, List<? extends StepAdapter<?>> steps) {
        super(dataType, steps);
        this.params = new ParamValues(params);
    }

    /** With displayValues the values are given as they are shown, otherwise as stored. */
    public ParamValues getParamTableModel(boolean displayValues) {
        return displayValues ? StepAdapterBuilder.displayValues(params) : params;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FileProcessingType other = (FileProcessingType) o;
        return getName().equals(other.getName())
                && StepAdapterBuilder.sameParams(params, other.params)
                && StepAdapterBuilder.sameSteps(this, other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), Arrays.asList(getParamTableModel(false).getParamNames()), Arrays.asList(getStepNames()));
    }
}
