/*
 * Maps free-text factor values to Male or Female, ignoring case and surrounding whitespace, so " M
 * " gives Male. Anything unrecognized, blank included, gives null.
 */
package legacy.bd.cgh.model;

public enum Gender {
    Male,
    Female;

    /**
     * The gender a factor value names ("Male", "M", "female", ...), or null for any other text.
     */
    public static Gender gender(String text) {
        if (text == null) {
            return null;
        }
        switch (text.trim().toLowerCase()) {
            case "male":
            case "m":
                return Male;
            case "female":
            case "f":
                return Female;
            default:
                return null;
        }
    }
}
