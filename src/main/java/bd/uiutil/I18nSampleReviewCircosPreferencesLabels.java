/*
 * Looks up translations by key through one shared I18n instance built for the named bundle.
 */
package bd.uiutil;

public class I18nSampleReviewCircosPreferencesLabels {
    private static final I18n i18n = new I18n("I18nSampleReviewCircosPreferencesBundle");

    public static String translate(String key) {
        return i18n.translateKey(key);
    }
}
