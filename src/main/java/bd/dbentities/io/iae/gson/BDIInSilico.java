/*
 * Holds the three prediction lists as read, leaving absent ones null, and hands out empty lists in
 * their place so callers need no null checks.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/**
 * The in silico predictions of a variant that are not tied to one transcript: MetaSVM, MetaLR and
 * Mutation Assessor.
 */
public class BDIInSilico {

    private List<BDIMetaSVM> metaSVMs;
    private List<BDIMetaLR> metaLRs;
    private List<BDIMutAssessor> mutAssessors;

    public boolean isEmpty() {
        // True only when all three lists are missing or empty; the direct field check gives the
        // same answer as getMutAssessors would.
        return getMetaSVMs().isEmpty() && getMetaLRs().isEmpty() && (mutAssessors == null || mutAssessors.isEmpty());
    }

    public List<BDIMetaSVM> getMetaSVMs() {
        return metaSVMs == null ? Collections.emptyList() : metaSVMs;
    }

    public List<BDIMetaLR> getMetaLRs() {
        return metaLRs == null ? Collections.emptyList() : metaLRs;
    }

    public List<BDIMutAssessor> getMutAssessors() {
        return mutAssessors == null ? Collections.emptyList() : mutAssessors;
    }
}
