/*
 * Reports a call missing from the only tested parent. It keeps all the parent-of-origin evidence
 * handled by DeNovoParentOfOrigin. It differs only in giving OTHER as ISCN inheritance and its own
 * type label.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

/**
 * A call the one tested parent does not have: de novo only if the untested parent lacks it too,
 * so it is not named de novo in the nomenclature.
 */
class PresumedDeNovoParentOfOrigin extends DeNovoParentOfOrigin {

    PresumedDeNovoParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary) {
        super(inference, bayesFactorMatVsPat, probesSummary);
    }

    @Override
    public IscnInheritance getIscnInheritance() {
        return IscnInheritance.OTHER;
    }

    @Override
    String getType() {
        return "Presumed de novo";
    }
}
