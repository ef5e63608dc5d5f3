/*
 * Holds parallel genome-wide tracks of per-call data, such as calls, classifications, notes,
 * fractions and mosaic calls. The same chromosome and index refer to one call in every track.
 * insert and delete edit all ten tracks at one index, while the setters replace a single track's
 * entry in place. The static helpers do the per-chromosome list edits, and they require each
 * chromosome's list to be a MutableValuedRegionList.
 */
package bd.nexus.view.cn.drilldown.vgs;

import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.Notes;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionLists;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
class CallDataVgBundle {

    ValuedGenome<Integer> calls;
    /**
     * The only field with a setter, so the whole fraction track can be swapped after construction;
     * the replacement must stay index-aligned with the other nine tracks.
     */
    @Setter ValuedGenome<Double> aberrantCellFractions;
    ValuedGenome<Integer> mosaicCalls;
    ValuedGenome<ClassificationRef> classifications;
    ValuedGenome<String> preclassifications;
    ValuedGenome<Notes> notes;
    ValuedGenome<Notes> variantInterp;
    ValuedGenome<Notes> auditLogs;
    ValuedGenome<Boolean> markedEvents;
    ValuedGenome<String> relevantGenes;

    /**
     * Every track is edited on call.chromosome(), so each other region passed in is placed on the
     * call's chromosome list, and all of them go in at callIndex.
     */
    void insert(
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
            final ValuedRegion<String> newRelevantGenes) {

        final int chrom = call.chromosome();
        insert(calls, chrom, callIndex, call);
        insert(notes, chrom, callIndex, noteReg);
        insert(variantInterp, chrom, callIndex, variantInterpReg);
        insert(auditLogs, chrom, callIndex, auditReg);
        insert(markedEvents, chrom, callIndex, selectReg);
        insert(classifications, chrom, callIndex, classificationReg);
        insert(preclassifications, chrom, callIndex, preClassificationReg);
        insert(aberrantCellFractions, chrom, callIndex, newFraction);
        insert(mosaicCalls, chrom, callIndex, newMosaic);
        insert(relevantGenes, chrom, callIndex, newRelevantGenes);
    }

    /**
     * Removes the same index from all ten tracks, so the tracks stay aligned after the entry is
     * gone.
     */
    void delete(final int chrom, final int index) {
        delete(calls, chrom, index);
        delete(classifications, chrom, index);
        delete(preclassifications, chrom, index);
        delete(notes, chrom, index);
        delete(variantInterp, chrom, index);
        delete(auditLogs, chrom, index);
        delete(markedEvents, chrom, index);
        delete(aberrantCellFractions, chrom, index);
        delete(mosaicCalls, chrom, index);
        delete(relevantGenes, chrom, index);
    }

    /**
     * Deleting and then inserting at the same index swaps one entry in the call track while
     * leaving the other tracks untouched and aligned.
     */
    public void setCallValue(final int chrom, final int index, final ValuedRegion<Integer> newCall) {
        delete(calls, chrom, index);
        insert(calls, chrom, index, newCall);
    }

    public void setMosaic(final int chrom, final int index, final ValuedRegion<Integer> newMosaicVr) {
        delete(mosaicCalls, chrom, index);
        insert(mosaicCalls, chrom, index, newMosaicVr);
    }

    public void setAberrantCellFraction(final int chrom,
                                        final int index,
                                        final ValuedRegion<Double> newAbReg) {

        delete(aberrantCellFractions, chrom, index);
        insert(aberrantCellFractions, chrom, index, newAbReg);
    }

    /**
     * Casts to the raw MutableValuedRegionList so the two helpers can edit a track of any value
     * type; a chromosome list of another type fails here with ClassCastException.
     */
    static <T> void delete(final ValuedGenome<T> vg, final int chrom, final int index) {
        ((ValuedRegionLists.MutableValuedRegionList) vg.get(chrom)).delete(index);
    }

    static <T> void insert(final ValuedGenome<T> vg,
                           final int chrom,
                           final int index,
                           final ValuedRegion<T> x) {

        ((ValuedRegionLists.MutableValuedRegionList) vg.get(chrom)).insert(index, x);
    }
}
