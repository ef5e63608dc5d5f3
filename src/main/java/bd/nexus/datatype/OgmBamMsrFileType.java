/*
 * Supplies the data type name that FileProcessingTypes lists among its optical genome mapping
 * types.
 */
package bd.nexus.datatype;

/** Copy number from the molecule alignments (BAM) of optical genome mapping. */
public final class OgmBamMsrFileType {

    private OgmBamMsrFileType() {
    }

    public static String NAME() {
        return "OGM BAM MSR";
    }
}
