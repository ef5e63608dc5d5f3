/*
 * Edits an IntModel as text and follows whichever model setModel last gave it. It starts on a
 * private model holding 0, so there is always a model to read.
 */
package legacy.bd.ui;

import javax.swing.event.ChangeListener;

public class IntTextField extends ValidatingTextField {

    /**
     * Kept in a field because removal needs the same listener object that was added.
     */
    private final ChangeListener modelListener = e -> showModelValue();
    private IntModel model = new IntModel(0);

    public IntTextField() {
        model.addChangeListener(modelListener);
        showModelValue();
    }

    public void setModel(IntModel newModel) {
        // Detaching first keeps later changes to the old model from overwriting the field.
        model.removeChangeListener(modelListener);
        model = newModel;
        model.addChangeListener(modelListener);
        showModelValue();
    }

    @Override
    protected boolean isValidText(String text) {
        try {
            // parseInt takes an optional sign but no spaces or decimals, and rejects numbers
            // beyond the int range such as 3000000000.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void store(String text) {
        model.setValue(Integer.parseInt(text));
    }

    @Override
    protected void showModelValue() {
        setText(Integer.toString(model.getValue()));
    }
}
