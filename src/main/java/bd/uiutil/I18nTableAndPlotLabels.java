/*
 * Translates keys through the I18nTableAndPlotBundle, echoing keys it lacks.
 */
package bd.uiutil;

public class I18nTableAndPlotLabels {
    private static final I18n i18n = new I18n("I18nTableAndPlotBundle");

    public static String translate(String key) {
        return i18n.translateKey(key);
    }
}
