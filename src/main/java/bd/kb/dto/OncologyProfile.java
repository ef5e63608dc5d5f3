/*
 * A mutable bean with no id or audit of its own; OncologyProfileEntry pairs it with those.
 * kindSampleCounts holds boxed counts, so a kind may be missing or null.
 */
package bd.kb.dto;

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
 * A copy-number profile submitted to the oncology KB: the number of samples behind it for each
 * event kind, the cancer types it holds for, and what it says.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OncologyProfile {
    private String build;
    private Map<EventKind, Integer> kindSampleCounts;
    private OncologyData data;
    private Map<CancerTypeSource, List<String>> cancerTypes;
}
