package bd.uiutil.components;

public class Tabview {

    /**
     * Implemented by tab contents that hold unsaved edits; a tab container keeps such a tab
     * selected while needsSave is true.
     */
    public interface NeedsToSaveChecker {
        boolean needsSave();
    }

    private Tabview() {
    }
}
