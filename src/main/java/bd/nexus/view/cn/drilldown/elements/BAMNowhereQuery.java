package bd.nexus.view.cn.drilldown.elements;

import java.util.Optional;

// A query that matches no request; only equals() and supersede() are meant to be called.
class BAMNowhereQuery<R> implements BAMQuery<R> {

    /**
     * This never matches, so every real request compares as different from it.
     */
    @Override
    public boolean equals(int refIndex, BAMReadsRequest request) {
        return false;
    }

    @Override
    public void supersede() {
        // nop
    }

    /**
     * These accessors always throw UnsupportedOperationException.
     */
    @Override
    public String getMessage() {
        throw new UnsupportedOperationException("Shouldn't get here");
    }

    @Override
    public Optional<BAMStackedReads<R>> getStackedReadsIfAvailable() {
        throw new UnsupportedOperationException("Shouldn't get here");
    }

    @Override
    public void addCacheListenerIfQueryNotCompleted(CacheListener cacheListener) {
        throw new UnsupportedOperationException("Shouldn't get here");
    }

}
