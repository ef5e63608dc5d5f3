/*
 * Describes a chosen operation by its display name and parameter values, which ProcessingType
 * compares step by step.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.ui.table.ParamValues;

/**
 * One of the operations a processing step can run, with its parameter values. T is the family of
 * operations the step chooses from.
 */
public interface OperationType<T> {

    String getDisplayName();

    ParamValues getParamTableModel();
}
