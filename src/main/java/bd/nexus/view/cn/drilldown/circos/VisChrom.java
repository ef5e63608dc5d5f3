/*
 * Immutable record of a shown chromosome; Lombok's @Value supplies private final fields, getters,
 * equality and a constructor.
 */
package bd.nexus.view.cn.drilldown.circos;

import legacy.bd.cgh.model.ChromosomeInfo;

import lombok.Value;

/**
 * A chromosome shown on the plot: its place among the visible chromosomes and its index in the
 * organism.
 */
@Value
class VisChrom {
    ChromosomeInfo chromInfo;
    int visChromIndex;
    int absChromIndex;
}
