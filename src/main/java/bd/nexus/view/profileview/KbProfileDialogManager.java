/*
 * Keeps a map of the dialogs that are open, keyed by dialog kind and, for profile dialogs, by KB
 * id. showOnce adds to that map, and each dialog's hidden handler removes from it. Both changes
 * notify the state listeners later on the Swing thread. Separately, as a KB progress observer, it
 * runs the profiles-changed callbacks whenever it hears that KB entries changed.
 */
package bd.nexus.view.profileview;

import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserver;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Dialog;

import javax.swing.SwingUtilities;

/**
 * Keeps the KB dialogs of the profile view: at most one dialog for each KB profile (asking again
 * brings the open one to the front) and at most one profile submission. Listeners hear on the
 * Swing event thread when a dialog opens or closes and when the KB's profiles changed.
 */
public class KbProfileDialogManager implements KbProgressObserver {

    public interface ProfileDialogStateListener {
        void dialogStateChanged();
    }

    /**
     * The submission key carries no id, so at most one submission dialog can be open at a time.
     */
    private final Map<KbProgressObserverKey, KbDialogManipulator> openDialogs = new ConcurrentHashMap<>();
    private final List<ProfileDialogStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * These callbacks run on the thread that calls kbEntriesChanged, unlike the dialog-state
     * listeners, which run on the Swing thread.
     */
    private final List<Runnable> profilesChangedListeners = new CopyOnWriteArrayList<>();

    /** Shows the KB profile's dialog, or brings the one already open to the front. JavaFX thread. */
    public void requestShowDialog(KbId kbId, Dialog<?> dialog) {
        showOnce(new KbProgressObserverKey(KbDialogType.VIEW, kbId.toIdString()), dialog);
    }

    /** Shows a profile submission dialog unless one is already open. JavaFX thread. */
    public void requestShowSubmissionDialog(Dialog<?> dialog) {
        showOnce(new KbProgressObserverKey(KbDialogType.SUBMIT), dialog);
    }

    public boolean isSubmissionDialogShowing() {
        return openDialogs.containsKey(new KbProgressObserverKey(KbDialogType.SUBMIT));
    }

    private void showOnce(KbProgressObserverKey key, Dialog<?> dialog) {
        // The get and the later put are not one atomic step, so this relies on all calls coming
        // from one thread, as the callers' docs state.
        KbDialogManipulator open = openDialogs.get(key);
        if (open != null) {
            open.dialogToFront();
            return;
        }
        // Set before show, so a hidden dialog always removes its key and a later request can open
        // a new dialog.
        dialog.setOnHidden(event -> kbProgressFinish(key));
        // Registered before show, so a second request made while the dialog opens finds it and
        // brings it to the front.
        kbProgressStart(key, () -> dialog);
        dialog.show();
    }

    @Override
    public void kbProgressStart(KbProgressObserverKey key, KbDialogManipulator dialogManipulator) {
        openDialogs.put(key, dialogManipulator);
        fireDialogStateChanged();
    }

    @Override
    public void kbProgressFinish(KbProgressObserverKey key) {
        openDialogs.remove(key);
        fireDialogStateChanged();
    }

    @Override
    public void kbEntriesChanged(EventKind eventKind, ApprovalStatus... approvalStatuses) {
        // The event kind and statuses are ignored, so any KB change runs every callback.
        profilesChangedListeners.forEach(Runnable::run);
    }

    /** Closes every dialog still open, as when the profile view goes away. */
    public void closeAll() {
        // Closing a dialog can remove its key during this loop; ConcurrentHashMap allows that
        // change while its values are being iterated.
        openDialogs.values().forEach(KbDialogManipulator::closeDialog);
    }

    public void addListener(ProfileDialogStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProfileDialogStateListener listener) {
        listeners.remove(listener);
    }

    private void fireDialogStateChanged() {
        // Dialogs open and close on the JavaFX thread, so listeners are moved to the Swing thread
        // before they touch Swing components.
        SwingUtilities.invokeLater(() -> listeners.forEach(ProfileDialogStateListener::dialogStateChanged));
    }
}
