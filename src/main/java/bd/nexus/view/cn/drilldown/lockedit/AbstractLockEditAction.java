package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.Sample;
import bd.nexus.SampleInfoPreload;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractLockEditAction extends SampleReviewAction {
  public enum LockEditResultType {
    SUCCESS, VERSION_MISMATCH, CONFLICTING_EDITOR, FAIL
  };
  
  protected static class LockEditActionResult {
    /**
     * The defaults describe a failed result with no version read yet (-1). Subclasses fill in only
     * the fields they use.
     */
    LockEditResultType type = LockEditResultType.FAIL;
    int preVersion = -1;
    int postVersion = -1;
    String msg = "";
    @Nullable SampleInfoPreload sampleInfoPreload;
  }
  
/**
   * Sample this Action edits.
   */
  protected Sample sample;
  
  /**
   * Action to use to reload the Sample if optimistic locking determines that a 
   * reload is necessary prior to edit operation.
   */
  private Action reloadAction;
  
  /**
   * Parent Component this associated with user-visible components.  Used for positioning.
   */
  protected Component parentComp;
  
  /**
   * ctor.
   * 
   * Subclass instantiation declares a Privileges state field to avoid putting it in this ctor.
   * 
   * @param name Action name.
   * @see {@link javax.swing.Action#NAME}
   * @param controller Controlling facade to Sample data and UI actions (prevents leaking
   * to other uses).
   * @param s Sample to edit.
   * @param reloadSampleAction Action implementation that performs the sample reload operation.
   * @param parentComp Parent Component this associated with user-visible components.  Used for positioning.
   */
  AbstractLockEditAction(String name, SampleReviewController controller, Sample s, 
      Action reloadSampleAction, Component parentComp) {
    super(name, controller);
    this.sample = s;
    this.reloadAction = reloadSampleAction;
    this.parentComp = parentComp;
  }
  
  /**
   * Privileged action ensuring optimistic write locking of sample version field: assumes the following:
   * <ol>
   *  <li>&quot;Read&quot; is covered at time of privilege state retrieval when the UI is loaded</li>
   *  <li>&quot;Lock version&quot; and &quot;persist&quot; is covered session state presumed current after pre-method check</li>
   * </ol>
   * 
   * Performs post-operation version advance if successful.  Issues informative message and invokes reload 
   * action otherwise.  If special clean-up is required in the failure case, override {@link #failed()}.
   * @param actionEvent Event producing this action execution.
   */
  public void actionPerformed(ActionEvent actionEvent) {
    // Actions stay disabled until the worker finishes. Both use() and failed(RuntimeException)
    // call updateActions, so this prevents a second edit from starting while the server operation
    // runs.
    controller.disableActions();
    new InternalWorker().start();
  }
  
  private class InternalWorker extends BdProgresslessWorker<LockEditActionResult> {
    protected LockEditActionResult build() {
      return doServerOp(sample);
    }
    
    protected void use(LockEditActionResult result) {
      try {
        if (result.type == LockEditResultType.SUCCESS) {
          // The stored version moves to the post-operation value before the commit. The next
          // pre-operation check then compares against this new version, not the one this edit
          // replaced.
          controller.getLockEditPrivs().updateVersion(result.postVersion);
          commitToReviewState(result);
        } else {
          // Subclass clean-up runs before any dialog, and before reportFailure can throw. Every
          // non-SUCCESS result therefore gets it.
          AbstractLockEditAction.this.failed();
          reportFailure(result, parentComp, reloadAction);
        }
      } finally {
        controller.updateActions();
      }
    }
    
    protected void failed(RuntimeException re) {
      // An exception from the server operation shows no message. It only cleans up and re-enables
      // actions.
      AbstractLockEditAction.this.failed();
      controller.updateActions();
    }
  }
  
  private void reportFailure(LockEditActionResult result, Component parentComp, Action reloadSampleAction) {
    // With an empty message, no dialog is shown and nothing is thrown, whatever the result type.
    if (!result.msg.isEmpty()) {
      if (result.type == LockEditResultType.VERSION_MISMATCH) {
        int choice = JOptionPane.showConfirmDialog(
            SwingUtilities.getWindowAncestor(parentComp), 
            result.msg, "Sample Updated", JOptionPane.YES_OPTION);
        if (choice == JOptionPane.YES_OPTION) {
          // The reload action receives a null event here.
          reloadSampleAction.actionPerformed(null);
        }
      } else if (result.type == LockEditResultType.CONFLICTING_EDITOR) {
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentComp), 
            result.msg, "Edit Sample", JOptionPane.INFORMATION_MESSAGE);
      } else {
        // A non-empty message on any other type, such as FAIL, leaves use() as an exception
        // carrying that message.
        throw new IllegalStateException(result.msg);
      }
    }
  }
  
  /**
   * Implement server operation specific to subclass.  E.g., for result determination see
   * {@link #performPreOpVersionCheck(Sample, int, String)}, or write your own if needed.
   * @param s Sample to edit.
   * 
   * @return Editing operation result.
   */
  protected abstract LockEditActionResult doServerOp(Sample s);
  
  /**
   * Finish up of any ephemeral changes in response to success.
   * @param r Result data, optional to use.
   */
  protected abstract void commitToReviewState(LockEditActionResult r);
  
  /**
   * Perform any clean-up necessary on abort of operation after any appropriate messages
   * issued.
   */
  protected void failed() {
    // No-op default.
  }
  
  /**
   * If indicated, refresh internal cache from backing store.  Return current version
   * in the specified Sample being edited.
   * 
   * @param s Sample operated on.
   * @param updateCacheFromServ See above.
   * @return The current version of the given Sample.
   */
  int getCurrentVersion(Sample s, boolean updateCacheFromServ) {
    if (updateCacheFromServ) {
      // Without this reload the version comes from the in-memory copy. Passing false only makes
      // sense right after the sample was refreshed.
      s.loadAttributes();
    }
    return s.getVersion();
  }
  
  /**
   * Standardize pre-operation version check.  Start with this and add to it if you need more data.
   * 
   * @param s Sample operated on.
   * @param memoryVersion Version used to do the current operation.
   * @param mismatchMsg Message for error case.
   * @return Pre-operation version-check result.
   */
  LockEditActionResult performPreOpVersionCheck(Sample s, int memoryVersion, String mismatchMsg) {
    LockEditActionResult workingResult = new LockEditActionResult();
    // Passing true reloads from the store, so edits made elsewhere since this UI loaded show up as
    // a mismatch.
    workingResult.preVersion = getCurrentVersion(s, true);
    // Compare to what I thought I was editing and abort if different.
    if (memoryVersion != workingResult.preVersion) {
      workingResult.msg = mismatchMsg;
      workingResult.type = LockEditResultType.VERSION_MISMATCH;
      
      return workingResult;
    }
    return workingResult;
  }
}
