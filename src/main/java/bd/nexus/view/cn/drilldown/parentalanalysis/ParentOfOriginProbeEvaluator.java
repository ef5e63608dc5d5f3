/*
 * Computes a Bayes factor for whether a copy-number event in a region came from the mother or the
 * father. calculateParentOfOrigin gathers each sample's probes in the region and has a subclass
 * compute per-parent event probabilities. It turns their ratio into an Inference and has the
 * subclass build the result. computeEventProbsForModel is the shared engine subclasses call. It
 * walks all samples' probes in position order through a merge iterator, keeps positions where
 * genotypes agree and the proband plus a parent are seen, and multiplies the per-probe maternal
 * and paternal probabilities from computeProbeProbs. The iterator classes reuse single mutable
 * instances, so each returned object holds valid data only until the next call.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Value;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
abstract class ParentOfOriginProbeEvaluator<T> {

  /**
   * A 34-digit BigDecimal context keeps long products of per-probe probabilities from underflowing
   * to zero, as a double product could.
   */
  static final MathContext EVENT_PROB_PRECISION = MathContext.DECIMAL128;

  /**
   * Per-sample BAF data; findProbes turns each entry into that sample's probes inside a region,
   * tagged with its relationship.
   */
  private final ArrayList<ParentOfOriginBafs> bafsList;
  /**
   * Priors over parent genotype pairs, read by subclasses when scoring a single probe.
   */
  final Map<ParentsGt, Double> parentGtPriors;

  /**
   * Delegates with an empty colour mask, so every informative probe can appear in the returned
   * probe list.
   */
  ParentOfOriginResult<BayesianParentOfOrigin> calculateParentOfOrigin(
      final ParentOfOriginEventType eventType,
      final ChromosomeRegion region,
      final TreeMap<Integer, Integer> excludedRegions,
      final Set<LinkedRelationship> parentsPresent) {

    return calculateParentOfOrigin(
        eventType,
        region,
        excludedRegions,
        new TreeMap<>(),
        parentsPresent);
  }

  /**
   * excludedRegions remove probes from scoring entirely, while colorMaskedRegions only hide probes
   * from the returned list; both map interval start to interval end.
   */
  ParentOfOriginResult<BayesianParentOfOrigin> calculateParentOfOrigin(
      final ParentOfOriginEventType eventType,
      final ChromosomeRegion region,
      final TreeMap<Integer, Integer> excludedRegions,
      final TreeMap<Integer, Integer> colorMaskedRegions,
      final Set<LinkedRelationship> parentsPresent) {

    final ArrayList<ParentOfOriginProbes> probesList = new ArrayList<>(bafsList.size());
    for (ParentOfOriginBafs bafs : bafsList) {
      probesList.add(bafs.findProbes(region));
    }

    final EventResult eventResult =
        computeEventLogProbs(
            eventType,
            probesList,
            excludedRegions,
            colorMaskedRegions);

    // BigDecimal division throws ArithmeticException on a zero divisor; the products start at one
    // and skip zero per-probe factors.
    final BigDecimal bayesFactorMatVsPat;
    if (eventType.isOriginAlleleLost()) {
      // Lost origin allele: ratio of paternal to maternal event probability
      bayesFactorMatVsPat = eventResult.eventPatProb.divide(eventResult.eventMatProb, EVENT_PROB_PRECISION);
    } else {
      // Otherwise maternal over paternal: eventMatProb 0.8 and eventPatProb 0.2 give a factor of
      // 4.
      bayesFactorMatVsPat = eventResult.eventMatProb.divide(eventResult.eventPatProb, EVENT_PROB_PRECISION);
    }

    final Inference inference = Inference.infer(bayesFactorMatVsPat);

    final List<ProbeInfo> retProbeInfos;
    // Per-probe detail is dropped when the data are insufficient, so the result then carries an
    // empty probe list.
    if (inference != Inference.INSUFFICIENT_DATA) {
      retProbeInfos = eventResult.getProbeInfos();
    } else {
      retProbeInfos = Collections.emptyList();
    }

    BayesianParentOfOrigin bpo = makeParentOfOrigin(inference, bayesFactorMatVsPat, eventResult.probesSummary, parentsPresent);

    return new ParentOfOriginResult<>(
        bpo,
        retProbeInfos);
  }

  /**
   * Subclasses pick the probability table or tables and may call computeEventProbsForModel once
   * per table.
   */
  abstract EventResult computeEventLogProbs(
      final ParentOfOriginEventType eventType,
      final ArrayList<ParentOfOriginProbes> probesList,
      final TreeMap<Integer, Integer> excludedRegions,
      final TreeMap<Integer, Integer> colorMaskedRegions);

  abstract BayesianParentOfOrigin makeParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary, Set<LinkedRelationship> parentsPresent);

  /**
   * Returns one probe's probability under maternal and under paternal origin; motherGenotype or
   * fatherGenotype is null when that parent has no usable probe at the position.
   */
  abstract ParentProbs computeProbeProbs(
      ParentOfOriginEventType eventType,
      Map<TrioGt, T> probandGivenParents,
      ProbeGt probandGenotype,
      ProbeGt motherGenotype,
      ProbeGt fatherGenotype);



  EventResult computeEventProbsForModel(
      final ParentOfOriginEventType eventType,
      final ArrayList<ParentOfOriginProbes> probesList,
      final TreeMap<Integer, Integer> excludedRegions,
      final TreeMap<Integer, Integer> colorMaskedRegions,
      final Map<TrioGt, T> probandGivenParents) {

    final List<ProbeInfo> probeInfos = new ArrayList<>();
    BigDecimal eventMatProb = BigDecimal.ONE;
    BigDecimal eventPatProb = BigDecimal.ONE;
    // Counts probes whose two parent probabilities differ, including colour-masked ones that are
    // not listed.
    int informativeProbesCount = 0;
    int momFullProbesCount = 0;
    int dadFullProbesCount = 0;

    final EnumMap<ParentOfOriginRelationship, ProbeGt> relationshipGenotypes =
        new EnumMap<>(ParentOfOriginRelationship.class);

    // Index of the proband's sample in probesList; if several samples are PROBAND the last wins,
    // and 0 is used when none is.
    int probandIndex = 0;
    for (int i = 0; i < probesList.size(); i++) {
      if (probesList.get(i).relationship == ParentOfOriginRelationship.PROBAND) {
        probandIndex = i;
      }
    }

    ProbePositionIterator probePositionIterator = new ProbePositionIterator(probesList, excludedRegions);
    while (probePositionIterator.hasNext()) {
      final ProbePosition probePosition = probePositionIterator.next();
      // Index into the proband sample's probe list for this position; it keeps its old value when
      // the proband has no probe here, but positions without a proband genotype are skipped below.
      final int probeIndex = probePositionIterator.currentProbandIndex;

      // Cleared per position so genotypes from the previous position cannot leak in.
      relationshipGenotypes.clear();
      boolean areGenotypesConsistentAtPosition = true;
      RelationshipGenotypeIterator relationshipGenotypeIterator = probePosition.relationshipGenotypeIterator();
      // Two samples of one relationship with different genotypes make the position inconsistent;
      // the scan stops at the first clash and the position is not scored.
      while (areGenotypesConsistentAtPosition && relationshipGenotypeIterator.hasNext()) {
        RelationshipGenotype relationshipGenotype = relationshipGenotypeIterator.next();

        final ProbeGt genotype =
            relationshipGenotypes.put(
                relationshipGenotype.relationship,
                relationshipGenotype.genotype);
        if (genotype != null && !genotype.equals(relationshipGenotype.genotype)) {
          areGenotypesConsistentAtPosition = false;
        }
      }

      // Scoring needs the proband and at least one parent; a missing parent is passed on as null.
      if (areGenotypesConsistentAtPosition &&
          probandAndParentPresent(relationshipGenotypes)) {

        final ProbeGt probandGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.PROBAND);
        final ProbeGt motherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.MOTHER);
        final ProbeGt fatherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.FATHER);

        final ParentProbs parentProbs =
            computeProbeProbs(
                eventType,
                probandGivenParents,
                probandGenotype,
                motherGenotype,
                fatherGenotype);
        // A zero probability is skipped, not multiplied in, so one impossible probe cannot zero a
        // whole product.
        if (parentProbs.matProb != 0) {
          eventMatProb = eventMatProb.multiply(new BigDecimal(parentProbs.matProb), EVENT_PROB_PRECISION);
        }
        if (parentProbs.patProb != 0) {
          eventPatProb = eventPatProb.multiply(new BigDecimal(parentProbs.patProb), EVENT_PROB_PRECISION);
        }
        // Equal probabilities scale both products by the same factor and leave their ratio
        // unchanged, so such probes are neither counted nor listed.
        if (parentProbs.matProb != parentProbs.patProb) {
          // Double division: a zero patProb yields an infinite ratio instead of throwing.
          final double matVsPatProb = parentProbs.matProb / parentProbs.patProb;
          // probeIndices maps the probe's place in the region's proband list to the index that
          // ProbeInfo stores.
          final int probeInfoIndex = probesList.get(probandIndex).probeIndices.get(probeIndex);
          final ProbeOriginInterp interpretation = ProbeOriginInterp.interpret(matVsPatProb);

          final ParentOfOriginProbe probe = probesList.get(probandIndex).probes.get(probeIndex);
          // Colour-masked probes still count toward the summary but are left out of the returned
          // list.
          if(!isProbeMasked(probe, colorMaskedRegions)) {
            probeInfos.add(new ProbeInfo(probeInfoIndex, interpretation));
          }

          informativeProbesCount++;
          if (interpretation == ProbeOriginInterp.MOM_FULL) {
            momFullProbesCount++;
          } else if (interpretation == ProbeOriginInterp.DAD_FULL) {
            dadFullProbesCount++;
          }
        }
      }
    }

    final ProbesSummary probesSummary =
        new ProbesSummary(
            informativeProbesCount,
            momFullProbesCount,
            dadFullProbesCount);
    return new EventResult(eventMatProb, eventPatProb, probeInfos, probesSummary);
  }

  /**
   * floorEntry finds the interval with the largest start at or before probe.end; it overlaps when
   * its end reaches probe.start. With {100→200}, probe 150–300 is masked (200 ≥ 150), probe
   * 250–300 is not. Checking only that entry relies on the intervals being disjoint.
   */
  private boolean isProbeMasked(ParentOfOriginProbe probe, TreeMap<Integer, Integer> colorMaskedRegions) {
    Map.Entry<Integer, Integer> lastOverlappingRegion = colorMaskedRegions.floorEntry(probe.end);
    return lastOverlappingRegion != null && lastOverlappingRegion.getValue() >= probe.start;
  }

  /**
   * True when the proband and either parent have a genotype at the position.
   */
  private static boolean probandAndParentPresent(EnumMap<ParentOfOriginRelationship, ProbeGt> relationshipGenotypes) {
    final ProbeGt probandGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.PROBAND);
    final ProbeGt motherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.MOTHER);
    final ProbeGt fatherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.FATHER);
    return probandGenotype != null && (motherGenotype != null || fatherGenotype != null);
  }

  /**
   * Holder returned for every position; it holds no data itself and reads the iterator's current
   * lists through one reused RelationshipGenotypeIterator.
   */
  private static class ProbePosition {
    private final RelationshipGenotypeIterator relationshipGenotypeIteratorToReuse;

    private ProbePosition(ProbePositionIterator probePositionIterator) {
      this.relationshipGenotypeIteratorToReuse = new RelationshipGenotypeIterator(probePositionIterator);
    }

    private RelationshipGenotypeIterator relationshipGenotypeIterator() {
      relationshipGenotypeIteratorToReuse.index = 0; // reset iterator
      return relationshipGenotypeIteratorToReuse;
    }
  }

  /**
   * Mutable pair overwritten by each next() call.
   */
  private static class RelationshipGenotype {
    private ParentOfOriginRelationship relationship;
    private ProbeGt genotype;
  }

  /**
   * Walks the current position's relationship and genotype lists in parallel; next() of the outer
   * iterator adds to both together, so their lengths match.
   */
  private static class RelationshipGenotypeIterator implements Iterator<RelationshipGenotype> {
    private final ProbePositionIterator probePositionIterator;
    private final RelationshipGenotype relationshipGenotypeToReuse = new RelationshipGenotype();
    private int index = 0;

    RelationshipGenotypeIterator(ProbePositionIterator probePositionIterator) {
      this.probePositionIterator = probePositionIterator;
    }

    @Override
    public boolean hasNext() {
      return index < probePositionIterator.relationshipsAtCurrentPosition.size();
    }

    @Override
    public RelationshipGenotype next() {
      relationshipGenotypeToReuse.relationship = probePositionIterator.relationshipsAtCurrentPosition.get(index);
      relationshipGenotypeToReuse.genotype = probePositionIterator.genotypesAtCurrentPosition.get(index);
      index++;
      return relationshipGenotypeToReuse;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Not expecting to remove RelationshipGenotype");
    }
  }

  /**
   * Merges the per-sample probe lists in position order, assuming each list is sorted; each next()
   * groups the head probes of all samples sharing the smallest position and advances those
   * samples.
   */
  private static class ProbePositionIterator implements Iterator<ProbePosition> {
    /**
     * Sentinel meaning no candidate position has been seen yet.
     */
    private static final int UNDEFINED = Integer.MIN_VALUE;
    private final ProbePosition probePositionToReuse = new ProbePosition(this);
    private final ArrayList<ParentOfOriginProbes> probesList;
    /**
     * Per-sample cursor into that sample's probes; iteration ends when every cursor reaches its
     * list's end.
     */
    private final int[] nextProbeIndexes;
    private final ArrayList<ParentOfOriginRelationship> relationshipsAtCurrentPosition;
    private final ArrayList<ProbeGt> genotypesAtCurrentPosition;
    private int currentProbandIndex;
    private final TreeMap<Integer, Integer> excludedRegions;

    ProbePositionIterator(ArrayList<ParentOfOriginProbes> probesList, TreeMap<Integer, Integer> excludedRegions) {
      this.probesList = probesList;
      int nSamples = probesList.size();
      nextProbeIndexes = new int[nSamples];
      relationshipsAtCurrentPosition = new ArrayList<>(nSamples);
      genotypesAtCurrentPosition = new ArrayList<>(nSamples);
      this.excludedRegions = excludedRegions;
    }

    @Override
    public boolean hasNext() {
      for (int sample = 0; sample < nextProbeIndexes.length; sample++) {
        if (nextProbeIndexes[sample] < probesList.get(sample).probes.size()) {
          return true;
        }
      }
      return false;
    }

    @Override
    public ProbePosition next() {
      // First pass: find the smallest position among the samples' next probes using
      // comparePositionTo.
      int bestNextStart = UNDEFINED;
      int bestNextEnd = UNDEFINED;
      for (int sample = 0; sample < nextProbeIndexes.length; sample++) {
        final int nextProbeIndex = nextProbeIndexes[sample];
        final ArrayList<ParentOfOriginProbe> probes = probesList.get(sample).probes;
        if (nextProbeIndex < probes.size()) {
          final ParentOfOriginProbe nextProbe = probes.get(nextProbeIndex);
          if (bestNextStart == UNDEFINED ||
              bestNextEnd == UNDEFINED ||
              nextProbe.comparePositionTo(bestNextStart, bestNextEnd) < 0) {
            bestNextStart = nextProbe.start;
            bestNextEnd = nextProbe.end;
          }
        }
      }

      // Second pass: every sample whose next probe has exactly that position is consumed. Excluded
      // probes still advance the cursor, and the proband index is recorded even if its probe is
      // excluded.
      relationshipsAtCurrentPosition.clear();
      genotypesAtCurrentPosition.clear();
      for (int sample = 0; sample < nextProbeIndexes.length; sample++) {
        final int nextProbeIndex = nextProbeIndexes[sample];
        final ArrayList<ParentOfOriginProbe> probes = probesList.get(sample).probes;
        if (nextProbeIndex < probes.size()) {
          final ParentOfOriginProbe nextProbe = probes.get(nextProbeIndex);
          if (nextProbe.comparePositionTo(bestNextStart, bestNextEnd) == 0) {

            if (isUnmasked(nextProbe, excludedRegions)) {
              relationshipsAtCurrentPosition.add(probesList.get(sample).relationship);
              genotypesAtCurrentPosition.add(nextProbe.genotype);
            }

            if (probesList.get(sample).relationship == ParentOfOriginRelationship.PROBAND) {
              currentProbandIndex = nextProbeIndex;
            }
            // At least the sample that supplied the best position advances, so the iteration
            // always progresses.
            nextProbeIndexes[sample]++;
          }
        }
      }
      // The same holder is returned every time; its contents change on the next call.
      return probePositionToReuse;
    }

    /**
     * Rounds the probe bounds to int and tests overlap against excludedRegions the same way
     * isProbeMasked does.
     */
    boolean isUnmasked(ParentOfOriginProbe probe, TreeMap<Integer, Integer> excludedRegions) {
      int callStart = Math.round(probe.start);
      int callEnd = Math.round(probe.end);

      boolean isUnmasked = true;

      Map.Entry<Integer, Integer> lastOverlappingRegion = excludedRegions.floorEntry(callEnd);
      if (lastOverlappingRegion != null && lastOverlappingRegion.getValue() >= callStart) {
        isUnmasked = false;
      }
      return isUnmasked;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Not expecting to remove ProbePosition");
    }
  }

  @Value
  static class EventResult {
    BigDecimal eventMatProb;
    BigDecimal eventPatProb;
    List<ProbeInfo> probeInfos;
    ProbesSummary probesSummary;
  }

  /**
   * One probe's probability under maternal and under paternal origin.
   */
  @Value
  static class ParentProbs {
    double matProb;
    double patProb;
  }
}
