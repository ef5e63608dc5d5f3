/*
 * Scores probes with trio genotype probability tables chosen by event type, combining parent
 * genotype priors, and wraps the Bayes factor in a de novo result. Events with BAF imbalance are
 * scored under both an ISO and a HET table, whose per-parent products are summed. Other events use
 * the homozygous table alone.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The ParentOfOriginProb entries supply the maternal and paternal probabilities through
 * getMaternal and getPaternal.
 */
class ParentOfOriginStandardProbeEvaluator extends ParentOfOriginProbeEvaluator<ParentOfOriginProb> {
  ParentOfOriginStandardProbeEvaluator(ArrayList<ParentOfOriginBafs> bafsList, Map<ParentsGt, Double> parentGtPriors) {
    super(bafsList, parentGtPriors);
  }

  @Override
  DeNovoParentOfOrigin makeParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary, Set<LinkedRelationship> parentsPresent) {
    // Fewer than two linked parents, including an empty set, gives the presumed de novo variant.
    if( parentsPresent.size() < 2 ) {
      return  new PresumedDeNovoParentOfOrigin(inference, bayesFactorMatVsPat, probesSummary);
    } else {
      return new DeNovoParentOfOrigin(inference, bayesFactorMatVsPat, probesSummary);
    }
  }

  @Override
  EventResult computeEventLogProbs(
      final ParentOfOriginEventType eventType,
      final ArrayList<ParentOfOriginProbes> probesList,
      final TreeMap<Integer, Integer> excludedRegions,
      final TreeMap<Integer, Integer> colorMaskedRegions) {

    if (eventType.hasBafImbalance()) {

      // Call ISO model and HET model, then combine their results
      final EventResult isoResult =
          computeEventProbsForModel(
              eventType,
              probesList,
              excludedRegions,
              colorMaskedRegions,
              ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_ISO_IMBALANCE);

      final EventResult hetResult =
          computeEventProbsForModel(
              eventType,
              probesList,
              excludedRegions,
              colorMaskedRegions,
              ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_HET_IMBALANCE);

      return combineImbalanceIsoHetResult(isoResult, hetResult);

    } else {
      // Only one model to call
      return computeEventProbsForModel(
          eventType,
          probesList,
          excludedRegions,
          colorMaskedRegions,
          ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_HOMOZYGOUS);
    }
  }

  /**
   * Adds the ISO and HET products per parent to form the combined inputs for the Bayes factor. It
   * then takes the probe list and summary from whichever model better explains the favoured
   * parent. Example: iso mat 0.6, het mat 0.2, iso pat 0.1 and het pat 0.3 give matP 0.8 over patP
   * 0.4. Maternal is favoured, and ISO (0.6 > 0.2) supplies the probes.
   */
  private EventResult combineImbalanceIsoHetResult(
      EventResult isoResult, EventResult hetResult) {

    final BigDecimal matProbIso = isoResult.getEventMatProb();
    final BigDecimal patProbIso = isoResult.getEventPatProb();
    final BigDecimal matProbHet = hetResult.getEventMatProb();
    final BigDecimal patProbHet = hetResult.getEventPatProb();
    final BigDecimal matP = matProbIso.add(matProbHet);
    final BigDecimal patP = patProbIso.add(patProbHet);

    // Both comparisons are strict, so a parent tie counts as paternal and an ISO/HET tie picks
    // HET.
    final boolean favorsMat = matP.compareTo(patP) > 0;
    final boolean favorsIso;
    if (favorsMat) {
      favorsIso = matProbIso.compareTo(matProbHet) > 0;
    } else {
      favorsIso = patProbIso.compareTo(patProbHet) > 0;
    }

    final List<ProbeInfo> probeInfos;
    final ProbesSummary probesSummary;
    if (favorsIso) {
      probeInfos = isoResult.getProbeInfos();
      probesSummary = isoResult.getProbesSummary();
    } else {
      probeInfos = hetResult.getProbeInfos();
      probesSummary = hetResult.getProbesSummary();
    }

    return new EventResult(
        matP,
        patP,
        probeInfos,
        probesSummary);
  }

  @Override
  ParentProbs computeProbeProbs(
      ParentOfOriginEventType eventType,
      Map<TrioGt, ParentOfOriginProb> probandGivenParents,
      ProbeGt probandGenotype,
      ProbeGt motherGenotype,
      ProbeGt fatherGenotype) {

    // Five genotype states each for proband, mother and father
    final double NUMBER_OF_POSSIBLE_TRIOS = Math.pow(5.0, 3.0);
    // Both lookups share the trio genotypes, priors and table; only the accessor choosing the
    // maternal or paternal entry differs.
    final double maternalP =
        TrioGtProbabilityLookup.lookupProbability(probandGenotype,
            motherGenotype,
            fatherGenotype,
            ParentOfOriginProb::getMaternal,
            parentGtPriors,
            probandGivenParents,
            NUMBER_OF_POSSIBLE_TRIOS);

    final double paternalP =
        TrioGtProbabilityLookup.lookupProbability(probandGenotype,
            motherGenotype,
            fatherGenotype,
            ParentOfOriginProb::getPaternal,
            parentGtPriors,
            probandGivenParents,
            NUMBER_OF_POSSIBLE_TRIOS);

    return new ParentProbs(maternalP, paternalP);
  }
}
