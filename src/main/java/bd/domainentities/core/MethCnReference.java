/*
 * Exposes one constant entity-type string through ENTITY_TYPE(), and the private constructor
 * prevents instances.
 */
package bd.domainentities.core;

/**
 * Methylation copy-number references. A sample's DNA data keeps the name of the reference it was
 * processed with under ENTITY_TYPE().
 */
public final class MethCnReference {
    /**
     * This key is the one the type's comment says a sample's DNA data keeps the reference name
     * under.
     */
    private static final String TYPE = "MethCnReference";

    private MethCnReference() {
    }

    public static String ENTITY_TYPE() {
        return TYPE;
    }
}
