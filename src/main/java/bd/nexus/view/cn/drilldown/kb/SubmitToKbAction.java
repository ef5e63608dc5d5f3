package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.SampleTestType;
import bd.domainentities.core.Sample;
import bd.kb.RemoteKb;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SubmitToConstKbHandler;
import bd.nexus.view.cn.drilldown.SubmitToKbHandler;
import bd.nexus.view.cn.drilldown.SubmitToOncoKbHandler;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TracksController;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javafx.application.Platform;

import javax.swing.AbstractAction;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Action that opens the KB submission dialog for a call
 *
 */
public abstract class SubmitToKbAction extends AbstractAction {

	// Find a better way to collect these arguments
	private Sample sample;
	private SampleTypeModel sampleType;
	private OrganismInfo organism;
	private SampleInfo sampleInfo;
	private KbProgressObserver kbProgressObserver;
	private SampleReviewPrivilegesState samplePermissionStates;
	private HPOAccessor acc;
	private SampleEventLink.Handler sampleLinkHandler;
	private Window window;
	private RemoteKb remoteKb;
	private TracksController tracksController;

	/**
	 * Construct an action for the "submit to KB" option
	 *
	 * @param sample
	 * @param sampleType
	 * @param organism
	 * @param sampleInfo
	 * @param kbProgressObserver      Facility for communicating KB submission in progress to other parts of Nexus
	 * @param samplePermissionStates
	 * @param acc
	 * @param sampleLinkHandler
	 */
	public SubmitToKbAction(Sample sample, SampleTypeModel sampleType,
							OrganismInfo organism,
							SampleInfo sampleInfo,
							KbProgressObserver kbProgressObserver,
							SampleReviewPrivilegesState samplePermissionStates,
							HPOAccessor acc,
							Window window,
							SampleEventLink.Handler sampleLinkHandler,
							RemoteKb remoteKb,
							TracksController tracksController) {
		super("Submit to KB");
		this.sample = sample;
		this.sampleType = sampleType;
		this.organism = organism;
		this.sampleInfo = sampleInfo;
		this.kbProgressObserver = kbProgressObserver;
		this.samplePermissionStates = samplePermissionStates;
		this.acc = acc;
		this.sampleLinkHandler = sampleLinkHandler;
		this.window = window;
		this.remoteKb = remoteKb;
		this.tracksController = tracksController;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The test type and call details are read on the calling thread. Only the dialog work
		// below is passed to the JavaFX thread.
		SampleTestType testType = sampleType.getTestType();
		CallDetails callDetails = callGetter();
		// If the call or the user's privileges forbid submission, the action does nothing.
		if (allowKbSubmission(callDetails, testType, samplePermissionStates)) {
			// Handler creation and the dialog run on the JavaFX application thread.
			Platform.runLater(() -> {
				SubmitToKbHandler handler;
				// Only CONSTITUTIONAL and ONCOLOGY are handled. Any other type throws
				// IllegalStateException on the JavaFX thread, not to the caller.
				if (testType == SampleTestType.CONSTITUTIONAL) {
					handler = new SubmitToConstKbHandler(callDetails, organism, sampleInfo, sampleType, acc, window, sampleLinkHandler, remoteKb, tracksController);
				} else if (testType == SampleTestType.ONCOLOGY) {
					handler = new SubmitToOncoKbHandler(callDetails, organism, sampleInfo, sampleType, acc, window, sampleLinkHandler, remoteKb, tracksController);
				} else {
					// should never happen, but someone may add new enum types...
					throw new IllegalStateException();
				}

				// Track submission progress while the dialog is open
				handler.setOnOpenHandler(event -> {
					// Disable this action
					setEnabled(false);

					// Set up a KbProgressObserver key and tell it we have started
					KbProgressObserverKey kbProgressObserverKey = new KbProgressObserverKey(KbDialogType.SUBMIT);
					// A new key is built here and another on close. The two keys share only the
					// SUBMIT dialog type.
					kbProgressObserver.kbProgressStart(kbProgressObserverKey, handler);

				});

				handler.setOnCloseHandler(event -> {
					KbProgressObserverKey kbProgressObserverKey = new KbProgressObserverKey(KbDialogType.SUBMIT);
					kbProgressObserver.kbProgressFinish(kbProgressObserverKey);
				});

				// Both handlers are registered before handleSubmit so that the open and close
				// events are received.
				handler.handleSubmit();
			});
		}
	}

	/**
	 * Get the details of the test call
	 *
	 * @return the call details
	 */
	protected abstract CallDetails callGetter();

	/**
	 * Decide whether the sample in question can be submitted to KB
	 *
	 * @param call
	 * @param testType
	 * @param privs
	 * @return true if KB submission is allowed
	 */
	public static boolean allowKbSubmission(CallDetails call,
											SampleTestType testType,
											SampleReviewPrivilegesState privs) {
		// The call is checked first, and privileges are consulted only if the call itself can be
		// submitted.
		return call.canSubmitCallToKb(testType) && privs.canSubmitKB();
	}

}
