/*
 * Shaped like ConstitutionalDto plus cancerTypes, a map from each ontology to its codes. That is
 * the same shape KbRegionsLoader's oncology filter takes. data holds the oncology content, and
 * audit holds the revision's history and state token.
 */
package bd.kb.dto;

import bd.kb.cache.KbId;
import bd.kb.domain.Audit;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A revision of an oncology KB entry: its event and region, the cancer types it holds for (codes
 * by ontology), what it says, and its audit. A new entry has no id and no audit until the KB
 * stores it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OncologyDto {
    private KbId regionId;
    private String build;
    private String chr;
    private int start;
    private int end;
    private EventKind eventKind;
    private String event;
    private Map<CancerTypeSource, List<String>> cancerTypes;
    private OncologyData data;
    private Audit audit;
}
