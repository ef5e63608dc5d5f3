/*
 * Turns the Bayesian parent-of-origin inference for a disomy region into an ISCN inheritance code
 * and labels the result with its own type string. The inference, Bayes factor and probe summary
 * are all held and exposed by the superclass.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

/**
 * The parent both copies of a uniparental disomy come from.
 */
class UpdParentOfOrigin extends BayesianParentOfOrigin {

    UpdParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary) {
        super(inference, bayesFactorMatVsPat, probesSummary);
    }

    /**
     * Only a decisive inference names the parent.
     */
    @Override
    public IscnInheritance getIscnInheritance() {
        // Any other inference falls through to OTHER, including a null one, since both comparisons
        // are by identity.
        if (getInference() == Inference.MATERNAL) {
            return IscnInheritance.UPD_MOTHER;
        } else if (getInference() == Inference.PATERNAL) {
            return IscnInheritance.UPD_FATHER;
        }
        return IscnInheritance.OTHER;
    }

    @Override
    String getType() {
        return "UPD";
    }
}
