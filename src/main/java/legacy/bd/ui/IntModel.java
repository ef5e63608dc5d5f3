/*
 * Holds one int and calls every registered change listener, with one shared event, each time
 * setValue stores a different value; setting the current value again does nothing.
 */
package legacy.bd.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class IntModel {

    private final EventListenerList listeners = new EventListenerList();
    private int value;

    public IntModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        if (newValue != value) {
            value = newValue;
            ChangeEvent event = new ChangeEvent(this);
            // getListeners returns a fresh array, so a listener added or removed during this loop
            // takes effect only from the next change.
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(event);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    /**
     * Package-private; IntTextField uses it to detach from a model it replaces.
     */
    void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }
}
