/*
 * A mother's and a father's probe genotypes, used as a key for genotype priors.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
class ParentsGt {
    ProbeGt mother;
    ProbeGt father;
}
