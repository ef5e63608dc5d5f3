/*
 * Translates keys through the I18nSampleInfoBundle, echoing keys it lacks.
 */
package bd.uiutil;

public class I18nSampleInfoLabels {
    private static final I18n i18n = new I18n("I18nSampleInfoBundle");

    public static String translate(String key) {
        return i18n.translateKey(key);
    }
}
