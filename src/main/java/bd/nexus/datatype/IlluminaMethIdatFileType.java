/*
 * Supplies the data type name that FileProcessingTypes lists among its built-in array types.
 */
package bd.nexus.datatype;

/** Copy number from Illumina methylation arrays, loaded from the red and green IDAT files. */
public final class IlluminaMethIdatFileType {

    private IlluminaMethIdatFileType() {
    }

    public static String NAME() {
        return "Illumina Methylation CN";
    }
}
