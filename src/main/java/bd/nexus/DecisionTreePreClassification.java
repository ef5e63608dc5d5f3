/*
 * Decides which decision tree names to display for a sample's array, sequence-variant and SV data,
 * and which label to give the pre-classification. The constructor reads the three tree names once,
 * and sameDT records whether every data type the sample has uses one tree. When the trees match,
 * sequence-variant and SV names are shown only if no earlier one is, and one common label is used.
 */
package bd.nexus;

import bd.domainentities.core.Sample;

public class DecisionTreePreClassification {

	private final Sample sample;
	private final String arrayDT;
	private final String seqVarDT;
	private final String svDT;
	private final Boolean sameDT;

	private static final String AUTO_PRE_CLASSIFICATION = "Auto pre-classification";
	private static final String CNV_PRE_CLASSIFICATION = "CNV Auto pre-classification";
	private static final String SEQVAR_PRE_CLASSIFICATION = "SeqVar Auto pre-classification";
	private static final String SV_PRE_CLASSIFICATION = "SV Auto pre-classification";

	public enum preClassType {
		preClassCnv,
		preClassSeqVar,
		preClassSv
	}

	public DecisionTreePreClassification(Sample sample) {
		this.sample = sample;

		arrayDT = sample.dnaData().getArrayDecisionTreeName();
		seqVarDT = sample.dnaData().seqvarData().getSeqVarDecisionTreeName();
		svDT = sample.dnaData().svData().getSvDecisionTreeName();
		// Must run after the three names are assigned, because initializeSameDT reads them.
		sameDT = initializeSameDT();
	}

	boolean shouldDisplayArrayDT() {
		// Hidden when the name is empty or the sample has no array data.
		return !"".equals(arrayDT) && sample.hasArrayData();
	}

	public boolean shouldDisplaySeqVarDT() {
		if (seqVarDT !=null && !seqVarDT.isEmpty()) {
			// When the trees match, the shared name appears only once, so sequence-variant is
			// shown only if array is not.
			if (!isSameDT()) {
				return true;
			} else {
				return !shouldDisplayArrayDT();
			}
		}
		return false;
	}

	public boolean shouldDisplaySvDT() {
		if (svDT !=null && !svDT.isEmpty()) {
			if (!isSameDT()) {
				return true;
			} else {
				// For example, if all three trees match and array is shown, the SV name is hidden.
				return !shouldDisplayArrayDT() && !shouldDisplaySeqVarDT();
			}
		}
		return false;
	}

	public String getArrayDT() {
		return arrayDT;
	}

	public String getSeqVarDT() {
		return seqVarDT;
	}

	public String getSvDT() {
		return svDT;
	}

	public String getPreClassificationName(preClassType type) {
		// Stays "" for a type not listed below when the trees differ.
		String preClassificationName = "";
		if (isSameDT()) {
			preClassificationName = AUTO_PRE_CLASSIFICATION;
		} else {
			if (type == preClassType.preClassCnv) {
				preClassificationName = CNV_PRE_CLASSIFICATION;
			}
			else if (type == preClassType.preClassSeqVar) {
				preClassificationName = SEQVAR_PRE_CLASSIFICATION;
			}
			else if (type == preClassType.preClassSv) {
				preClassificationName = SV_PRE_CLASSIFICATION;
			}
		}
		return preClassificationName;
	}

	public boolean isSameDT() {
    	return this.sameDT;
	}

	/**
	 * Checks array, sequence-variant and SV in that order, comparing each present type's tree with
	 * the last one seen. Types the sample lacks are skipped, and a null name for a present type
	 * means no match. For example, array "X" and sequence-variant "X" give true, but
	 * sequence-variant "Y" gives false. A sample with no data gives true.
	 */
	private boolean initializeSameDT() {
		String runningDT = null;
		if (sample.hasArrayData()) {
			if (this.arrayDT == null) {
				return false;
			}
			runningDT = this.arrayDT;
		}
		if (sample.hasSeqVarData()) {
			if (this.seqVarDT == null || (runningDT != null && !this.seqVarDT.equals(runningDT))) {
				return false;
			}
			runningDT = this.seqVarDT;
		}
		if (sample.hasSvData()) {
			if (this.svDT == null || (runningDT != null && !this.svDT.equals(runningDT))) {
				return false;
			}
		}
		return true;
	}
}
