/*
 * Extends the per-call track bundle with three copy-number tracks: confidence scores, ACMG
 * interpretations and VCF filter tags. Instances come only from the Lombok builder over the
 * private constructor. The wider insert and the overriding delete edit all thirteen tracks at one
 * index, so the new tracks stay aligned with the ten inherited ones.
 */
package bd.nexus.view.cn.drilldown.vgs;

import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.Notes;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

import lombok.Builder;
import lombok.Getter;

@Getter
public class CnVgBundle extends CallDataVgBundle {

    ValuedGenome<Double> confidenceScores;
    ValuedGenome<AcmgInterpretation> acmgScoreValues;
    ValuedGenome<String> vcfFilterTags;

    /**
     * The builder property for the preclassification track is named preClassifications, and its
     * value is stored in the inherited preclassifications field.
     */
    @Builder
    private CnVgBundle(
            final ValuedGenome<Integer> calls,
            final ValuedGenome<Double> aberrantCellFractions,
            final ValuedGenome<Integer> mosaicCalls,
            final ValuedGenome<ClassificationRef> classifications,
            final ValuedGenome<String> preClassifications,
            final ValuedGenome<Notes> notes,
            final ValuedGenome<Notes> variantInterp,
            final ValuedGenome<Notes> auditLogs,
            final ValuedGenome<Boolean> markedEvents,
            final ValuedGenome<String> relevantGenes,
            final ValuedGenome<Double> confidenceScores,
            final ValuedGenome<AcmgInterpretation> acmgScoreValues,
            final ValuedGenome<String> vcfFilterTags) {

        super(calls, aberrantCellFractions, mosaicCalls, classifications,
                preClassifications, notes, variantInterp, auditLogs, markedEvents,
                relevantGenes);

        this.confidenceScores = confidenceScores;
        this.acmgScoreValues = acmgScoreValues;
        this.vcfFilterTags = vcfFilterTags;
    }

    /**
     * Overloads rather than overrides the base insert. It inserts into the inherited ten tracks
     * first, then into the three extra tracks on the call's chromosome at callIndex. Use this form
     * on a CnVgBundle so that all thirteen tracks receive an entry.
     */
    public void insert(
            final int callIndex,
            final ValuedRegion<Integer> call,
            final ValuedRegion<Notes> noteReg,
            final ValuedRegion<Notes> variantInterpReg,
            final ValuedRegion<Notes> auditReg,
            final ValuedRegion<Boolean> selectReg,
            final ValuedRegion<ClassificationRef> classificationReg,
            final ValuedRegion<String> preClassificationReg,
            final ValuedRegion<Double> newFraction,
            final ValuedRegion<Integer> newMosaic,
            final ValuedRegion<String> newRelevantGenes,
            final ValuedRegion<Double> newConfScore,
            final ValuedRegion<AcmgInterpretation> newAcmg,
            final ValuedRegion<String> newFilter) {

        super.insert(callIndex, call, noteReg, variantInterpReg, auditReg, selectReg, classificationReg, preClassificationReg, newFraction, newMosaic, newRelevantGenes);

        final int chrom = call.chromosome();
        insert(getConfidenceScores(), chrom, callIndex, newConfScore);
        insert(getAcmgScoreValues(), chrom, callIndex, newAcmg);
        insert(getVcfFilterTags(), chrom, callIndex, newFilter);
    }

    /**
     * Widens the inherited package-private delete to public. The base tracks are removed first and
     * then the three extra ones, so one call drops the index from all thirteen tracks.
     */
    @Override
    public void delete(final int chrom, final int index) {
        super.delete(chrom, index);

        delete(confidenceScores, chrom, index);
        delete(acmgScoreValues, chrom, index);
        delete(vcfFilterTags, chrom, index);
    }

    /**
     * Uses the same delete-then-insert replacement as the inherited setters, applied to the
     * confidence track only.
     */
    public void setConfidenceScore(final int chrom, final int index, final ValuedRegion<Double> newConfReg) {
        delete(confidenceScores, chrom, index);
        insert(confidenceScores, chrom, index, newConfReg);
    }
}
