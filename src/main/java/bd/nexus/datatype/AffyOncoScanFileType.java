/*
 * Supplies the data type name that FileProcessingTypes lists among its built-in array types.
 */
package bd.nexus.datatype;

/** OncoScan arrays, loaded from the pair of CEL files of each sample. */
public final class AffyOncoScanFileType {

    private AffyOncoScanFileType() {
    }

    public static String NAME() {
        return "Affymetrix OncoScan";
    }
}
