/*
 * Supplies the fixed string that names a sample's custom gene panel in stored data.
 */
package bd.domainentities.core;

/**
 * Gene panels stored with a sample, by name.
 */
public class GenePanelDbData {

    /** The name of the sample's own (custom) gene panel. */
    public static String CUSTOM_PANEL() {
        return "Custom Panel";
    }
}
