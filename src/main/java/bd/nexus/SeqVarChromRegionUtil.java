/*
 * Computes the chromosome region a sequence variant covers from its begin and end.
 */
package bd.nexus;

import bd.dbentities.io.iae.gson.IAEVariant;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The chromosome region a sequence variant covers.
 */
public final class SeqVarChromRegionUtil {

    private SeqVarChromRegionUtil() {
    }

    /**
     * From the variant's begin to its end. An insertion, whose begin lies one past its end, gets
     * the one base at its end.
     */
    public static ChromosomeRegion createRegion(OrganismInfo organism, int chromIndex, IAEVariant variant) {
        int end = variant.getEnd();
        // Example: an insertion with begin 101 and end 100 gives begin 100, so the region is 100
        // to 100; otherwise begin is kept.
        int begin = Math.min(variant.getBegin(), end);
        return new ChromosomeRegion(organism, chromIndex, begin, end);
    }
}
