/*
 * A named sequence-variant processing type holding its parameter values and steps. All of its
 * state and behaviour come from ParameterizedProcessingType, which receives the arguments
 * unchanged.
 */
package bd.nexus;

import bd.nexus.settings.ParameterizedProcessingType;

import java.util.List;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;

/**
 * A sequence-variant processing setting: how the variants of a sample are filtered and
 * annotated. Parameters that can be switched on or off carry their selection.
 */
public class SNVProcessingType extends ParameterizedProcessingType {

    public SNVProcessingType(String name, List<ParamValue> params, List<? extends StepAdapter<?>> steps) {
        super(name, params, steps);
    }
}
