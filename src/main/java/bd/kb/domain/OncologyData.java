/*
 * A mutable bean shaped like ConstitutionalData but without evidence rating, phenotypes or
 * inheritance mode. Its reference and gene lists hold the Onco subtypes, while example cases and
 * sequence-variant data use the shared types.
 */
package bd.kb.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What an oncology KB entry or profile says about its event.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OncologyData {
    private String label;
    private String classification;
    private String note;
    private String interpretation;
    private List<OncoPubMedInfo> pubMedInfos;
    private List<ExampleCaseInfo> exampleCases;
    private List<OncoGeneInfo> relevantGenes;
    private SeqVarData seqVarData;
}
