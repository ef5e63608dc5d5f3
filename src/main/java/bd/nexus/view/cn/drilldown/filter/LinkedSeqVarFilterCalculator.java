/*
 * Turns each linked parent's variants into a set of string keys. For each proband variant it then
 * builds the same kind of key, collects the parents whose set holds it, and passes those parents,
 * with zygosity and chromosome, to LinkedInheritance. addLinkedSeqVar must be called for the
 * parents before calculate. Other relationships are ignored, and a repeat call for the same parent
 * replaces its keys.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Works out which inheritance patterns each sequence variant of the proband follows, from the
 * variants of the linked father and mother. A parent carries the variant when it has a variant on
 * the same chromosome, at the same positions, with the same alternative allele.
 */
public class LinkedSeqVarFilterCalculator {

    private final Map<LinkedRelationship, Set<String>> parentVariants = new EnumMap<>(LinkedRelationship.class);
    private final Map<LinkedRelationship, AffectedStatus> parentStatus = new EnumMap<>(LinkedRelationship.class);

    public void addLinkedSeqVar(LinkedRelationship relationship, AffectedStatus affectedStatus, List<ValuedRegion<IAEVariant>> variants) {
        if (relationship == LinkedRelationship.FATHER || relationship == LinkedRelationship.MOTHER) {
            Set<String> keys = new HashSet<>();
            for (ValuedRegion<IAEVariant> variant : variants) {
                keys.add(key(variant.getRegion().chromName(), variant.getValue()));
            }
            parentVariants.put(relationship, keys);
            parentStatus.put(relationship, affectedStatus);
        }
    }

    /**
     * Sets the linked event inheritance of each call to the patterns of toCalculate it follows.
     */
    public void calculate(List<CallDetails> seqVarCalls, EnumSet<LinkedInheritanceFilter> toCalculate, OrganismInfo organism) {
        for (CallDetails det : seqVarCalls) {
            // Calls without a sequence variant are skipped and keep whatever
            // linkedEventInheritance they already had.
            if (det.sequenceVariant == null) {
                continue;
            }
            // Keys must match exactly, so a variant at the same place with a different alternative
            // allele is not carried.
            String key = key(det.region.chromName(), det.sequenceVariant);
            EnumSet<LinkedRelationship> carriers = EnumSet.noneOf(LinkedRelationship.class);
            for (Map.Entry<LinkedRelationship, Set<String>> parent : parentVariants.entrySet()) {
                if (parent.getValue().contains(key)) {
                    carriers.add(parent.getKey());
                }
            }
            // A missing parent record or sample leaves zygosity null, which counts as not
            // biallelic.
            IAESample sample = det.sequenceVariant.getParent() == null ? null : det.sequenceVariant.getParent().getSample();
            IAESample.Zygosity zygosity = sample == null ? null : sample.getZygosity();
            // Hemizygous counts as biallelic along with homozygous, so a hemizygous variant can be
            // recessive but never dominant.
            boolean biallelic = zygosity == IAESample.Zygosity.HOMOZYGOUS || zygosity == IAESample.Zygosity.HEMIZYGOUS;
            boolean onChrX = det.region.chromName().equalsIgnoreCase("chrX");
            det.linkedEventInheritance = LinkedInheritance.patterns(toCalculate, carriers, parentStatus, biallelic, onChrX);
        }
    }

    /**
     * For example, chromosome "chrX", begin 100, end 100 and alt "T" give "chrx:100-100:T". The
     * chromosome is lower-cased so that case differences still match, and a null alternative
     * allele becomes "null" on both sides.
     */
    private static String key(String chromName, IAEVariant variant) {
        return chromName.toLowerCase() + ":" + variant.getBegin() + "-" + variant.getEnd() + ":" + Objects.toString(variant.getAltAllele());
    }
}
