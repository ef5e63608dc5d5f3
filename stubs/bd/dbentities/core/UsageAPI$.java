/*
 * Stand-in for the server's usage API (companion object): the sample classes the licence counts
 * by and the names of the recorded operations.
 */
package bd.dbentities.core;

public final class UsageAPI$ {

    public static final UsageAPI$ MODULE$ = new UsageAPI$();

    private static final String[] CLASSES = {"Array", "NGS", "OGM", "OGM Only"};

    private UsageAPI$() {
    }

    public String ARRAY_ONLY() {
        return CLASSES[0];
    }

    public String[] allClasses() {
        return CLASSES.clone();
    }

    public String DELETED() {
        return "Deleted";
    }

    /** Fed to the digest before an exported usage file, so its checksum cannot be forged. */
    public String CHECKSUM_NONCE() {
        return "standin-usage-7f3c2a91";
    }
}
