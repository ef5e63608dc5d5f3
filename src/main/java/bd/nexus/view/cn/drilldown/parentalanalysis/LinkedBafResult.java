/*
 * Immutable result of the linked B-allele frequency check: a pass flag and one detail line per
 * sample.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.List;

import lombok.Value;

/**
 * Whether the linked parents' B-allele frequencies fit the proband well enough to weigh parent
 * of origin from them, with a line of detail per sample.
 */
@Value
class LinkedBafResult {
    boolean verified;
    List<String> details;
}
