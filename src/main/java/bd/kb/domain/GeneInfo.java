/*
 * A mutable bean with a builder that OncoGeneInfo extends, so its getters and setters serve
 * oncology genes too.
 */
package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A gene relevant to the event, by symbol, with a note on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GeneInfo {
    private String name;
    private String note;
}
