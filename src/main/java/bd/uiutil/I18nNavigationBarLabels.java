/*
 * Translates keys through the I18nNavigationBarBundle, echoing keys it lacks.
 */
package bd.uiutil;

public class I18nNavigationBarLabels {
    private static final I18n i18n = new I18n("I18nNavigationBarBundle");

    public static String translate(String key) {
        return i18n.translateKey(key);
    }
}
