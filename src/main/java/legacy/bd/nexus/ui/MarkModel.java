/*
 * Keeps the marked genome positions in insertion order, together with a list of change listeners.
 * getMarks hands out a read-only view, so callers see later changes but cannot edit the list
 * through it.
 */
package legacy.bd.nexus.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Genome positions marked in a genome view, in the order they were marked. Listeners hear of
 * every change.
 */
public class MarkModel {

    private final List<Double> marks = new ArrayList<>();
    private final EventListenerList listeners = new EventListenerList();

    public List<Double> getMarks() {
        return Collections.unmodifiableList(marks);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }
}
