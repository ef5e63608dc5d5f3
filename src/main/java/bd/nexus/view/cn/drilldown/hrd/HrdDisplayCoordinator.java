/*
 * Holds one flag and a list of ChangeListeners. setHideCnSnpCalls fires an event whose source is
 * this coordinator only when the value actually changes, so setting the same value twice notifies
 * listeners once.
 */
package bd.nexus.view.cn.drilldown.hrd;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The display state shared by the Genomic Scars chromosomes and their legend: whether CN and SNP
 * calls are hidden. Listeners hear of each change of that state.
 */
class HrdDisplayCoordinator {

    private final List<ChangeListener> changeListeners = new ArrayList<>();
    private boolean hideCnSnpCalls;

    HrdDisplayCoordinator(boolean hideCnSnpCalls) {
        this.hideCnSnpCalls = hideCnSnpCalls;
    }

    boolean isHideCnSnpCalls() {
        return hideCnSnpCalls;
    }

    void setHideCnSnpCalls(boolean hideCnSnpCalls) {
        if (this.hideCnSnpCalls != hideCnSnpCalls) {
            this.hideCnSnpCalls = hideCnSnpCalls;
            ChangeEvent event = new ChangeEvent(this);
            // Iterating over a copy lets a listener add listeners during the callback without a
            // ConcurrentModificationException; listeners added that way are first told of the next
            // change.
            for (ChangeListener listener : new ArrayList<>(changeListeners)) {
                listener.stateChanged(event);
            }
        }
    }

    void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }
}
