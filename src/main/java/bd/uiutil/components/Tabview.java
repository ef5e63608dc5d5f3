/*
 * Marker interface for tab contents; its nested subtype lets a tab report unsaved edits.
 */
package bd.uiutil.components;

/**
 * A view shown in a tab.
 */
public interface Tabview {

    /**
     * Implemented by tab contents that hold unsaved edits; a tab container keeps such a tab
     * selected while needsSave is true.
     */
    interface NeedsToSaveChecker extends Tabview {
        boolean needsSave();
    }
}
