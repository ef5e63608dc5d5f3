/*
 * A mutable bean shared by constitutional and oncology data. It has no builder, so it is made
 * empty and filled with setters, or built with the seven-argument constructor in field order.
 */
package bd.kb.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The sequence-variant facts of a KB event: alleles, transcript and protein, HGVS notations and
 * the transcript's consequences.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SeqVarData {
    private String refAllele;
    private String altAllele;
    private String transcriptId;
    private String proteinId;
    private String hgvsc;
    private String hgvsp;
    private List<String> consequence;
}
