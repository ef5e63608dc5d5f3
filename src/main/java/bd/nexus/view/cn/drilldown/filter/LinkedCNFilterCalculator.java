/*
 * Collects each linked parent's copy number calls and affected status. For every proband call it
 * then finds which parents carry that call and passes them to LinkedInheritance to get the
 * patterns. addLinkedCNCalls must be called for the parents before calculate. Calls for other
 * relationships are ignored, and a second call for the same parent replaces the first. calculate
 * writes its result into each CallDetails.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dnacomputation.score.EventSimilarity;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.CallConstants;

/**
 * Works out which inheritance patterns each copy number call of the proband follows, from the
 * copy number calls of the linked father and mother. A parent carries the call when one of its
 * calls of the same direction overlaps it with a region similarity above the minimum.
 */
public class LinkedCNFilterCalculator {

    /**
     * The direction of a proband's call and which parental copy numbers it may come from.
     */
    public enum ProbandCopyNumber {
        GAIN,
        LOSS;

        public boolean maybeFromParent(int parentValue) {
            // A loss can come from any parental value below NO_CHANGE, while a gain is tested with
            // CallConstants.treatAsGain, so the two directions use different tests.
            return this == GAIN ? CallConstants.treatAsGain(parentValue) : parentValue < CallConstants.NO_CHANGE;
        }
    }

    private final Map<LinkedRelationship, ValuedGenome<Integer>> parentCalls = new EnumMap<>(LinkedRelationship.class);
    /**
     * Only parents added here count. A missing parent makes bothParents false in
     * LinkedInheritance, which rules out de novo and recessive.
     */
    private final Map<LinkedRelationship, AffectedStatus> parentStatus = new EnumMap<>(LinkedRelationship.class);

    public void addLinkedCNCalls(LinkedRelationship relationship, AffectedStatus affectedStatus, ValuedGenome<Integer> calls) {
        if (relationship == LinkedRelationship.FATHER || relationship == LinkedRelationship.MOTHER) {
            parentCalls.put(relationship, calls);
            parentStatus.put(relationship, affectedStatus);
        }
    }

    /**
     * Sets the linked event inheritance of each call to the patterns of toCalculate it follows.
     */
    public void calculate(List<CallDetails> cnCalls, double minimumSimilarityScore, EnumSet<LinkedInheritanceFilter> toCalculate, OrganismInfo organism) {
        for (CallDetails det : cnCalls) {
            // Any call not marked as a gain is treated as a loss.
            ProbandCopyNumber direction = det.gain ? ProbandCopyNumber.GAIN : ProbandCopyNumber.LOSS;
            EnumSet<LinkedRelationship> carriers = EnumSet.noneOf(LinkedRelationship.class);
            for (Map.Entry<LinkedRelationship, ValuedGenome<Integer>> parent : parentCalls.entrySet()) {
                if (carries(parent.getValue(), det, direction, minimumSimilarityScore)) {
                    carriers.add(parent.getKey());
                }
            }
            // A value at or below HOMOZYGOUS_LOSS makes the call biallelic, which allows recessive
            // and rules out dominant.
            boolean homozygousLoss = det.value <= CallConstants.HOMOZYGOUS_LOSS;
            // Only the name chrX, in any case, counts as the X chromosome; a name without the chr
            // prefix does not.
            boolean onChrX = det.region.chromName().equalsIgnoreCase("chrX");
            det.linkedEventInheritance = LinkedInheritance.patterns(toCalculate, carriers, parentStatus, homozygousLoss, onChrX);
        }
    }

    /**
     * A parent carries the call if any one of its overlapping calls has the right direction and a
     * region score strictly above the minimum. A score equal to the minimum does not count.
     */
    private static boolean carries(ValuedGenome<Integer> calls, CallDetails det, ProbandCopyNumber direction, double minimumSimilarityScore) {
        for (ValuedRegion<Integer> call : calls.getOverlapping(det.region)) {
            if (direction.maybeFromParent(call.getValue())
                && EventSimilarity.regionScore(det.region, call.getRegion()) > minimumSimilarityScore) {
                return true;
            }
        }
        return false;
    }
}
