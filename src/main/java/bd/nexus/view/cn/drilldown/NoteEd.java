/*
 * Note editor for a JTable of calls that ties editing to the sample's review lock and saves notes
 * through the PersistenceManager. Editing is allowed only while the current user holds the edit
 * lock and the editor is not read-only. CN and SNP notes are each saved by committing their own
 * notes category, and sequence variant notes are never saved here.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Collections;

import javax.swing.JTable;

public class NoteEd extends AbstractNoteEd {

    private final SampleReviewPrivilegesState lockEditPrivs;
    private final PersistenceManager persistenceManager;

    NoteEd(JTable table, SampleCallModel sampleCallModel, SampleReviewPrivilegesState lockEditPrivs, PersistenceManager persistenceManager) {
        super(table, sampleCallModel);
        this.lockEditPrivs = lockEditPrivs;
        this.persistenceManager = persistenceManager;
    }

    @Override
    protected boolean isLocked() {
        return lockEditPrivs.isLockedForEditByMe();
    }

    @Override
    public boolean getCanModify() {
        return lockEditPrivs.canEditNotes();
    }

    /**
     * Requires the edit lock held by this user, not just the notes privilege that getCanModify
     * reports.
     */
    @Override
    public boolean isEditable() {
        return isLocked() && !readOnly;
    }

    @Override
    protected void saveNotes() {
        persistenceManager.commit(Collections.singleton(CN_NOTES$.MODULE$), Collections.emptySet());
    }

    @Override
    protected void saveSnpNotes() {
        persistenceManager.commit(Collections.singleton(SNP_NOTES$.MODULE$), Collections.emptySet());
    }

    @Override
    protected void saveSeqVarNotes() {
        // Sequence variant notes are not saved by this editor.
    }

    /**
     * Refreshes the cached notes of the call being edited; the step is skipped when the edit has
     * no call.
     */
    @Override
    protected void fireChangedUpdate() {
        CallDetails currentDetail = currentEdit.getDetail();
        if (currentDetail != null) {
            currentDetail.updateCachedNotes();
        }
    }

    @Override
    protected void commitChange(int row, int col) {
        sampleCallModel.notesChanged(row, col);
    }

    @Override
    protected NoteElement createElement(String value) {
        return NoteElement.createNoteElement(value);
    }
}
