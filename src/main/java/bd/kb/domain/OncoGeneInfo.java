/*
 * Adds no fields: the constructor hands both values to GeneInfo, and the builder is named
 * oncoGeneInfoBuilder to stand apart from GeneInfo's builder().
 */
package bd.kb.domain;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A gene relevant to an oncology event.
 */
@NoArgsConstructor
public class OncoGeneInfo extends GeneInfo {

    @Builder(builderMethodName = "oncoGeneInfoBuilder")
    public OncoGeneInfo(String name, String note) {
        super(name, note);
    }
}
