package bd.nexus.acmg.autofill;

import bd.nexus.hpo.sap.GeneSapProvider;

import java.util.Set;

/** Whether the sample's phenotypes match one of the genes specifically: its SAP is at most SPECIFIC_SAP. */
public class SapScoreSpecificCalculator {

    private static final double SPECIFIC_SAP = 0.01;

    private final GeneSapProvider sapProvider;

    SapScoreSpecificCalculator(GeneSapProvider sapProvider) {
        this.sapProvider = sapProvider;
    }

    /** False when the sample has no phenotypes. */
    public boolean calculate(Set<HiGeneOverlap> overlaps) {
        for (HiGeneOverlap overlap : overlaps) {
            Double sap = sapProvider.getGeneSap(overlap.getGene());
            if (sap != null && sap <= SPECIFIC_SAP) {
                return true;
            }
        }
        return false;
    }
}
