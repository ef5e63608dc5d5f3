/*
 * A parameterized processing type named after its data type; the package-private constructor
 * leaves creation to FileProcessingTypes, which builds the built-in and the stored instances.
 */
package bd.nexus.datatype;

import bd.nexus.settings.ParameterizedProcessingType;

import java.util.List;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;

/**
 * How the files of one data type are loaded: named after the data type, with its loading
 * parameters and steps.
 */
public class FileProcessingType extends ParameterizedProcessingType {

    FileProcessingType(String dataType, List<ParamValue> params, List<? extends StepAdapter<?>> steps) {
        super(dataType, params, steps);
    }
}
