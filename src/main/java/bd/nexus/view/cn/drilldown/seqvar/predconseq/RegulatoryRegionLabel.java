/*
 * Holds one regulatory consequence with its interest level and rank. Ordering and equality use
 * only the rank, so two labels with the same ordinal are equal whatever their text or interest
 * level.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.nexus.transcripts.InterestLevel;

/**
 * A container-class for identifying the most interesting regulatory region
 * consequence associated with a sequence variant.
 */
public class RegulatoryRegionLabel implements Comparable<RegulatoryRegionLabel> {

    public final InterestLevel interestLevel;

    /**
     * -1 marks the "no_consequences" default built by RegulatoryInterestLevels.
     */
    public final int ordinal;
    public final String text;

    RegulatoryRegionLabel(InterestLevel interestLevel, int ordinal, String text) {
        super();
        this.interestLevel = interestLevel;
        this.ordinal = ordinal;
        this.text = text;
    }

    @Override
    public int compareTo(RegulatoryRegionLabel that) {
        return this.ordinal - that.ordinal;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RegulatoryRegionLabel) {
            RegulatoryRegionLabel other = (RegulatoryRegionLabel) obj;
            return this.compareTo(other) == 0;
        }
        return false;
    }
}
