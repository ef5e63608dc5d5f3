/*
 * Narrows a list of samples to those that may be reset, asks the user to confirm when some cannot
 * be reset, resets the rest and reports any failures. The calls run in order: checkSamplesAndWarn
 * fills validResetSamples, isEmpty tells whether anything is left, performReset resets each sample
 * in its own transaction and collects errors, and reportErrors shows them. Only samples that the
 * mutability check classes as reprocessable are kept.
 */
package bd.nexus;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.domainentities.core.Sample;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

/**
 * Reset helper wrapping the {@link AllSamplesActionMutabilityCheck} model.
 *
 * Performs a few wrapping actions to automate reset sample processes from
 * a list of samples.
 */

class AllSamplesResetHelper {
	private List<Sample> samples = null;
	private List<Sample> validResetSamples = null;

	AllSamplesResetHelper(List<Sample> samples) {
		this.samples = samples;
		validResetSamples = new ArrayList<>();
	}

	void checkSamplesAndWarn(Component parentComp) {
		// Both flags are false, so pending and being-edited samples are excluded from the
		// reprocess list.
		AllSamplesActionMutabilityCheck mutabilityResults =
			new AllSamplesActionMutabilityCheck(false, false).verifySampleMutability(samples);

		boolean shouldProceed = true;
		// Unprocessed samples also count as problems, so a mix of processed and never-processed
		// samples triggers the warning.
		if (mutabilityResults.anyProblemsForReset()) {
			shouldProceed = handleWarn(parentComp, mutabilityResults);
		}
		// If the user declines, nothing is added to validResetSamples.
		if (shouldProceed) {
			validResetSamples.addAll(mutabilityResults.reprocess);
		}
	}


	boolean isEmpty() {
		return validResetSamples.isEmpty();
	}

	List<Pair<String, Exception>> performReset(final String user, final String host) {
		List<Pair<String, Exception>> errs = new ArrayList<>();
		for (final Sample sample : validResetSamples) {
			// The state is checked again at reset time; samples that fail the check are skipped
			// and produce no error entry.
			if (sample.dnaData().shouldProcess()) {
				try {
					// Each reset runs in its own transaction under the user and host, so one
					// failure does not stop the others.
					Sample.transactSampleWithThrowRuntime(sample, new Callable<Void>() {
						@Override public Void call() throws Exception { sample.resetAll(); return null; }
					}, user, host);
				} catch (Exception e) {
					errs.add(new Pair<String,Exception>(sample.getDisplayName(), e));
				}
			}
		}
		return errs;
	}

	void reportErrors(Component parentComp, List<Pair<String,Exception>> errors) {
		if (!errors.isEmpty()) {
			for (Pair<String,Exception> e : errors) {
				// Full stack traces go to stderr, while the dialog lists one "name: message" line
				// per failure.
				e.second.printStackTrace(System.err);
			}
			Fun<Pair<String,Exception>,String> msgEmitter =
				new Fun<Pair<String,Exception>,String>() { @Override public String eval(Pair<String, Exception> val) { return val.first + ": " + val.second.getMessage(); } };

			final String shortmsg = "Could not reset the following samples:";
			final String longmsg = StringUtil.separate(errors, "\n", msgEmitter);
			Window ancestor = SwingUtilities.getWindowAncestor(parentComp);
			DialogUtil.displayMessageDialog(ancestor, shortmsg, longmsg, "Error resetting samples");
		}
	}


	/**
	 * Builds one line per problem category in a fixed order; the dialog's answer becomes
	 * shouldProceed.
	 */
	private boolean handleWarn(Component parentComp, AllSamplesActionMutabilityCheck mutabilityResults) {
		List<String> msgs = new ArrayList<>();
		if (mutabilityResults.anyLocked()) {
			msgs.add(makeResetWarning("locked", mutabilityResults.locked));
		}
		if (mutabilityResults.anyReviewed()) {
			msgs.add(makeResetWarning("reviewed", mutabilityResults.beingReviewed));
		}
		if (mutabilityResults.anyImported()) {
			msgs.add(makeResetWarning("imported into VIA", mutabilityResults.imported));
		}
		if (mutabilityResults.anyLoading()) {
			msgs.add(makeResetWarning("being loaded", mutabilityResults.loading));
		}
		if (mutabilityResults.anyPending()) {
			msgs.add(makeResetWarning("pending", mutabilityResults.pending));
		}
		if (mutabilityResults.anyUnprocessed()) {
			msgs.add(makeResetWarning("unprocessed", mutabilityResults.toProcess));
		}
		if (mutabilityResults.anyStaged()) {
			msgs.add(makeResetWarning("being edited", mutabilityResults.staged));
		}
		final String longmsg = StringUtil.separate(msgs, "\n");
		final String shortmsg = "Some samples could not be reset for the following reasons. Continue?";

		return DialogUtil.displayWarningDialog(SwingUtilities.getWindowAncestor(parentComp), shortmsg, longmsg, "Reset Samples");
	}

	/**
	 * With offenders A and B and tag "locked" the result is "A, B are locked."; with A alone it is
	 * "A is locked.".
	 */
	private static String makeResetWarning(String postTag, List<Sample> offenders) {
		Fun<Sample,String> sampleNameEmitter =
			new Fun<Sample,String>() { @Override public String eval(Sample val) { return val.getDisplayName(); } };
		scala.collection.mutable.StringBuilder msgBuilder = new scala.collection.mutable.StringBuilder();
		msgBuilder.append(StringUtil.separate(offenders, ", ", sampleNameEmitter));
		msgBuilder.append(offenders.size() > 1 ? " are " : " is ");
		msgBuilder.append(postTag);
		msgBuilder.append('.');
		return msgBuilder.toString();
	}
}
