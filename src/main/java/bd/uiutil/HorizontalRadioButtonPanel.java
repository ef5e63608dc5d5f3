package bd.uiutil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel with horizontally arranged radio buttons
 */
public class HorizontalRadioButtonPanel<T> extends JPanel {
    private final List<Consumer<T>> buttonActionListeners = new ArrayList<>();

    /**
     * Create horizontal radio button panel etc.
     * @param items list of objects for which radio buttons will be created
     * @param selectedItem the item that is selected
     */
    public HorizontalRadioButtonPanel(List<T> items, T selectedItem) {
        initComponents(items, selectedItem);
    }

    private void initComponents(List<T> items, T selected) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        ButtonGroup group = new ButtonGroup();
        for (T item : items) {
            JRadioButton radioButton = new JRadioButton(item.toString());
            add(radioButton);
            // Listeners receive the item, not the button, and fire on every click, including on
            // the already-selected button.
            radioButton.addActionListener(e -> notifyButtonActionListeners(item));
            group.add(radioButton);
            // Programmatic selection fires no action listeners; if nothing equals selected, or it
            // is null, no button starts selected.
            radioButton.setSelected(item.equals(selected));
        }
    }

    public void addButtonActionListener(Consumer<T> buttonActionListener) {
        buttonActionListeners.add(buttonActionListener);
    }

    private void notifyButtonActionListeners(T selectedItem) {
        // Listeners are called in the order they were added.
        for (Consumer<T> buttonActionListener : buttonActionListeners) {
            buttonActionListener.accept(selectedItem);
        }
    }
}
