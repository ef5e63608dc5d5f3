/*
 * A mutable bean with a builder that OncoPubMedInfo extends; the id is held as a string.
 */
package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A PubMed reference for the event, by PubMed id, with a note on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PubMedInfo {
    private String pubMedId;
    private String note;
}
