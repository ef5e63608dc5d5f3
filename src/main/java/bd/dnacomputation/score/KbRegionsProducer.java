package bd.dnacomputation.score;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;

/** The knowledge-base entries of the sample's build as regions of its genome. */
public interface KbRegionsProducer {

    /**
     * The entries of that kind and approval status; the cancer types (codes by ontology) limit
     * oncology entries to those that hold for one of them, an empty map limits nothing.
     */
    ValuedGenome<BasicRegionInfo> getKbRegions(EventKind eventKind, ApprovalStatus status,
                                               Map<CancerTypeSource, List<String>> cancerTypes);
}
