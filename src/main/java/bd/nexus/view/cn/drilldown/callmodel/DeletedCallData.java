/*
 * Holds a sample's deleted copy-number and SNP calls, reusing SampleCallData but building its
 * bundles from the deleted tracks of SampleVGs. initVGs fills calls, notes, variant
 * interpretations and audit logs from those tracks and gives every other track an empty mutable
 * genome, while sequence-variant data is left unset or empty. addDetail adds a call to this data
 * after the existing calls on its chromosome and appends an audit line saying why it was removed.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.Sample;
import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.vgs.CnVgBundle;
import bd.nexus.view.cn.drilldown.vgs.SnpVgBundle;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;

public class DeletedCallData extends SampleCallData {

  public DeletedCallData(Sample sample, OrganismInfo organism, SampleVGs sampleVGs) {
    super(sample, organism, sampleVGs);
  }

  @Override
  protected void initVGs(SampleVGs sampleVGs) {
    // Only calls, notes, variant interpretations and audit logs carry deleted data; markings,
    // classifications, mosaic, confidence, filter tags and the rest start empty but mutable, so
    // entries can later be written into them.
    cnVgs = CnVgBundle.builder()
        .calls(sampleVGs.getDeletedCalls())
        .aberrantCellFractions(createMutableEmpty())
        .mosaicCalls(createMutableEmpty())
        .confidenceScores(createMutableEmpty())
        .notes(sampleVGs.getDeletedNotes())
        .variantInterp(sampleVGs.getDeletedVariantInterp())
        .auditLogs(sampleVGs.getDeletedAuditLogs())
        .markedEvents(createMutableEmpty())
        .relevantGenes(createMutableEmpty())
        .vcfFilterTags(createMutableEmpty())
        .classifications(createMutableEmpty())
        .preClassifications(createMutableEmpty())
        .acmgScoreValues(createMutableEmpty())
        .build();

    // The SNP bundle has no confidence-score, VCF filter-tag or ACMG tracks, unlike the
    // copy-number bundle above.
    snpVgs = SnpVgBundle.builder()
        .calls(sampleVGs.getDeletedSnpCalls())
        .aberrantCellFractions(createMutableEmpty())
        .mosaicCalls(createMutableEmpty())
        .notes(sampleVGs.getDeletedSnpNotes())
        .variantInterp(sampleVGs.getDeletedSnpVariantInterp())
        .auditLogs(sampleVGs.getDeletedSnpAuditLogs())
        .markedEvents(createMutableEmpty())
        .relevantGenes(createMutableEmpty())
        .classifications(createMutableEmpty())
        .preClassifications(createMutableEmpty())
        .build();

    // Sequence variants have no deleted form here, so code reading seqVarEvents or seqVarList on
    // this object has to allow for null.
    seqVarEvents = null;
    seqVarList = null;
    seqVarNotesAndClassifications = GenomeData.empty();
  }

  /**
   * Builds a genome over the organism with empty region lists and returns its mutable form; the
   * raw constructor call leaves the type argument unchecked.
   */
  private <T> ValuedGenome<T> createMutableEmpty() {
    return new ValuedGenome(organism, ValuedRegionLists.<T>createEmpty(organism)).asMutable();
  }

  @Override
  protected Change updateOverlappingAOH(ChromosomeRegion reg) {
    return Change.EMPTY_CHANGE;
  }

  /**
   * Inserts det into allDetails at index, then writes its values into the CN or SNP tracks. The
   * call index is the number of calls already on that chromosome, e.g. 3 existing CN calls there
   * gives callIndex 3, one past the last, and det keeps that index. The returned Change reports
   * the insertion at index.
   */
  public Change addDetail(int index, CallDetails det, String reason) {
    allDetails.add(index, det);
    // The raw cast lets an IntRegion holding the call's region and value pass as a
    // ValuedRegion<Integer>.
    ValuedRegion<Integer> callReg = (ValuedRegion) new IntRegion(det.region, det.value);
    int callIndex = -1;
    switch (det.callType) {
      case CN:
        callIndex = cnVgs.getCalls().get(det.region.chromosome()).size();
        det.callIndex = callIndex;

        // Accepted and unused VCF filter tags are handed together to serializeSetWithAddition and
        // stored as one serialized value.
        insertVG(det.callType, callIndex, callReg, det.getNotes(),det.getVariantInterpretation(), det.getAudit(),
            det.eventMarked, det.mosaic, det.getClassificationRef(), det.preclassification, det.acmgInterpretation, det.relevantGenes,
            VcfFilterTag.serializeSetWithAddition(det.acceptedVcfFilterTags, det.unusedVcfFilterTags));

        updateOverlappingAOH(callReg.getRegion());
        break;
      case SNP:
        callIndex = snpVgs.getCalls().get(det.region.chromosome()).size();
        det.callIndex = callIndex;
        insertVG(det.callType, callIndex, callReg, det.getNotes(), det.getVariantInterpretation(), det.getAudit(),
            det.eventMarked, det.mosaic, det.getClassificationRef(), det.preclassification, det.acmgInterpretation, det.relevantGenes,
            VcfFilterTag.serializeSetWithAddition(det.acceptedVcfFilterTags, det.unusedVcfFilterTags));
        break;

      // Sequence-variant details are rejected, and any other call type throws
      // IllegalStateException naming that type.
      case SEQVAR:
        throw new UnsupportedOperationException("SEQ-VAR-TBC: addDetail() not yet implemented for SeqVar");
      default:
        throw new IllegalStateException(det.callType + "");
    }

    // The reason is placed verbatim after "removed", so a reason of "by user" yields text ending
    // in "removed by user".
    String auditText = String.format("%s call region at %s removed %s", det.strValue(), det.region, reason);
    det.addAudit(auditText);

    return Change.addedIndex(index);
  }
}
