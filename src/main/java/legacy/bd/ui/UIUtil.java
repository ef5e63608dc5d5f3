/*
 * Attaches behaviour to Swing components through their input and action maps: Escape closes a
 * dialog, and undo and redo keys work in a text component. It also gives overlay colours a fixed
 * translucency.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import legacy.bd.util.SystemUtil;

public class UIUtil {

    private static final int OVERLAY_ALPHA = 96;

    /** Escape closes the dialog as its close box does. */
    public static void addEscapeListener(final JDialog dialog) {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child of the dialog has focus.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape");
        dialog.getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sending WINDOW_CLOSING runs the dialog's default close operation and window
                // listeners, as the close box would, rather than just hiding it.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    /** Undo with the menu shortcut and Z, redo with the menu shortcut and Y or Shift-Z. */
    public static void makeUndoable(JTextComponent text) {
        final UndoManager undo = new UndoManager();
        // Only edits made after this call are recorded, and only on the document the component
        // holds now.
        text.getDocument().addUndoableEditListener(e -> undo.addEdit(e.getEdit()));
        // The Command key on a Mac, Control elsewhere.
        int shortcut = SystemUtil.isMacPlatform() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcut), "undo");
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcut), "redo");
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcut | InputEvent.SHIFT_DOWN_MASK), "redo");
        text.getActionMap().put("undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checking canUndo and canRedo keeps a key press with nothing to undo or redo from
                // throwing.
                if (undo.canUndo()) {
                    undo.undo();
                }
            }
        });
        text.getActionMap().put("redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undo.canRedo()) {
                    undo.redo();
                }
            }
        });
    }

    /** The same colour, partly transparent, for overlays. */
    public static Color makeTransparent(Color color) {
        // The colour's own alpha is dropped and replaced by OVERLAY_ALPHA.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), OVERLAY_ALPHA);
    }
}
