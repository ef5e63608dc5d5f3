/*
 * Collects per-sample copy-number and structural-variant calls for related samples, then checks a
 * queried region or call against them. The add methods must run before any analyze call, since
 * each analysis walks only the samples already stored. For copy-number regions, analyzeCall builds
 * a fresh match holder per sample, lets PerSampleCalls.findAllMatches fill them, and turns the
 * found calls into a map of clipped overlap spans. analyzeCnCall repeats this with the proband's
 * SNP calls to get a second span map for masking probe colours. analyzeSvCall does the same for
 * variant calls via PerSampleVariantCalls.findAllMatches.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

import org.jetbrains.annotations.NotNull;

class ParentOfOriginOverlap {

    /**
     * Samples accumulate in the order added and are never removed, so the result lists follow that
     * order.
     */
    private final ArrayList<PerSampleCalls> perSampleCNCallsList = new ArrayList<>();
    private final ArrayList<PerSampleVariantCalls> perSampleVariantCallsList = new ArrayList<>();

    void addSampleCNCalls(LinkedRelationship relationship,
                          ValuedGenome<Integer> callsVG) {
        perSampleCNCallsList.add(new PerSampleCalls(relationship, callsVG));
    }

    void addSampleVariantCalls(LinkedRelationship relationship, ArrayList<ValuedRegion<IAEVariant>> svCalls) {
        perSampleVariantCallsList.add(new PerSampleVariantCalls(relationship, svCalls));
    }

    OverlapAnalysisResult analyzeCall(ChromosomeRegion region) {
        // New match holders are made on every call so that one query's matches never carry into
        // the next.
        final ArrayList<PerSampleMatches> perSampleMatchesList = new ArrayList<>(perSampleCNCallsList.size());
        // create a structure to store any found matches
        for (PerSampleCalls perSampleCalls : perSampleCNCallsList) {
            perSampleMatchesList.add(new PerSampleMatches(perSampleCalls));
        }

        // Fills each holder's foundCalls, with 0.0 passed as the last argument.
        PerSampleCalls.findAllMatches(region, perSampleMatchesList,0.0);
        final TreeMap<Integer, Integer> regionsToExclude = getRegionOverlaps(region, perSampleMatchesList);

        return new OverlapAnalysisResult(perSampleMatchesList, regionsToExclude);
    }

    /**
     * The SNP calls are run as one extra proband sample and kept apart from the per-sample
     * matches, so they only feed the colour-mask map; an empty genome gives an empty mask.
     */
    OverlapAnalysisResult analyzeCnCall(ChromosomeRegion region, @NotNull ValuedGenome<Integer> snpCallsOrEmpty) {
        OverlapAnalysisResult result = analyzeCall(region);

        final ArrayList<PerSampleMatches> allelicMatchesList = new ArrayList<>();
        allelicMatchesList.add(new PerSampleMatches(new PerSampleCalls(LinkedRelationship.PROBAND, snpCallsOrEmpty)));
        PerSampleCalls.findAllMatches(region, allelicMatchesList,0.0);
        // regions covered by the proband's SNP calls, used to mask probe coloring
        final TreeMap<Integer, Integer> colorMaskedRegions = getRegionOverlaps(region, allelicMatchesList);

        return new OverlapAnalysisResult(result.getOverlappingRegions(), result.getExcludedRegions(), colorMaskedRegions);
    }


    /**
     * Clips each found call to the queried region and maps the clipped start to the clipped end.
     * For a region 100–500 and a call 50–300, the entry is 100→300. Calls from all samples share
     * one map, so if two clip to the same start, the later one's end replaces the earlier.
     */
    private TreeMap<Integer, Integer> getRegionOverlaps(ChromosomeRegion region,
                                                        ArrayList<PerSampleMatches> perSampleMatchesList) {
        final TreeMap<Integer, Integer> regionOverlaps = new TreeMap<>();

        for (PerSampleMatches perSampleMatches : perSampleMatchesList) {
            for (ValuedRegion<Integer> vr : perSampleMatches.foundCalls) {
                final int overlapStart = (int) Math.max(region.start(), vr.start());
                final int overlapEnd = (int) Math.min(region.end(), vr.end());
                regionOverlaps.put(overlapStart, overlapEnd);
            }
        }

        return regionOverlaps;
    }

    /**
     * Returns one match holder per stored variant sample, in the order they were added.
     */
    ArrayList<PerSampleVariantMatches> analyzeSvCall(CallDetails callDetails) {
        final ArrayList<PerSampleVariantMatches> perSampleMatchesList = new ArrayList<>(perSampleVariantCallsList.size());
        for (PerSampleVariantCalls perSampleCalls : perSampleVariantCallsList) {
            perSampleMatchesList.add(new PerSampleVariantMatches(perSampleCalls));
        }
        PerSampleVariantCalls.findAllMatches(callDetails, perSampleMatchesList);
        return perSampleMatchesList;
    }

    static class OverlapAnalysisResult {

        private final ArrayList<PerSampleMatches> overlappingRegions;
        private final TreeMap<Integer, Integer> excludedRegions;
        private final TreeMap<Integer, Integer> colorMaskedRegions;

        private OverlapAnalysisResult(ArrayList<PerSampleMatches> overlappingRegions,
                                      TreeMap<Integer, Integer> excludedRegions) {
            // Results from plain analyzeCall get an empty colour-mask map rather than null.
            this(overlappingRegions, excludedRegions, new TreeMap<>());
        }

        private OverlapAnalysisResult(ArrayList<PerSampleMatches> overlappingRegions,
                                      TreeMap<Integer, Integer> excludedRegions,
                                      TreeMap<Integer, Integer> colorMaskedRegions) {
            this.overlappingRegions = overlappingRegions;
            this.excludedRegions = excludedRegions;
            this.colorMaskedRegions = colorMaskedRegions;
        }

        TreeMap<Integer, Integer> getExcludedRegions() {
            return excludedRegions;
        }

        TreeMap<Integer, Integer> getColorMaskedRegions() {
            return colorMaskedRegions;
        }

        ArrayList<PerSampleMatches> getOverlappingRegions() {
            return overlappingRegions;
        }

    }
}
