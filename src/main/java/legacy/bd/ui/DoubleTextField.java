/*
 * Edits a DoubleModel as text: the field redraws itself from the model on every model change and
 * writes parsed text back through setValue, swallowing refusals from vetoable models.
 */
package legacy.bd.ui;

import java.math.BigDecimal;

public class DoubleTextField extends ValidatingTextField {

    private final DoubleModel model;

    public DoubleTextField(DoubleModel model) {
        this.model = model;
        model.addChangeListener(e -> showModelValue());
        showModelValue();
    }

    @Override
    protected boolean isValidText(String text) {
        try {
            // parseDouble accepts "Infinity" and "NaN", so the finiteness check is what marks them
            // invalid.
            return Double.isFinite(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void store(String text) {
        try {
            model.setValue(Double.parseDouble(text));
        } catch (IllegalArgumentException vetoed) {
            // The model refused the value; the field shows the old one again.
        }
    }

    @Override
    protected void showModelValue() {
        double value = model.getValue();
        // 10000.0 shows as 10000 and 0.50 as 0.5.
        setText(Double.isFinite(value)
                ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
                : Double.toString(value));
    }
}
