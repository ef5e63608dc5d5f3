/*
 * Keeps an ordered list of places and the index of the current one, which starts at -1 while the
 * history is empty. Listeners are held through weak references, and each is told of the new
 * current place after add and after back or forward. The abstract go runs only on back and
 * forward.
 */
package bd.nexus.view.track;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A back and forward history of places. Moving back or forward applies the place through go and
 * then tells the listeners; adding a place drops everything after the current one.
 */
public abstract class AbstractHistory<T> {

    public interface Listener<T> {
        void go(T item);
    }

    private final List<T> items = new ArrayList<>();
    private final List<WeakReference<Listener<T>>> listeners = new ArrayList<>();
    private int current = -1;

    /**
     * Shows the place; called for back and forward only.
     */
    protected abstract void go(T item);

    public void add(T item) {
        // Adding the current place again is ignored and notifies no one, so repeated adds do not
        // grow the history.
        if (current >= 0 && items.get(current).equals(item)) {
            return;
        }
        // Drops the forward places: with places A, B and C and B current, adding D leaves A, B, D
        // with D current.
        items.subList(current + 1, items.size()).clear();
        items.add(item);
        current = items.size() - 1;
        fire(item);
    }

    /**
     * Forgets every place but the current one.
     */
    public void clear() {
        T currentItem = getCurrent();
        items.clear();
        current = -1;
        if (currentItem != null) {
            // Re-adding the kept place makes it the only entry, at index 0, and notifies the
            // listeners with it again.
            add(currentItem);
        }
    }

    private T getCurrent() {
        return current < 0 ? null : items.get(current);
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        // On an empty history current is -1 and size minus 1 is also -1, so both checks are false.
        return current < items.size() - 1;
    }

    public void back() {
        if (canGoBack()) {
            move(current - 1);
        }
    }

    public void forward() {
        if (canGoForward()) {
            move(current + 1);
        }
    }

    /**
     * The history holds the listener weakly, so the caller keeps it reachable.
     */
    public void addWeakListener(Listener<T> listener) {
        listeners.add(new WeakReference<>(listener));
    }

    private void move(int index) {
        current = index;
        T item = items.get(index);
        go(item);
        fire(item);
    }

    private void fire(T item) {
        Iterator<WeakReference<Listener<T>>> it = listeners.iterator();
        while (it.hasNext()) {
            Listener<T> listener = it.next().get();
            if (listener == null) {
                // Listeners that have already been collected are removed as they are found.
                it.remove();
            } else {
                listener.go(item);
            }
        }
    }
}
