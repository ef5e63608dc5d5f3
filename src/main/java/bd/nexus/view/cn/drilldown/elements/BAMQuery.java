package bd.nexus.view.cn.drilldown.elements;

import java.util.Optional;

/**
 * A query for the stacked reads of a BAM file region.
 */
interface BAMQuery<R> {

    /**
     * True when this query serves the same reference index and request. The cache then reuses it
     * instead of starting another.
     */
    boolean equals(int refIndex, BAMReadsRequest readsRequest);

    void supersede();

    String getMessage();

    Optional<BAMStackedReads<R>> getStackedReadsIfAvailable();

    void addCacheListenerIfQueryNotCompleted(CacheListener listener);
    
}
