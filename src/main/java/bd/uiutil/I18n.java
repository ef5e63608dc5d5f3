/*
 * Wraps one resource bundle chosen by base name and the default locale, loaded once at
 * construction, so later lookups never throw for a missing bundle or key.
 */
package bd.uiutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up labels in a resource bundle; a label the bundle lacks, or a missing bundle, gives the
 * key itself.
 */
public class I18n {

    private final ResourceBundle bundle;

    public I18n(String bundleName) {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            found = null;
        }
        bundle = found;
    }

    public String translateKey(String key) {
        // containsKey also searches parent bundles, so a key found only in the base bundle still
        // translates.
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
