/*
 * Pairs a sample's copy-number calls with its zygosity calls; ProfileAggregate reads both fields
 * directly.
 */
package legacy.bd.nexus.data;

import legacy.bd.cgh.ValuedGenome;

/**
 * The copy-number and zygosity calls of one sample.
 */
public class SampleData {

    public final ValuedGenome<Integer> cn;
    public final ValuedGenome<Integer> zygosity;

    public SampleData(ValuedGenome<Integer> cn, ValuedGenome<Integer> zygosity) {
        this.cn = cn;
        this.zygosity = zygosity;
    }
}
