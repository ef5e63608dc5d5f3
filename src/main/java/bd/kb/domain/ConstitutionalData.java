/*
 * A mutable bean, built with the builder or made empty and filled with setters. Beyond what
 * OncologyData holds, it adds an evidence rating, phenotypes kept as a Set, and inheritance modes.
 * It uses the base PubMedInfo and GeneInfo types.
 */
package bd.kb.domain;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a constitutional KB entry says about its event.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConstitutionalData {
    private String label;
    private String classification;
    private String note;
    private String interpretation;
    private int evidenceRating;
    private List<PubMedInfo> pubMedReferences;
    private List<ExampleCaseInfo> exampleCases;
    private Set<Phenotype> phenotypes;
    private List<GeneInfo> relevantGenes;
    private List<String> inheritanceMode;
    private SeqVarData seqVarData;
}
