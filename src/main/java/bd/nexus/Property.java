/*
 * Holds one value and calls every registered listener with the old and the new value whenever set
 * changes it.
 */
package bd.nexus;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * A value that tells its listeners when it changes. Listeners are held weakly, so whoever
 * registers one must keep it reachable for as long as it should hear changes.
 */
public class Property<T> {

    public interface Listener<T> {
        void onChange(T oldValue, T newValue);
    }

    private T value;
    /**
     * A WeakHashMap used as a weak set: the Boolean values are never read. A lambda or anonymous
     * listener that nothing else holds can vanish at the next garbage collection.
     */
    private final Map<Listener<T>, Boolean> listeners = new WeakHashMap<>();

    public Property(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /** Listeners hear of the new value only when it differs from the old one. */
    public void set(T newValue) {
        T oldValue = value;
        // Equality is checked with Objects.equals, so null to null counts as no change, and an
        // equal but distinct new object does not replace the stored one.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        value = newValue;
        // The loop runs over a copy, so a listener may add or remove listeners inside onChange
        // without disturbing the iteration.
        for (Listener<T> listener : new ArrayList<>(listeners.keySet())) {
            // Skips the null key, which WeakHashMap accepts if null was registered as a listener.
            if (listener != null) {
                listener.onChange(oldValue, newValue);
            }
        }
    }

    /** Registering the same listener again has no further effect. */
    public void addWeakListener(Listener<T> listener) {
        listeners.put(listener, Boolean.TRUE);
    }

    public void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }
}
