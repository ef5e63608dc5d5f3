/*
 * Edits a LongModel as text, redrawing from the model on each change and writing back text that
 * Long.parseLong accepts.
 */
package legacy.bd.ui;

public class LongTextField extends ValidatingTextField {

    private final LongModel model;

    public LongTextField(LongModel model) {
        this.model = model;
        model.addChangeListener(e -> showModelValue());
        showModelValue();
    }

    @Override
    protected boolean isValidText(String text) {
        try {
            // A sign alone, decimals and values beyond the long range fail here and show as
            // invalid.
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void store(String text) {
        model.setValue(Long.parseLong(text));
    }

    @Override
    protected void showModelValue() {
        setText(Long.toString(model.getValue()));
    }
}
