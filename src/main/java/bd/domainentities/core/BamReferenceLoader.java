/*
 * Holds the entity type it was built for and gives it back through entityType(); nothing else is
 * kept.
 */
package bd.domainentities.core;

/**
 * Loads the BAM references of one entity type (BamReference.ENTITY_TYPE() or
 * OGM_BAM_ENTITY_TYPE()).
 */
public class BamReferenceLoader {
    private final String entityType;

    public BamReferenceLoader(String entityType) {
        this.entityType = entityType;
    }

    public String entityType() {
        return entityType;
    }
}
