package bd.nexus.ui.config.preferences;

import java.util.WeakHashMap;

import lombok.Data;

@Data
public class DpiScalingPreferences {

    /**
     * Transient is used here to enforce that listeners must be explicitly
     * added to this object, they are not serialized. This WeakHashMap avoids
     * memory leaks, by allowing listeners to be garbage collected when there
     * is no other reference to them in the program state.
     */
    private transient WeakHashMap<Runnable, Void> circosWeakChangeListeners = new WeakHashMap<>();

    private double circosDpiScaling = 1.0;

    public void setCircosDpiScaling(double circosDpiScaling) {
        // Listeners run only when the value actually changes. Setting an equal value does nothing.
        if (this.circosDpiScaling != circosDpiScaling) {
            this.circosDpiScaling = circosDpiScaling;
            notifyCircosWeakChangeListeners();
        }
    }

    public void addCircosWeakChangeListener(Runnable listener) {
        // The map is used as a weak set, with null values. The caller must keep a strong reference
        // to the listener, or it can be dropped without notice.
        this.circosWeakChangeListeners.put(listener, null);
    }

    private void notifyCircosWeakChangeListeners() {
        for (Runnable listener : this.circosWeakChangeListeners.keySet()) {
            listener.run();
        }
    }


}
