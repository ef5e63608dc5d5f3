/*
 * Supplies the data type name listed among the built-in array types.
 */
package bd.nexus.datatype;

/** Two-colour arrays quantified with ImaGene. */
public final class ImaGeneFileType {

    private ImaGeneFileType() {
    }

    public static String NAME() {
        return "ImaGene";
    }
}
