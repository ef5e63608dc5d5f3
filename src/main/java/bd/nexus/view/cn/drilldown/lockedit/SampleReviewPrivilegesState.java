/*
 * Holds one sample's review rights together with the flags they derive from, and recomputes each
 * right on demand from those flags under the object's monitor. loadPrivs builds the state from the
 * sample and project. Later, edit, lock, version, probe and save changes arrive through the update
 * and signal methods. Each mutator changes its flag under the monitor and then calls fireChanged,
 * which always delivers on the Swing event thread to a snapshot of the weakly held listeners.
 * Listeners then call the getters for the new rights.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.Privilege;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import scala.Option;
import scala.Tuple2;

/**
 * What the current user may do on the sample under review, and the state it depends on: the
 * sample version this review was loaded at (optimistic locking), whether the sample is locked,
 * whether this session holds the sample's stage (edit mode), whether probes have loaded and
 * whether saves are running. Listeners are held weakly.
 */
public class SampleReviewPrivilegesState {

    private final List<Privilege> privileges;
    /**
     * Keys are held weakly, so a listener stays registered only while something else references
     * it; the Boolean value carries nothing.
     */
    private final Map<SampleReviewPrivilegeChangeListener, Boolean> listeners = new WeakHashMap<>();

    /**
     * Sample version the review data was read at, compared by isVersionDifferent against versions
     * seen later.
     */
    private int version;
    private boolean locked;
    private boolean lockedForEditByMe;
    private boolean probesFinished;
    /**
     * Number of saves started and not yet done; it never goes below zero.
     */
    private int persistenceCount;

    private SampleReviewPrivilegesState(List<Privilege> privileges, int version, boolean locked, boolean lockedForEditByMe) {
        // A defensive copy wrapped unmodifiable, so getPrivileges can hand it out and canApproveKb
        // can read it without the monitor.
        this.privileges = Collections.unmodifiableList(new ArrayList<>(privileges));
        this.version = version;
        this.locked = locked;
        // A locked sample never starts in edit mode, even when this session has it staged.
        this.lockedForEditByMe = lockedForEditByMe && !locked;
    }

    /**
     * Reads the sample's review state for that user; the sample type sets no further limits. A sample this session has staged opens in
     * edit mode. A stage held by another user or host opens the sample read-only, and the user is
     * told so.
     */
    public static SampleReviewPrivilegesState loadPrivs(Component parent, List<Privilege> privileges, Project project,
                                                        Sample sample, SampleTypeModel stm, String userName, String hostName) {
        // The version is the one the review's data was read at; the lock is the server's now.
        Option<Tuple2<String, String>> holder = sample.isStagedBySomebody();
        // The stage counts as someone else's unless both user name and host name match, so the
        // same user name staged from another host counts as another holder.
        boolean heldByOther = holder.isDefined()
                && !(holder.get()._1().equals(userName) && holder.get()._2().equals(hostName));
        // Edit mode needs the sample staged and not held by another; the constructor also drops it
        // when the project reports the sample locked.
        SampleReviewPrivilegesState state = new SampleReviewPrivilegesState(privileges, sample.getVersion(),
                project.isSampleLocked(sample), sample.isStaged() && !heldByOther);
        if (heldByOther) {
            String message = sample.getDisplayName() + " is being edited by " + holder.get()._1()
                    + " on " + holder.get()._2() + ".\nIt opens read-only.";
            // The dialog is posted to the event thread and appears after loadPrivs has returned,
            // so the caller never waits on it; a null parent passes no owner window.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                    parent == null ? null : SwingUtilities.getWindowAncestor(parent),
                    message, "Sample Being Edited", JOptionPane.INFORMATION_MESSAGE));
        }
        return state;
    }

    public void addWeakListener(SampleReviewPrivilegeChangeListener listener) {
        // Guarded by the map's own monitor, not the state's, matching the snapshot taken in
        // fireChanged.
        synchronized (listeners) {
            listeners.put(listener, Boolean.TRUE);
        }
    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }

    /** Whether this session holds the sample's stage, i.e. the review is in edit mode. */
    public synchronized boolean isLockedForEditByMe() {
        return lockedForEditByMe;
    }

    /** Events can be changed in edit mode, on an unlocked sample whose probes have loaded. */
    public synchronized boolean canEditEvents() {
        return lockedForEditByMe && !locked && probesFinished;
    }

    /** Notes and interpretations can be written in edit mode on an unlocked sample. */
    public synchronized boolean canEditNotes() {
        return lockedForEditByMe && !locked;
    }

    /** The per-sample review view can be saved in edit mode on an unlocked sample. */
    public synchronized boolean canEditSampleView() {
        return lockedForEditByMe && !locked;
    }

    /** Can the sample be taken into edit mode: not locked and not in edit mode already. */
    synchronized boolean canStartEditing() {
        // The code also requires probes loaded and no save running; for example persistenceCount 1
        // returns false even on an unlocked sample.
        return !locked && !lockedForEditByMe && probesFinished && persistenceCount == 0;
    }

    /** Any user may submit the sample's events to the knowledge base once its probes have loaded. */
    public synchronized boolean canSubmitKB() {
        return probesFinished;
    }

    /** Reviewing knowledge base submissions is for administrators. */
    public boolean canApproveKb() {
        // Not synchronized, since the privilege list never changes after construction.
        return privileges.contains(Privilege.admin_operations());
    }

    public void setProbesFinished() {
        synchronized (this) {
            // Only the first call sets the flag and notifies; later calls return without firing.
            if (probesFinished) {
                return;
            }
            probesFinished = true;
        }
        // Listeners are notified after the monitor is released, so the lock is not held while
        // fireChanged runs or posts.
        fireChanged();
    }

    public synchronized int getVersionNumber() {
        return version;
    }

    /** Whether the given version differs from the one this review is working on. */
    public synchronized boolean isVersionDifferent(int otherVersion) {
        return version != otherVersion;
    }

    public void updateVersion(int newVersion) {
        synchronized (this) {
            // Always fires, even when the new version equals the old one.
            version = newVersion;
        }
        fireChanged();
    }

    public void updateLocked(boolean isLocked) {
        synchronized (this) {
            locked = isLocked;
            // Locking drops edit mode, and unlocking does not restore it, so edit mode has to be
            // taken again.
            if (isLocked) {
                lockedForEditByMe = false;
            }
        }
        fireChanged();
    }

    void updateLockedForEditByMe(boolean editing) {
        synchronized (this) {
            // Package-private, so edit mode is switched only from within this package.
            lockedForEditByMe = editing;
        }
        fireChanged();
    }

    public synchronized boolean isPersisting() {
        return persistenceCount > 0;
    }

    /** A save has started; edit mode cannot be left and the sample not closed until it is done. */
    public void signalStartPersistence() {
        synchronized (this) {
            // Starts may overlap; each one raises the count and expects one matching
            // signalDonePersistence.
            persistenceCount++;
        }
        fireChanged();
    }

    public void signalDonePersistence() {
        synchronized (this) {
            // A done without a matching start is ignored instead of making the count negative.
            if (persistenceCount > 0) {
                persistenceCount--;
            }
        }
        fireChanged();
    }

    private void fireChanged() {
        // Calls from other threads are re-posted to the event thread and return at once, so
        // listeners always run on the event thread and may touch Swing components.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::fireChanged);
            return;
        }
        List<SampleReviewPrivilegeChangeListener> current;
        // Copying under the map lock lets listeners register others during delivery and keeps the
        // weak map from changing under the loop.
        synchronized (listeners) {
            current = new ArrayList<>(listeners.keySet());
        }
        // One event is shared by all listeners, and it reads this state at delivery time, so
        // several queued fires may all see the latest flags.
        SampleReviewPrivilegeEvent event = new SampleReviewPrivilegeEvent(this);
        for (SampleReviewPrivilegeChangeListener listener : current) {
            listener.samplePrivilegeChanged(event);
        }
    }
}
