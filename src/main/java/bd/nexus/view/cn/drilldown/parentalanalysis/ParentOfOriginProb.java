/*
 * Immutable pair of likelihoods, read through getMaternal and getPaternal; the two need not sum to
 * one.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

/**
 * The probability of the proband's genotype given the parents' genotypes, once with the event's
 * alleles from the mother and once from the father.
 */
@Value
class ParentOfOriginProb {
    double maternal;
    double paternal;
}
