/*
 * Reads an operation's parameter table once, at construction, and keeps its whole-chromosome and
 * arm aneusomy thresholds as strings, so that callers can show them without going back to the
 * table.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.settings.AneusomyOperationType;
import bd.nexus.settings.AneusomyWithArmsOperationType;

import java.util.Optional;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.ui.table.ParamValues;

/**
 * Encapsulates the aneusomy threshold parameters of an operation.
 */
class AneusomyOpParams {
    AneusomyOpParams(OperationType<AneusomyOperationType> operation) {
        ParamValues pvs = operation.getParamTableModel();
        final Object wholeChrPv = pvs.getValue(AneusomyOperationType.WHOLE_CHR_THRESH_KEY());
        final Object armPv = pvs.getValue(AneusomyWithArmsOperationType.ARM_THRESH_KEY());
        // Unlike the arm value below, the whole-chromosome value is not null-checked, so a missing
        // entry throws here while the object is being built.
        wholeChrThresh = wholeChrPv.toString();
        armThresh = armPv == null ? null : armPv.toString();
    }

    String getWholeChrThresh() {
        return wholeChrThresh;
    }

    /**
     * Empty when no arm threshold is set.
     */
    Optional<String> getArmThresh() {
        return Optional.ofNullable(armThresh);
    }

    private final String wholeChrThresh;
    private final String armThresh; // can be null
}
