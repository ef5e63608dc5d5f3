/*
 * Tracks which cursor the Circos panel should show and tells registered listeners only when that
 * cursor actually changes. The three ensure methods all go through ensureCursor, which compares by
 * reference with currentCursor, so calling them repeatedly, such as on every drag event, sends one
 * notification per real change. Listeners are called synchronously in the order they were added.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.uiutil.UIResources;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.ui.continuous.tool.SelectionTool;

class CursorManager {

    private final List<ChangeListener> changeListeners = new ArrayList<>();

    private final Cursor defaultCursor = Cursor.getDefaultCursor();

    private final Cursor panCursor = UIResources.getPanCursor();

    private final Cursor selectionCursor;

    /**
     * Starts as the default cursor, so an ensureDefaultCursor call before any other change
     * notifies no one.
     */
    private Cursor currentCursor = defaultCursor;

    {
        // The selection cursor is read from the static field on SelectionTool once, when this
        // object is built.
        selectionCursor = SelectionTool.cursor;
    }

    void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    private void notifyChangeListeners() {
        for (ChangeListener changeListener : changeListeners) {
            changeListener.cursorChanged(currentCursor);
        }
    }

    void ensureDefaultCursor() {
        ensureCursor(defaultCursor);
    }

    void ensurePanCursor() {
        ensureCursor(panCursor);
    }

    void ensureSelectionCursor() {
        ensureCursor(selectionCursor);
    }

    private void ensureCursor(Cursor requiredCursor) {
        // Compares by reference, so a different Cursor object with the same look still counts as a
        // change.
        if (currentCursor != requiredCursor) {
            currentCursor = requiredCursor;
            notifyChangeListeners();
        }
    }

    interface ChangeListener {

        void cursorChanged(Cursor newCursor);
    }
}
