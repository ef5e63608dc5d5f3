/*
 * Bayesian parent-of-origin result for a de novo call, reporting ISCN inheritance and type as de
 * novo, while label, color and rank follow the inference.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

/**
 * A call that neither tested parent has, with the parental chromosome it arose on.
 */
class DeNovoParentOfOrigin extends BayesianParentOfOrigin {

    DeNovoParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary) {
        super(inference, bayesFactorMatVsPat, probesSummary);
    }

    @Override
    public IscnInheritance getIscnInheritance() {
        return IscnInheritance.DENOVO;
    }

    @Override
    String getType() {
        return "De novo";
    }
}
