/*
 * Holds two calculators that stay null until set; the getters wrap them in Optional, so callers
 * must handle the case where the probes are not loaded yet.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.operations.bam.BamConfidenceScoreCalculator;

import java.util.Optional;

/**
 * The calculators that need the sample's probes; each is absent until the probes are loaded.
 */
public class ProbeBasedOperations {

    /**
     * Null until its setter runs; calling the setter with null makes it absent again.
     */
    private AberrantCellFractionCalculatorAdapter aberrantCellFractionCalculator;
    private BamConfidenceScoreCalculator bamConfidenceScoreCalculator;

    public Optional<AberrantCellFractionCalculatorAdapter> getAberrantCellFractionCalculator() {
        return Optional.ofNullable(aberrantCellFractionCalculator);
    }

    public void setAberrantCellFractionCalculator(AberrantCellFractionCalculatorAdapter calculator) {
        this.aberrantCellFractionCalculator = calculator;
    }

    public Optional<BamConfidenceScoreCalculator> getBamConfidenceScoreCalculator() {
        return Optional.ofNullable(bamConfidenceScoreCalculator);
    }

    public void setBamConfidenceScoreCalculator(BamConfidenceScoreCalculator calculator) {
        this.bamConfidenceScoreCalculator = calculator;
    }
}
