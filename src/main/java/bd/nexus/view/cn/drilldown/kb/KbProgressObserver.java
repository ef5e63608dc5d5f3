/*
 * Callbacks from KB dialogs to the sample review. A dialog reports its start with a manipulator
 * and its finish under the same key, and entry changes are announced separately.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;

/**
 * Told which KB dialogs are open and when KB entries changed, so the rest of the sample review
 * can wait for them and reload its KB tracks.
 */
public interface KbProgressObserver {

    /**
     * The key given here is the one a later kbProgressFinish must carry to end tracking of the
     * same dialog.
     */
    void kbProgressStart(KbProgressObserverKey key, KbDialogManipulator dialogManipulator);

    void kbProgressFinish(KbProgressObserverKey key);

    /**
     * The KB entries of that kind changed in the given approval states; called on the Swing event
     * thread.
     */
    void kbEntriesChanged(EventKind eventKind, ApprovalStatus... approvalStatuses);
}
