/*
 * Bundles one tree run's results per event type, each in a container that fits how that type's
 * events are identified. CN and SNP results are region lists, sequence variant results are a
 * sequence, and structural variant results are a map by variant uid. It only holds the references
 * it is given.
 */
package bd.nexus.eventautomaticclassification.integration;

import bd.nexus.eventautomaticclassification.dsl.ClassificationResult;

import java.util.UUID;

import legacy.bd.cgh.model.ValuedRegionList;

import scala.collection.Map;
import scala.collection.Seq;

/**
 * The results of a decision tree for a sample: CN and SNP events by region (sorted), sequence
 * variants in input order and structural variants by id.
 */
public class DtClassifications {
    private final ValuedRegionList<ClassificationResult> cn;
    private final ValuedRegionList<ClassificationResult> snp;
    /**
     * This sequence has no key, so a result is found only by its position, which must line up with
     * the input sequence variants.
     */
    private final Seq<ClassificationResult> seqvar;
    private final Map<UUID, ClassificationResult> sv;

    public DtClassifications(ValuedRegionList<ClassificationResult> cn, ValuedRegionList<ClassificationResult> snp,
                             Seq<ClassificationResult> seqvar, Map<UUID, ClassificationResult> sv) {
        this.cn = cn;
        this.snp = snp;
        this.seqvar = seqvar;
        this.sv = sv;
    }

    public ValuedRegionList<ClassificationResult> cn() {
        return cn;
    }

    public ValuedRegionList<ClassificationResult> snp() {
        return snp;
    }

    public Seq<ClassificationResult> seqvar() {
        return seqvar;
    }

    public Map<UUID, ClassificationResult> sv() {
        return sv;
    }
}
