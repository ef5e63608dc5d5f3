/*
 * A parent-of-origin result built from a Bayes factor of maternal against paternal origin. The
 * inference drawn from that factor decides the label, rank, color and significance. The factor
 * itself appears, rounded, only in the description. Subclasses supply the inheritance type and
 * kind.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;

/**
 * A parent of origin weighed from the informative probes of the trio.
 */
public abstract class BayesianParentOfOrigin extends ParentOfOrigin {

    /**
     * Three significant digits: 123.456 shows as 123 and 0.012345 as 0.0123, while 123456 prints
     * in exponent form as 1.23E+5.
     */
    private static final MathContext DISPLAY_PRECISION = new MathContext(3);

    private final Inference inference;
    private final BigDecimal bayesFactorMatVsPat;
    private final ProbesSummary probesSummary;

    BayesianParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary) {
        this.inference = inference;
        this.bayesFactorMatVsPat = bayesFactorMatVsPat;
        this.probesSummary = probesSummary;
    }

    /**
     * True when the Bayes factor is decisive for one parent.
     */
    public boolean isRatioSignificant() {
        // Only the MATERNAL and PATERNAL grades count; the likely grades do not.
        return inference.isDecisive();
    }

    Inference getInference() {
        return inference;
    }

    @Override
    public String getTableText() {
        return getLabel();
    }

    /** The table and the variant details show the parent of origin by its text. */
    @Override
    public String toString() {
        return getTableText();
    }

    @Override
    public Optional<Color> getColor() {
        // Likely grades get the same full color as decisive ones, and insufficient data gets none.
        if (inference.isMaternal()) {
            return Optional.of(ParentOfOriginProbeColors.MOM_FULL_COLOR);
        } else if (inference.isPaternal()) {
            return Optional.of(ParentOfOriginProbeColors.DAD_FULL_COLOR);
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of("Bayes factor of maternal against paternal origin: "
                + bayesFactorMatVsPat.round(DISPLAY_PRECISION).toString());
    }

    @Override
    public Optional<String> getProbesDescription() {
        return Optional.of(probesSummary.describe());
    }

    @Override
    String getInferenceString() {
        return inference.getDisplayName();
    }

    @Override
    int getInferenceRank() {
        // Rank 3 for decisive, 2 for likely and 0 for insufficient data, all below the fixed rank
        // 4 of an inherited call.
        return inference.getRank();
    }
}
