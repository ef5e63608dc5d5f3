/*
 * Holds one long, 0 until first set, and calls every registered change listener each time setValue
 * stores a different value; listeners cannot be removed.
 */
package legacy.bd.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class LongModel {

    private final EventListenerList listeners = new EventListenerList();
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long newValue) {
        if (newValue != value) {
            value = newValue;
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(event);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }
}
