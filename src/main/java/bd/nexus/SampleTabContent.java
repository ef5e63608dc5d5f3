/*
 * A panel that first shows a loading animation added elsewhere, then the review window given to
 * addContent. It stores that window's close and logout guards and turns a guard's SwallowException
 * into a "keep open" answer. It remembers whether probes finished before the window arrived.
 * onClose resets every field, so addContent can run again for a reload.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import legacy.bd.framework.SwallowException;

/**
 * The content of a sample's review tab: the loading animation while the review is built, then
 * its window. A reload builds the review again into the same tab content.
 */
public class SampleTabContent extends JPanel {
    /** Stops the loading of the review; set by whoever starts the loading. */
    public Action closeAction;

    private final Sample sample;
    /**
     * Null until addContent, and again after onClose.
     */
    private SampleDrillDownWindow sampleWin;
    private Action onCloseAction;
    private Action onLogoutAction;
    /**
     * Records a probe finish that came before the window existed, so addContent can pass it on.
     */
    private boolean probesFinished;

    public SampleTabContent(Sample sample) {
        super(new BorderLayout());
        this.sample = sample;
    }

    public Sample getSample() {
        return sample;
    }

    public SampleDrillDownWindow getSampleWin() {
        return sampleWin;
    }

    /**
     * Shows the built review in place of the loading animation. onClose and onLogout are its
     * guards: they ask about unsaved settings, editing and open knowledge base entries, and throw
     * SwallowException when the user keeps the sample open.
     */
    public void addContent(SampleDrillDownWindow win, Action onClose, Action onLogout) {
        // Removes the loading animation or an earlier review before adding the new one.
        removeAll();
        sampleWin = win;
        onCloseAction = onClose;
        onLogoutAction = onLogout;
        add(win, BorderLayout.CENTER);
        // Replays a finish that arrived while the review was still being built, so the window does
        // not wait for it forever.
        if (probesFinished) {
            win.onFinishProbes();
        }
        // Swing needs revalidate and repaint after changing a visible container's children.
        revalidate();
        repaint();
    }

    /** The probes of the review finished loading (or failed to). */
    public void onFinishProbes() {
        // Set before forwarding, so a later addContent also sees it.
        probesFinished = true;
        if (sampleWin != null) {
            sampleWin.onFinishProbes();
        }
    }

    /** Whether the review may be closed; false when the user chose to keep it open. */
    public boolean confirmClose() {
        return passes(onCloseAction);
    }

    /** Whether the user may log out as far as this review is concerned. */
    public boolean confirmLogout() {
        return passes(onLogoutAction);
    }

    private boolean passes(Action guard) {
        // With no guard yet, for example while still loading, closing and logging out are allowed.
        if (guard == null) {
            return true;
        }
        try {
            // The event's command is the guard's NAME value. Exceptions other than
            // SwallowException are not caught and reach the caller.
            guard.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) guard.getValue(Action.NAME)));
            return true;
        } catch (SwallowException e) {
            return false;
        }
    }

    /** Stops any loading and lets go of the review, so the tab can be closed or built again. */
    public void onClose() {
        if (closeAction != null) {
            // Lets the loader stop, so the loader does not add content to this panel afterwards.
            closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Close"));
        }
        if (sampleWin != null) {
            sampleWin.dispose();
        }
        // Clearing the guards and the probe flag makes the next addContent start fresh, as for a
        // newly opened tab.
        sampleWin = null;
        onCloseAction = null;
        onLogoutAction = null;
        probesFinished = false;
    }
}
