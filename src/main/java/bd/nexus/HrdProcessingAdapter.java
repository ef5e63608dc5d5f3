/*
 * Holds, unchanged, the CN and SNP probe genomes of one sample, together with the organism build
 * and the HRD parameters that an analysis of it needs. The constructor stores its arguments as
 * given.
 */
package bd.nexus;

import bd.nexus.operations.hrd.HrdProcessingParameters;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

import scala.Tuple2;

/**
 * The HRD analysis of a sample under review: its CN and SNP probe values on the sample's build,
 * with the analysis settings.
 */
public class HrdProcessingAdapter {

    private final Tuple2<ValuedGenome<Double>, ValuedGenome<Double>> probes;
    private final OrganismInfo organism;
    private final HrdProcessingParameters parameters;

    /** @param probes the CN probes, then the SNP probes (an empty genome when the sample has none) */
    public HrdProcessingAdapter(Tuple2<ValuedGenome<Double>, ValuedGenome<Double>> probes, OrganismInfo organism,
                                HrdProcessingParameters parameters) {
        this.probes = probes;
        this.organism = organism;
        this.parameters = parameters;
    }
}
