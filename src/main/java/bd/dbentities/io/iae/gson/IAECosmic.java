/*
 * Holds one COSMIC record; the boxed fields keep missing values as null, so the has methods tell
 * absence apart from zero or false.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/**
 * A COSMIC record of a variant: the studies that report it, the number of samples it was seen in
 * and whether it is about this very allele.
 */
public class IAECosmic {

    private List<String> studies;
    private Long sampleCount;
    private Boolean isAlleleSpecific;

    public List<String> getStudies() {
        return studies == null ? Collections.emptyList() : studies;
    }

    public boolean hasSampleCount() {
        return sampleCount != null;
    }

    /**
     * Call only when hasSampleCount is true, because unboxing a null Long throws
     * NullPointerException.
     */
    public long getSampleCount() {
        return sampleCount;
    }

    public boolean hasIsAlleleSpecific() {
        return isAlleleSpecific != null;
    }

    public Boolean getIsAlleleSpecific() {
        return isAlleleSpecific;
    }
}
