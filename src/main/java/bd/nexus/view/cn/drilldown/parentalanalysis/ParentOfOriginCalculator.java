/*
 * Computes parent-of-origin results for a proband's CN, SNP and sequence-variant calls. Callers
 * first feed it parent calls through addLinkedParentCalls and BAF tracks through the two add
 * methods. Calls go to the overlap calculator and BAFs build up in bafsList. calculate then walks
 * each call list. A matching parent call gives an inherited result and is preferred. Otherwise,
 * when proband and parent BAFs both exist and BAF use is allowed, a UPD or standard probe
 * evaluator builds a Bayesian result. Proband sex and chromosome X or Y decide which relationships
 * and calls take part.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.EventSimilarity;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

import org.jetbrains.annotations.Nullable;

public class ParentOfOriginCalculator {

    /**
     * Holds the parent CN and variant calls registered so far and answers overlap queries for each
     * proband call.
     */
    private final ParentOfOriginOverlap overlapCalculator;
    /**
     * BAF tracks for the proband and the parents, appended by the add methods. The probe
     * evaluators built in calculate and calculateUpdParentOfOrigin read from this list.
     */
    private final ArrayList<ParentOfOriginBafs> bafsList;
    private final OrganismInfo organism;
    private final boolean isProbandFemale;
    private final HashSet<String> autosomeNames;
    /**
     * Priors keyed by parental genotype, chosen from the platform name at construction.
     */
    private final Map<ParentsGt, Double> parentGtPriors;

    public ParentOfOriginCalculator(OrganismInfo organism, boolean isProbandFemale, String platform) {
        this.overlapCalculator = new ParentOfOriginOverlap();
        this.bafsList = new ArrayList<>();
        this.organism = organism;
        this.isProbandFemale = isProbandFemale;
        this.autosomeNames = new HashSet<>(Arrays.asList(organism.autosomeChromosomeNames()));
        this.parentGtPriors = ParentGtPriors.createParentGtPriors(platform);
    }

    /**
     * Adds a proband BAF track only when values exist. The boolean tells the caller whether it is
     * worth adding linked BAFs next.
     */
    boolean addProbandBafsIfAvailable(SamplePlotData.GenomeValues bafValues, ParentOfOriginBafThresholds bafThresholds) {
        final boolean hasBafValues = bafValues != null;
        if (hasBafValues) {
            bafsList.add(new ParentOfOriginBafs(ParentOfOriginRelationship.PROBAND, bafValues, bafThresholds));
        }
        return hasBafValues;
    }

    /**
     * Adds a track only when the linked relationship maps to a parent-of-origin relationship (the
     * mapping can yield null) and values exist. Null or empty zygosity thresholds fall back to
     * ALL_DEFAULT. Returns true only when a track was added.
     */
    boolean addLinkedBafsIfUsable(LinkedRelationship linkedRelationship, SamplePlotData.GenomeValues bafValues, Map<String, String> zgThresholds) {
        boolean isBafNeeded = false;
        ParentOfOriginRelationship relationship = ParentOfOriginRelationship.valueOfLinkedRelationship(linkedRelationship);

        if (relationship != null && bafValues != null) {
            ParentOfOriginBafThresholds bafThresholds = zgThresholds == null || zgThresholds.isEmpty()
                    ? ParentOfOriginBafThresholds.ALL_DEFAULT
                    : new ParentOfOriginBafThresholds(zgThresholds);
            bafsList.add(new ParentOfOriginBafs(relationship, bafValues, bafThresholds));
            isBafNeeded = true;
        }
        return isBafNeeded;
    }

    /**
     * Either argument may be null. Each non-null set is registered with the overlap calculator
     * under the given relationship.
     */
    void addLinkedParentCalls(LinkedRelationship relationship, ValuedGenome<Integer> callsVG, ArrayList<ValuedRegion<IAEVariant>> svCalls) {
        if (callsVG != null) {
            overlapCalculator.addSampleCNCalls(relationship, callsVG);
        }
        if (svCalls != null) {
            overlapCalculator.addSampleVariantCalls(relationship, svCalls);
        }
    }

    /**
     * Returns a map keyed by call. Calls with neither an inherited match nor a probe result are
     * left out. Without both proband and parent BAF tracks, or when includeBaf is false, only
     * inheritance from parent calls is reported.
     */
    Map<CallDetails, ParentOfOriginResult<?>> calculate(List<CallDetails> cnDetailsList, List<CallDetails> snpDetailsList, List<CallDetails> svDetailsList,
                                                        @Nullable ValuedGenome<Integer> snpCalls, Set<LinkedRelationship> parentsPresent, double minimumSimilarityScore, boolean includeBaf) {
        Map<CallDetails, ParentOfOriginResult<?>> detMap = new HashMap<>();
        boolean hasProbandBafs = false;
        boolean hasParentBafs = false;
        for (ParentOfOriginBafs bafs : bafsList) {
            if (ParentOfOriginRelationship.PROBAND.equals(bafs.relationship)) {
                hasProbandBafs = true;
            } else {
                hasParentBafs = true;
            }
        }
        if (!hasProbandBafs) {
            Logger.getLogger(getClass().getName()).info("Unable to calculate parent-of-origin for de novo events: no BAFs available for proband");
        } else if (!hasParentBafs) {
            Logger.getLogger(getClass().getName()).info("Unable to calculate parent-of-origin for de novo events: no BAFs available for parents");
        }

        // A null SNP-call genome is replaced by an empty one, so the CN overlap analysis always
        // has a genome to query.
        final ValuedGenome<Integer> snpCallsOrEmpty = snpCalls == null
                ? new ValuedGenome<>(organism, Collections.emptyMap())
                : snpCalls;
        // Both evaluators are built once and reused for every call in this run, over the same
        // bafsList.
        ParentOfOriginUpdProbeEvaluator updProbeEvaluator = new ParentOfOriginUpdProbeEvaluator(bafsList, parentGtPriors);
        ParentOfOriginStandardProbeEvaluator standardProbeEvaluator = new ParentOfOriginStandardProbeEvaluator(bafsList, parentGtPriors);

        for (CallDetails cnDetails : cnDetailsList) {
            ParentOfOriginOverlap.OverlapAnalysisResult result = overlapCalculator.analyzeCnCall(cnDetails.region, snpCallsOrEmpty);
            InheritedParentOfOrigin inherited = getCNInheritedParentOfOrigin(result.getOverlappingRegions(), cnDetails, minimumSimilarityScore);
            // An inherited result with a non-null inference wins. Probe evaluation is tried only
            // when no parent call matched.
            if (inherited.getInference() != null) {
                ParentOfOriginResult<InheritedParentOfOrigin> inheritedResult = new ParentOfOriginResult<>(inherited, Collections.emptyList());
                detMap.put(cnDetails, inheritedResult);
            } else if (shouldEvaluateProbes(cnDetails) && hasProbandBafs && hasParentBafs && includeBaf) {
                ParentOfOriginEventType eventType = ParentOfOriginEventType.valueOfCnValue(cnDetails.value);
                if (eventType.canCalculateParentOfOrigin()) {
                    // UPD event types go to the UPD evaluator and all others go to the standard
                    // one. Only the CN path also passes color-masked regions.
                    ParentOfOriginProbeEvaluator<?> probeEvaluator = eventType.isUpd() ? updProbeEvaluator : standardProbeEvaluator;
                    ParentOfOriginResult<BayesianParentOfOrigin> poWithProbes = probeEvaluator.calculateParentOfOrigin(eventType, cnDetails.region, result.getExcludedRegions(), result.getColorMaskedRegions(), parentsPresent);
                    detMap.put(cnDetails, poWithProbes);
                }
            }
        }

        // SNP calls never get an inherited result. They get a result only from probe evaluation,
        // and only when the event type supports it and the sex/chromosome rule allows it.
        for (CallDetails snpDetails : snpDetailsList) {
            ParentOfOriginEventType eventType = ParentOfOriginEventType.valueOfSnpValue(snpDetails.value);
            if (eventType.canCalculateParentOfOrigin() && shouldEvaluateProbes(snpDetails)) {
                ParentOfOriginOverlap.OverlapAnalysisResult result = overlapCalculator.analyzeCall(snpDetails.region);
                if (hasProbandBafs && hasParentBafs && includeBaf) {
                    ParentOfOriginProbeEvaluator<?> probeEvaluator = eventType.isUpd() ? updProbeEvaluator : standardProbeEvaluator;
                    ParentOfOriginResult<BayesianParentOfOrigin> poWithProbes = probeEvaluator.calculateParentOfOrigin(eventType, snpDetails.region, result.getExcludedRegions(), parentsPresent);
                    detMap.put(snpDetails, poWithProbes);
                }
            }
        }
        // Sorts the given list in place before matching. Sequence variants only ever get inherited
        // results, never probe-based ones.
        svDetailsList.sort(PerSampleVariantCalls.VARIANT_DETAILS_COMPARATOR);
        for (CallDetails svDetails : svDetailsList) {
            ArrayList<PerSampleVariantMatches> result = overlapCalculator.analyzeSvCall(svDetails);
            InheritedParentOfOrigin inherited = getSeqvarInheritedParentOfOrigin(result, svDetails);
            if (inherited.getInference() != null) {
                ParentOfOriginResult<InheritedParentOfOrigin> inheritedResult = new ParentOfOriginResult<>(inherited, Collections.emptyList());
                detMap.put(svDetails, inheritedResult);
            }
        }

        return detMap;
    }

    /**
     * Runs UPD probe evaluation for one SNP call, using a fresh evaluator over the current BAFs.
     * The event type comes from the call's value, and no BAF-availability check is made here.
     */
    ParentOfOriginResult<BayesianParentOfOrigin> calculateUpdParentOfOrigin(ValuedRegion<Integer> call, Set<LinkedRelationship> parentsPresent) {
        ParentOfOriginOverlap.OverlapAnalysisResult overlapResult = overlapCalculator.analyzeCall(call.getRegion());
        ParentOfOriginUpdProbeEvaluator probeEvaluator = new ParentOfOriginUpdProbeEvaluator(bafsList, parentGtPriors);
        return probeEvaluator.calculateParentOfOrigin(ParentOfOriginEventType.valueOfSnpValue(call.getValue()), call.getRegion(), overlapResult.getExcludedRegions(), parentsPresent);
    }

    /**
     * Collects each parent relationship that has a call whose copy number could explain the
     * proband's gain or loss and whose region similarity is strictly above minimumSimilarityScore.
     * Example: with a threshold of 0.5, a score of 0.5 is rejected and 0.51 adds the relationship.
     * An empty set still yields a result object.
     */
    private InheritedParentOfOrigin getCNInheritedParentOfOrigin(ArrayList<PerSampleMatches> overlappingRegions, CallDetails details, double minimumSimilarityScore) {
        LinkedCNFilterCalculator.ProbandCopyNumber probandCopyNumber = details.gain ? LinkedCNFilterCalculator.ProbandCopyNumber.GAIN : LinkedCNFilterCalculator.ProbandCopyNumber.LOSS;
        EnumSet<ParentOfOriginRelationship> relationshipSet = EnumSet.noneOf(ParentOfOriginRelationship.class);
        for (PerSampleMatches perSampleMatches : overlappingRegions) {
            ParentOfOriginRelationship relationship = ParentOfOriginRelationship.valueOfLinkedRelationship(perSampleMatches.perSampleCalls.relationship);
            if (shouldComputeInherited(details.region.chromName(), relationship, isProbandFemale)) {
                for (ValuedRegion<Integer> overlappingRegion : perSampleMatches.foundCalls) {
                    if (probandCopyNumber.maybeFromParent(overlappingRegion.getValue())) {
                        double eventScore = EventSimilarity.regionScore(details.region, overlappingRegion.getRegion());
                        if (eventScore > minimumSimilarityScore) {
                            relationshipSet.add(relationship);
                        }
                    }
                }

            }
        }
        return new InheritedParentOfOrigin.CNInheritedParentOfOrigin(relationshipSet);
    }

    /**
     * A relationship counts when its sample has any matching variant and the sex/chromosome rule
     * allows it. The zygosity passed on is read from the call's own sequence variant sample.
     */
    private InheritedParentOfOrigin getSeqvarInheritedParentOfOrigin(ArrayList<PerSampleVariantMatches> matchingVariants, CallDetails details) {
        EnumSet<ParentOfOriginRelationship> relationshipSet = EnumSet.noneOf(ParentOfOriginRelationship.class);
        for (PerSampleVariantMatches perSampleMatches : matchingVariants) {
            ParentOfOriginRelationship relationship = ParentOfOriginRelationship.valueOfLinkedRelationship(perSampleMatches.perSampleCalls.relationship);
            if (shouldComputeInherited(details.region.chromName(), relationship, isProbandFemale) && !perSampleMatches.foundCalls.isEmpty()) {
                relationshipSet.add(relationship);
            }
        }
        return new InheritedParentOfOrigin.SeqVarInheritedParentOfOrigin(relationshipSet, details.sequenceVariant.getParent().getSample().getZygosity());
    }

    private boolean isAutosome(CallDetails details) {
        return autosomeNames.contains(details.region.chromName());
    }

    /**
     * Excludes chrY entirely, and excludes chrX for a male proband's father, since a son's X comes
     * from the mother. Names are matched case-insensitively. Example: a male proband with chrX and
     * FATHER gives bothMale true and isChrX true, so false. The same call with MOTHER gives true.
     */
    private static boolean shouldComputeInherited(String chromName, ParentOfOriginRelationship relationship, boolean isProbandFemale) {
        final boolean isChrX = chromName.equalsIgnoreCase("chrX");
        final boolean isChrY = chromName.equalsIgnoreCase("chrY");
        final boolean bothMale = !isProbandFemale && relationship == ParentOfOriginRelationship.FATHER;
        return !isChrY && (!bothMale || !isChrX);
    }

    /**
     * Probes are evaluated for a female proband on any chromosome. For a male proband, they are
     * evaluated only on autosomes or for UPD SNP calls.
     */
    private boolean shouldEvaluateProbes(CallDetails details) {
        return isProbandFemale || isAutosome(details) || isUpd(details);
    }

    /**
     * Only SNP calls can be UPD; CN and sequence-variant calls return false.
     */
    private boolean isUpd(CallDetails details) {
        if (details.callType == CallDetails.CallType.SNP) {
            ParentOfOriginEventType eventType = ParentOfOriginEventType.valueOfSnpValue(details.value);
            return eventType.isUpd();
        }
        return false;
    }

    /**
     * For CN or SNP calls whose event type supports parent-of-origin, clears the colors of proband
     * probes inside the region. The color entry is selected by the region's chromosome number.
     * Other call types, or event types that cannot be calculated, leave colors unchanged.
     */
    void resetParentOfOriginProbeColors(CallDetails.CallType callType, Integer callValue, ChromosomeRegion callRegion, ParentOfOriginProbeColors[] probeColors) {
        ParentOfOriginEventType eventType = null;
        if (callType == CallDetails.CallType.CN) {
            eventType = ParentOfOriginEventType.valueOfCnValue(callValue);
        } else if (callType == CallDetails.CallType.SNP) {
            eventType = ParentOfOriginEventType.valueOfSnpValue(callValue);
        }
        if (eventType != null && eventType.canCalculateParentOfOrigin()) {
            for (ParentOfOriginBafs bafs : bafsList) {
                if (bafs.relationship == ParentOfOriginRelationship.PROBAND) {
                    ParentOfOriginProbeColors parentOfOriginColors = probeColors[callRegion.chromosome()];
                    ParentOfOriginProbes probes = bafs.findProbes(callRegion);
                    for (int probeIndex : probes.probeIndices) {
                        parentOfOriginColors.resetColor(probeIndex);
                    }
                }
            }
        }
    }
}
