/*
 * Keeps one current query for stacked reads. A request that equals the current query reuses that
 * query's result once it is ready. A different request starts a new background worker query only
 * when a listener is supplied, and the old query is superseded first. getBlocking builds the query
 * on the calling thread when no result is available. Subclasses map chromosome indexes to BAM
 * indexes and create the worker queries.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import java.util.Optional;

/**
 * Holds a running query spawned for getting BAM reads and then stacking these reads.
 * Only runs one query at a time.
 */
abstract class BAMReadCache<T extends BAMReadsRequest,R extends BAMSimpleRead> {

    final UiCramRefManager cramRefManager;
    
    /**
     * Starts as a BAMNowhereQuery, so the first call already has a query to compare against.
     */
    private BAMQuery<R> query = new BAMNowhereQuery<>();

    BAMReadCache(UiCramRefManager cramRefManager) {
        this.cramRefManager = cramRefManager;
    }

    abstract int getBamFileChromIndex(int chromIndex);

    abstract BAMWorkerQuery<T,R> createWorkerQuery(int refIndex,
        T readsRequest);

    /** null listener means no update needs to occur when complete */
    Optional<BAMStackedReads<R>> getNonBlocking(
        int refIndex,
        T readsRequest,
        CacheListener cacheListener) {
        Optional<BAMStackedReads<R>> optStackedReads;
        // A matching query returns its stacked reads if they are ready, and empty while it is
        // still running.
        if (this.query.equals(refIndex, readsRequest)) {
            optStackedReads = this.query.getStackedReadsIfAvailable();
        } else {
            optStackedReads = Optional.empty();
            // With a null listener a new request starts nothing: the current query is kept, and
            // the call returns empty.
            if (cacheListener != null) {
                this.query.supersede();
                BAMWorkerQuery<T,R> workerQuery = createWorkerQuery(refIndex, readsRequest);
                workerQuery.start();
                this.query = workerQuery;
            }
        }
        // Runs against whichever query is now current, so a listener supplied with a new request
        // is attached to the new worker.
        this.query.addCacheListenerIfQueryNotCompleted(cacheListener);
        return optStackedReads;
    }

    Optional<BAMStackedReads<R>> getBlocking(
        int refIndex, 
        T readsRequest) {
        // The null listener makes this only a probe, so no background query is started.
        Optional<BAMStackedReads<R>> optStackedReads = getNonBlocking(refIndex, readsRequest, null);
        if (!optStackedReads.isPresent()) {
            this.query.supersede();
            BAMWorkerQuery<T,R> workerQuery = createWorkerQuery(refIndex, readsRequest);
            // Runs on the caller's thread and returns after the build, so the result is read right
            // after it.
            workerQuery.buildBlocking();
            this.query = workerQuery;
            optStackedReads = this.query.getStackedReadsIfAvailable();
        }
        return optStackedReads;
    }

    String getMessage() {
        return this.query.getMessage();
    }
    
    
}
