/*
 * Names the two entity types under which BAM references are stored, one for NGS references and one
 * for OGM ones; the class holds only these constants.
 */
package bd.domainentities.core;

/**
 * BAM references, the normal samples that BAM samples are compared with. A sample's DNA data keeps
 * the name of the reference it was processed with under the reference's entity type.
 */
public final class BamReference {
    private static final String NGS_TYPE = "BamReference";
    private static final String OGM_TYPE = "OgmBamReference";

    private BamReference() {
    }

    public static String ENTITY_TYPE() {
        return NGS_TYPE;
    }

    public static String OGM_BAM_ENTITY_TYPE() {
        return OGM_TYPE;
    }
}
