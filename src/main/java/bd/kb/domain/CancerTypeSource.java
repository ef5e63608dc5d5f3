/*
 * Keys the lists of cancer type codes by the ontology they come from.
 */
package bd.kb.domain;

public enum CancerTypeSource {
    WHO,
    ONCOTREE
}
