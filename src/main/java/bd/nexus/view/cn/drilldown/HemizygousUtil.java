/*
 * Decides per region whether an event counts as hemizygous, from the sample's sex and the region's
 * position on X or Y.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * A male sample has one copy of X and Y outside the pseudo-autosomal regions, so events there are
 * hemizygous.
 */
public final class HemizygousUtil {

    private HemizygousUtil() {
    }

    public static boolean isHemizygousEvent(ChromosomeRegion region, Sample sample) {
        // A null sample never gives a hemizygous event.
        return sample != null && isHemizygousEvent(region, sample.isMale());
    }

    public static boolean isHemizygousEvent(ChromosomeRegion region, boolean isMale) {
        // The && short-circuits, so the region is never consulted for a sample that is not male.
        return isMale && region.isWithinNonParChrXY();
    }
}
