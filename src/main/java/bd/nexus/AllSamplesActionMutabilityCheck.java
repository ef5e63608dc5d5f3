package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts a list of samples into categories describing whether a batch action
 * may be applied to each of them (locked, being reviewed, loading, pending,
 * being edited, or "external" samples).
 */

class AllSamplesActionMutabilityCheck {
	/**
	 * Samples elligible for the selected action.
	 */
	List<Sample> toProcess = new ArrayList<>();

	/**
	 * Samples which have already been processed (or contain an error) and
	 * may be processed again.
	 */
	List<Sample> reprocess = new ArrayList<>();

	/**
	 * Samples which are locked.
	 */
	List<Sample> locked = new ArrayList<>();

	/**
	 * Samples which, at the time of this check, are being reviewed.
	 */
	List<Sample> beingReviewed = new ArrayList<>();

	/**
	 * Samples which, at the time of this check, are being loaded.
	 */
	List<Sample> loading = new ArrayList<>();

	/**
	 * Samples which, at the time of this check, are pending an analysis.
	 */
	List<Sample> pending = new ArrayList<>();

	/**
	 * Samples which, at the time of this check, are being edited.
	 */
	List<Sample> staged = new ArrayList<>();

	/**
	 * Samples which are "external".
	 */
	List<Sample> imported = new ArrayList<>();


	private boolean includePending;
	private boolean includeStaged;

	AllSamplesActionMutabilityCheck(boolean includePending, boolean includeStaged) {
		this.includePending = includePending;
		this.includeStaged = includeStaged;
	}

	boolean anyLocked() { return !locked.isEmpty(); }

	boolean anyReviewed() { return !beingReviewed.isEmpty(); }

	boolean anyImported() { return !imported.isEmpty(); }

	boolean anyLoading() { return !loading.isEmpty(); }

	boolean anyPending() { return !pending.isEmpty(); }

	boolean anyUnprocessed() { return !toProcess.isEmpty(); }

	boolean anyStaged() { return !staged.isEmpty(); }

	/**
	 * Unprocessed samples count as a problem here because a reset only acts on the reprocess list.
	 */
	boolean anyProblemsForReset() {
		return anyImported() || anyLocked() || anyLoading() || anyReviewed() || anyPending() || anyUnprocessed() || anyStaged();
	}

	private void clearResults() {
		toProcess.clear();
		reprocess.clear();
		locked.clear();
		beingReviewed.clear();
		loading.clear();
		pending.clear();
		staged.clear();
		imported.clear();
	}
	
	
	/**
	 * Clears earlier results, so an instance can be reused, and returns this for chaining. An
	 * external sample goes only into imported. Other samples can be in several lists, for example
	 * staged plus locked, or loading plus pending.
	 */
	AllSamplesActionMutabilityCheck verifySampleMutability(List<Sample> currentSamples) {
		clearResults();
		for (Sample s : currentSamples) {
			SampleTypeModel st = SampleTypeModel.getLoadedSampleType(s.sampleType());
			
			if (st.isExternal()) {
				imported.add(s);
				continue;
			}

			final boolean processed = s.dnaData().isProcessed();
			final boolean staged = s.isStagedBySomebody().isDefined();
			if (staged) {
				this.staged.add(s);
			}

			if (processed) {
				final boolean reviewed = s.isUnderReview();
				final boolean locked = s.isLocked();

				if (reviewed) {
					beingReviewed.add(s);
				}

				if (locked) {
					this.locked.add(s);
				}

				// A processed sample can be reprocessed unless it is reviewed or locked. Being
				// staged also blocks it unless includeStaged is set. Pending is never checked for
				// processed samples.
				boolean shouldReprocess = true;
				shouldReprocess &= !reviewed;
				shouldReprocess &= !locked;
				if (!includeStaged) {
					shouldReprocess &= !staged;
				}
				if (shouldReprocess) {
					reprocess.add(s);
				}
			} else {
				final boolean loading = s.dnaData().isLoading();
				final boolean pending = s.dnaData().isPending();
				final boolean error = s.dnaData().containsError();
				if (loading) {
					this.loading.add(s);
				}
				if (pending) {
					this.pending.add(s);
				}
				// Loading always blocks processing. Pending and staged block it only when their
				// include flag is false.
				boolean shouldProcess = true;
				if (!includePending) {
					shouldProcess &= !pending;
				}
				if (!includeStaged) {
					shouldProcess &= !staged;
				}
				shouldProcess &= !loading;

				if (shouldProcess) {
					if (error) {
						// unprocessed samples with errors are treated as reprocessable
						reprocess.add(s);
					} else {
						toProcess.add(s);
					}
				}
			}
		}
		return this;
	}


}
