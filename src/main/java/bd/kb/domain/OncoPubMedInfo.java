/*
 * Adds no fields: both values go to PubMedInfo, and the builder is named oncoPubMedInfoBuilder to
 * stand apart from PubMedInfo's builder().
 */
package bd.kb.domain;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A PubMed reference for an oncology event.
 */
@NoArgsConstructor
public class OncoPubMedInfo extends PubMedInfo {

    @Builder(builderMethodName = "oncoPubMedInfoBuilder")
    public OncoPubMedInfo(String pubMedId, String note) {
        super(pubMedId, note);
    }
}
