/*
 * Supplies the data type name that FileProcessingTypes lists among its built-in array types.
 */
package bd.nexus.datatype;

/** CytoScan XON arrays, loaded from CEL files. */
public final class AffyCytoScanXONFileType {

    private AffyCytoScanXONFileType() {
    }

    public static String NAME() {
        return "Affymetrix CytoScan XON";
    }
}
