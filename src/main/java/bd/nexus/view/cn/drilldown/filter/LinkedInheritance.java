/*
 * Decides which of de novo, dominant, recessive and X-linked an event fits. It works from the set
 * of carrying parents, the parents' affected statuses, the event's zygosity and its chromosome,
 * then keeps only the requested patterns. Each pattern is tested on its own, so one event can fit
 * several. The keys of parentStatus tell which parents are linked at all.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The inheritance patterns of a proband's event from which linked parents carry it. A parent's
 * affected status, where known, must agree with the pattern: carriers of a dominant event are
 * affected and the others not; the carrying parents of a recessive event are not affected.
 */
final class LinkedInheritance {

    private LinkedInheritance() {
    }

    /**
     * @param biallelic the proband has the event on both copies (homozygous)
     */
    static EnumSet<LinkedInheritanceFilter> patterns(EnumSet<LinkedInheritanceFilter> toCalculate, Set<LinkedRelationship> carriers,
                                                     Map<LinkedRelationship, AffectedStatus> parentStatus, boolean biallelic, boolean onChrX) {
        EnumSet<LinkedInheritanceFilter> patterns = EnumSet.noneOf(LinkedInheritanceFilter.class);
        boolean bothParents = parentStatus.containsKey(LinkedRelationship.FATHER) && parentStatus.containsKey(LinkedRelationship.MOTHER);
        // De novo needs both parents linked, because with a parent missing an empty carrier set
        // proves nothing.
        if (bothParents && carriers.isEmpty()) {
            patterns.add(LinkedInheritanceFilter.DE_NOVO);
        }
        // Dominant needs at least one carrier, an event on a single copy, and statuses that agree.
        // A parent whose status is neither affected nor unaffected does not block it.
        if (!carriers.isEmpty() && !biallelic && statusAgrees(parentStatus, carriers)) {
            patterns.add(LinkedInheritanceFilter.DOMINANT);
        }
        // Recessive needs both parents to carry the event and neither carrier to be affected.
        if (bothParents && biallelic && carriers.size() == 2 && noneAffected(parentStatus, carriers)) {
            patterns.add(LinkedInheritanceFilter.RECESSIVE);
        }
        // X-linked needs the mother to carry the event without being affected, and the father
        // either not carrying it or affected. For example, a carrying mother of unknown status
        // with a father who does not carry gives X-linked.
        if (onChrX && carriers.contains(LinkedRelationship.MOTHER)
            && (!carriers.contains(LinkedRelationship.FATHER) || parentStatus.get(LinkedRelationship.FATHER) == AffectedStatus.AFFECTED)
            && parentStatus.get(LinkedRelationship.MOTHER) != AffectedStatus.AFFECTED) {
            patterns.add(LinkedInheritanceFilter.X_LINKED);
        }
        // Every pattern is tested even when it was not requested, and the unrequested ones are
        // removed here.
        patterns.retainAll(toCalculate);
        return patterns;
    }

    /**
     * Checks every linked parent, carrier or not. A carrier marked unaffected, or a non-carrier
     * marked affected, fails the check; any other status value passes.
     */
    private static boolean statusAgrees(Map<LinkedRelationship, AffectedStatus> parentStatus, Set<LinkedRelationship> carriers) {
        for (Map.Entry<LinkedRelationship, AffectedStatus> parent : parentStatus.entrySet()) {
            boolean carrier = carriers.contains(parent.getKey());
            if ((carrier && parent.getValue() == AffectedStatus.UNAFFECTED)
                || (!carrier && parent.getValue() == AffectedStatus.AFFECTED)) {
                return false;
            }
        }
        return true;
    }

    private static boolean noneAffected(Map<LinkedRelationship, AffectedStatus> parentStatus, Set<LinkedRelationship> carriers) {
        for (LinkedRelationship carrier : carriers) {
            if (parentStatus.get(carrier) == AffectedStatus.AFFECTED) {
                return false;
            }
        }
        return true;
    }
}
