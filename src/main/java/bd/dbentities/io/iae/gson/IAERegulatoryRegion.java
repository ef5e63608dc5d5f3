/*
 * Holds a variant's consequence terms for one regulatory region, giving an empty list instead of
 * null when none were read.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/**
 * A regulatory region a variant lies in, with the variant's consequences on it.
 */
public class IAERegulatoryRegion {

    private List<String> consequence;

    public List<String> getConsequence() {
        return consequence == null ? Collections.emptyList() : consequence;
    }
}
