/*
 * Lookup contract for one HPO release. It covers terms by id, gene annotations in both directions,
 * and region queries that go from a region to the overlapping genes of a given gene genome and
 * then to their phenotypes.
 */
package bd.nexus.hpo;

import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;

/** The ontology of one HPO release with the phenotypes annotated to genes. */
public interface HPOAccessor {

    /**
     * The release name of the loaded ontology; HPOAccessorImpl puts it in its unknown-id message.
     */
    String getOntologyRelease();

    Phenotype getRoot();

    /** The term of that id, or null when the release has none. */
    Phenotype get(String id);

    /** Throws a CompletionException naming the ids that the release does not have. */
    void validateIdsThrowException(Set<String> ids);

    /** The phenotypes annotated to the gene; empty for a gene without annotations. */
    Set<Phenotype> getGenePhenotypes(String gene);

    /** The genes annotated with the phenotype or one of its subtypes. */
    Set<String> getAnnotatedGenes(Phenotype phenotype);

    /** The number of genes that have any annotation. */
    int getAnnotatedGeneCount();

    /** The phenotypes of each gene overlapping the region, gene by gene. */
    List<Phenotype> getPhenotypes(ChromosomeRegion region, ValuedGenome<String> genes);

    /**
     * Whether a gene overlapping the region is annotated with one of the phenotypes or one of
     * their subtypes.
     */
    boolean isRelatedToPhenotype(ChromosomeRegion region, Set<Phenotype> phenotypes, ValuedGenome<String> genes);
}
