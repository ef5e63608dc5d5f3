/*
 * Sits between callers that ask for KB regions through KbRegionsProducer and KbRegionsLoader,
 * which does the remote fetch. Answers are kept in a map that is never cleared, so repeated
 * queries share one ValuedGenome.
 */
package bd.kb;

import bd.dnacomputation.score.KbRegionsProducer;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/** Asks the KB once for each distinct query and keeps the answer for the life of the producer. */
public class CachingKbRegionsProducer implements KbRegionsProducer {

    private final KbRegionsLoader loader;
    /**
     * Grows by one entry for each distinct query.
     */
    private final Map<List<Object>, ValuedGenome<BasicRegionInfo>> cache = new HashMap<>();

    /** The loader already holds the organism, so its regions are those of this one. */
    public CachingKbRegionsProducer(OrganismInfo organism, KbRegionsLoader loader) {
        this.loader = loader;
    }

    /**
     * synchronized holds the lock across the remote load, so concurrent callers wait rather than
     * load the same query twice.
     */
    @Override
    public synchronized ValuedGenome<BasicRegionInfo> getKbRegions(EventKind eventKind, ApprovalStatus status,
                                                                   Map<CancerTypeSource, List<String>> cancerTypes) {
        // Maps compare by content, so equal cancer type maps hit the same entry. The copy keeps a
        // later change to the caller's map from altering a stored key.
        List<Object> key = Arrays.asList(eventKind, status, new HashMap<>(cancerTypes));
        // If the loader throws, nothing is stored and the next call tries again.
        return cache.computeIfAbsent(key, k -> loader.retrieveEvents(eventKind, status, cancerTypes));
    }
}
