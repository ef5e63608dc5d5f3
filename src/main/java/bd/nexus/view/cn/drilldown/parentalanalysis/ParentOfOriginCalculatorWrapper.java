/*
 * Drives a parent-of-origin calculator for one proband. runLinkedBafVerification registers each
 * parent sample's calls and BAFs with the calculator, verifies those parents' BAFs, and stores the
 * result. calculateParentOfOrigin must run afterwards, because it reads that stored result to
 * decide whether BAF-based probe evaluation is allowed. Only FATHER and MOTHER linked samples take
 * part. Timings and verification details are logged.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LinkedSampleCreator;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

import org.jetbrains.annotations.Nullable;

public class ParentOfOriginCalculatorWrapper {

    /**
     * Shared result, built with a false flag and an empty detail list, returned when no parent
     * sample's BAFs were added.
     */
    private static final LinkedBafResult EMPTY_BAF_RESULT = new LinkedBafResult(false, Collections.emptyList());
    private final Logger logger;
    private final ParentOfOriginCalculator parentOfOriginCalculator;
    private final List<LinkedSampleCreator> linkedSamples;
    private final ValuedGenome<Integer> probandCnCallsVG;
    @Nullable
    private final ValuedGenome<Integer> probandSnpCallsVG;
    private final SamplePlotData probandPlotData;
    private final ParentOfOriginBafThresholds originBafThresholds;
    private final LinkedBafThresholds verificationBafThresholds;
    private final OrganismInfo organism;
    private final boolean isProbandFemale;

    /**
     * Null until runLinkedBafVerification runs. calculateParentOfOrigin dereferences it whenever
     * originBafThresholds is non-null.
     */
    private LinkedBafResult bafVerification;

    public ParentOfOriginCalculatorWrapper(ParentOfOriginCalculator parentOfOriginCalculator, List<LinkedSampleCreator> linkedSamples,
                                           ValuedGenome<Integer> probandCnCallsVG, @Nullable ValuedGenome<Integer> probandSnpCallsVG,
                                           SamplePlotData probandPlotData, ParentOfOriginBafThresholds originBafThresholds,
                                           LinkedBafThresholds verificationBafThresholds, OrganismInfo organism, boolean isProbandFemale) {
        this.logger = Logger.getLogger(getClass().getName());
        this.parentOfOriginCalculator = parentOfOriginCalculator;
        this.linkedSamples = linkedSamples;
        this.probandCnCallsVG = probandCnCallsVG;
        this.probandSnpCallsVG = probandSnpCallsVG;
        this.probandPlotData = probandPlotData;
        this.originBafThresholds = originBafThresholds;
        this.verificationBafThresholds = verificationBafThresholds;
        this.organism = organism;
        this.isProbandFemale = isProbandFemale;

        this.bafVerification = null;
    }


    public void runLinkedBafVerification() {
        long startTime = System.currentTimeMillis();
        // Registration with the calculator happens inside this call, so it also fills the
        // calculator's calls and BAF tracks.
        Set<String> linkedSamplesToVerify = getLinkedSamplesToVerify(this.parentOfOriginCalculator);
        this.bafVerification = verifyLinkedBafs(linkedSamplesToVerify);
        double time = (System.currentTimeMillis() - startTime) / 1000.0;
        this.logger.info("LinkedBafVerification: calculation required " + time + " secs");
        for (String detail : this.bafVerification.getDetails()) {
            this.logger.info("LinkedBafVerification: " + detail);
        }
    }

    LinkedBafResult getBafVerificationResult() {
        return this.bafVerification;
    }

    /**
     * For each parent sample, adds its CN and variant calls, then the proband BAFs, then the
     * parent's BAFs. The proband step runs once per parent. If the proband has no SNP values,
     * every parent's BAFs are skipped while their calls are still added. Returns the names of
     * samples whose BAFs were added.
     */
    private Set<String> getLinkedSamplesToVerify(ParentOfOriginCalculator parentOfOriginCalculator) {
        HashSet<String> linkedSamplesUsedByCalculator = new HashSet<>();
        for (LinkedSampleCreator linkedSample : this.linkedSamples) {
            LinkedRelationship linkedRelationship = linkedSample.getRelationship();
            if (linkedRelationship == LinkedRelationship.FATHER || linkedRelationship == LinkedRelationship.MOTHER) {
                parentOfOriginCalculator.addLinkedParentCalls(linkedRelationship, linkedSample.getCnCalls(), linkedSample.getSvCallVariants());
                if (parentOfOriginCalculator.addProbandBafsIfAvailable(this.probandPlotData.getSnpValues(), this.originBafThresholds)) {
                    Map<String, String> zgThresholds = linkedSample.getZgThresholds();
                    SamplePlotData.GenomeValues snpValues = linkedSample.getPlotData().getSnpValues();
                    if (parentOfOriginCalculator.addLinkedBafsIfUsable(linkedRelationship, snpValues, zgThresholds)) {
                        linkedSamplesUsedByCalculator.add(linkedSample.getName());
                    }
                }
            }
        }
        return linkedSamplesUsedByCalculator;
    }

    Map<CallDetails, ParentOfOriginResult<?>> calculateParentOfOrigin(List<CallDetails> cnDetails, List<CallDetails> snpDetails, List<CallDetails> svDetails, double minimumSimilarityScore) {
        long startTime = System.currentTimeMillis();
        // BAFs are used only when origin thresholds exist and the stored verification reports
        // success.
        Map<CallDetails, ParentOfOriginResult<?>> result = parentOfOriginCalculator.calculate(cnDetails, snpDetails, svDetails, this.probandSnpCallsVG, getParentRelationships(), minimumSimilarityScore, originBafThresholds != null &&  this.bafVerification.isVerified());
        double time = (System.currentTimeMillis() - startTime) / 1000.0;
        this.logger.info("Calculated ParentOfOrigin: " + time + " secs");
        return result;
    }

    void resetParentOfOrigin(CallDetails.CallType callType, Integer callValue, ChromosomeRegion callRegion) {
        // Passes the proband's probe color array, which the calculator indexes by chromosome
        // number.
        parentOfOriginCalculator.resetParentOfOriginProbeColors(callType, callValue, callRegion, this.probandPlotData.getParentOfOriginProbeColors());
    }

    /**
     * Requests verification only for samples whose BAFs the calculator accepted. Each sample's
     * thresholds fall back to ALL_DEFAULT when absent or empty. An empty set skips verification
     * and returns the shared empty result.
     */
    private LinkedBafResult verifyLinkedBafs(Set<String> linkedSamplesToVerify) {
        if (!linkedSamplesToVerify.isEmpty()) {
            LinkedBafVerification linkedBafVerification = new LinkedBafVerification(this.organism, this.isProbandFemale,
                    this.verificationBafThresholds, this.probandPlotData.getSnpValues(), this.probandCnCallsVG, this.probandSnpCallsVG);
            for (LinkedSampleCreator ls : this.linkedSamples) {
                if (linkedSamplesToVerify.contains(ls.getName())) {
                    Map<String, String> zgThresholds = ls.getZgThresholds();
                    LinkedBafThresholds bafThresholds = zgThresholds == null || zgThresholds.isEmpty()
                            ? LinkedBafThresholds.ALL_DEFAULT
                            : new LinkedBafThresholds(zgThresholds);

                    linkedBafVerification.requestVerificationFor(ls.getName(), ls.getRelationship(), ls.getSample().isFemale(),
                            bafThresholds, ls.getPlotData().getSnpValues(), ls.getCnCalls(), ls.getZgCalls());
                }
            }
            return linkedBafVerification.calculate();
        } else {
            return EMPTY_BAF_RESULT;
        }
    }

    /**
     * Collects the distinct parent relationships among linked samples, so the set holds at most
     * FATHER and MOTHER.
     */
    private Set<LinkedRelationship> getParentRelationships() {
        return this.linkedSamples.stream().map(LinkedSampleCreator::getRelationship).filter(this::isParent).collect(Collectors.toSet());
    }

    private boolean isParent(LinkedRelationship rel) {
        return rel == LinkedRelationship.FATHER || rel == LinkedRelationship.MOTHER;
    }

    /**
     * Uses whichever parents are linked, with no check of BAF verification.
     */
    ParentOfOriginResult<BayesianParentOfOrigin> calculateUpdParentOfOrigin(ValuedRegion<Integer> call) {
        return parentOfOriginCalculator.calculateUpdParentOfOrigin(call, getParentRelationships());
    }
}
