/*
 * Base for the numeric fields: subclasses decide which text is valid, how to store it and how to
 * show the model's value. A document listener recolours the background on every edit. Enter or
 * focus loss runs commit, which trims the text, stores it if valid and always redraws from the
 * model.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for a value held in a model. Text that does not parse is shown on a red
 * background while typing; Enter or leaving the field stores valid text in the model, and the
 * field then shows the model's value again (the old one if the text was invalid or refused).
 */
public abstract class ValidatingTextField extends JTextField {

    private static final Color INVALID_BACKGROUND = new Color(255, 200, 200);

    /**
     * Captured after JTextField's constructor has run, so it holds the look and feel's normal
     * background.
     */
    private final Color validBackground = getBackground();

    protected ValidatingTextField() {
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                showValidity();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                showValidity();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                showValidity();
            }
        });
        addActionListener(e -> commit());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
    }

    protected abstract boolean isValidText(String text);

    /** Stores valid text in the model. */
    protected abstract void store(String text);

    protected abstract void showModelValue();

    private void commit() {
        String text = getText().trim();
        if (isValidText(text)) {
            store(text);
        }
        // Redrawing always reformats the text, so " 007 " in an int field becomes "7". Pressing
        // Enter and then leaving the field commits twice, and the second commit sets the same
        // value, which the models ignore.
        showModelValue();
    }

    private void showValidity() {
        setBackground(isValidText(getText().trim()) ? validBackground : INVALID_BACKGROUND);
    }
}
