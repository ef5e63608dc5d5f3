/*
 * Declares a call-data bundle whose builder-only constructor takes ten per-call genomes and passes
 * them unchanged, in the same order, to CallDataVgBundle. Its insert and delete overrides forward
 * every argument straight to the superclass, so the class adds no behaviour of its own.
 */
package bd.nexus.view.cn.drilldown.vgs;

import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.Notes;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

import lombok.Builder;

public class SnpVgBundle extends CallDataVgBundle {
	/**
	 * Lombok generates a static builder() from this private constructor, so the builder is the
	 * only way to construct one from outside the class; any genome not set on the builder arrives
	 * as null.
	 */
	@Builder
	private SnpVgBundle(ValuedGenome<Integer> calls,
						ValuedGenome<Double> aberrantCellFractions,
						ValuedGenome<Integer> mosaicCalls,
						ValuedGenome<ClassificationRef> classifications,
						ValuedGenome<String> preClassifications,
						ValuedGenome<Notes> notes,
						ValuedGenome<Notes> variantInterp,
						ValuedGenome<Notes> auditLogs,
						ValuedGenome<Boolean> markedEvents,
						ValuedGenome<String> relevantGenes) {
		super(calls, aberrantCellFractions, mosaicCalls, classifications, preClassifications,
			  notes, variantInterp, auditLogs, markedEvents, relevantGenes);
	}

	@Override
	public void insert(int callIndex, ValuedRegion<Integer> call, ValuedRegion<Notes> noteReg,
						   ValuedRegion<Notes> variantInterpReg, ValuedRegion<Notes> auditReg,
						   ValuedRegion<Boolean> selectReg, ValuedRegion<ClassificationRef> classificationReg,
						   ValuedRegion<String> preClassificationReg, ValuedRegion<Double> newFraction,
						   ValuedRegion<Integer> newMosaic, ValuedRegion<String> newRelevantGenes) {
		// Arguments are forwarded positionally, so they must stay in the superclass's parameter
		// order.
		super.insert(callIndex, call, noteReg, variantInterpReg, auditReg, selectReg, classificationReg,
					 preClassificationReg, newFraction, newMosaic, newRelevantGenes);
	}

	@Override
	public void delete(int chrom, int index) {
		super.delete(chrom, index);
	}

}
