/*
 * Translates homepage labels through the I18nHomepageBundle, loaded once when the class
 * initialises; the constants are the untranslated statistic column names.
 */
package bd.uiutil;

public class I18nHomepageLabels {
    private static final I18n i18n = new I18n("I18nHomepageBundle");

    // Untranslated column names of the sample statistics, also the keys under which they are
    // looked up.
    public static final String CAPTURE_BIAS = "Capture Bias";
    public static final String PCT_NONUSABLE_READS = "%Nonusable Reads";
    public static final String PCT_INVALID_READS = "%Invalid Reads";
    public static final String PCT_LOW_QUALITY_READS = "%Low Quality Reads";
    public static final String PCT_LOW_QUALITY_BASES = "%Low Quality Bases";

    /**
     * A key the bundle lacks, these constants included, comes back unchanged.
     */
    public static String translate(String key) {
        return i18n.translateKey(key);
    }
}
