package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * An extension of the GenomeDataColumn class that caches the results of evaluation of the underlying function for the
 * CallDetails and SvEventDetails objects.
 */
public class CachingGenomeDataColumn<V, K extends Comparable<K>>
    extends GenomeDataColumn<V, K>
{
    /**
     * Both caches rely on the equals and hashCode of their keys. They are plain HashMaps with no
     * locking.
     */
    private final HashMap<CallDetails, K> callDetailsCache = new HashMap<>();
    private final HashMap<SvEventDetails, List<K>> svDetailsCache = new HashMap<>();

    /** The underlying evaluation implementation. */
    private GenomeDataColumn.DataColumnEvaluator<K> actualEvaluator;


    CachingGenomeDataColumn(String colName, SampleCallData sampleCallData, Class<K> dataClass, ValuedGenome<V> data, Function<ValuedRegionList<V>, K> regionCombiner,
                            Comparator<SampleCallModel.DataValue<K>> cmp, Function<List<K>, K> svCombiner)
    {
        super(colName, sampleCallData, dataClass, data, regionCombiner, cmp, svCombiner);

        // Installed through super because the override below only swaps the inner evaluator.
        // setEvaluator must be called before the first lookup, or actualEvaluator is still null.
        super.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<K>()
        {
            @Override
            public K computeForCallDetails(CallDetails callDetails)
            {
                // containsKey rather than a null check, so a null result is cached too and not
                // recomputed.
                if (!callDetailsCache.containsKey(callDetails))
                {
                    K computedVal = actualEvaluator.computeForCallDetails(callDetails);
                    callDetailsCache.put(callDetails, computedVal);
                }

                return callDetailsCache.get(callDetails);
            }

            @Override
            public List<K> computeForSvEventDetails(SvEventDetails svDetails)
            {
                if (!svDetailsCache.containsKey(svDetails))
                {
                    List<K> computedVal = actualEvaluator.computeForSvEventDetails(svDetails);
                    svDetailsCache.put(svDetails, computedVal);
                }

                // The stored list itself is returned, so changes a caller makes to it persist in
                // the cache.
                return svDetailsCache.get(svDetails);
            }
        });
    }

    /** Ensure that the cache is invalidated when we change the underlying CallData. */
    @Override
    public void setData(SampleCallData updated)
    {
        super.setData(updated);
        // Cleared after the new data is set, so no value computed from the old data survives.
        invalidateCache();
    }


    /** Sets the underlying evaluator whose results are cached; the caching evaluator itself stays in place. */
    @Override
    public void setEvaluator(GenomeDataColumn.DataColumnEvaluator<K> evaluator)
    {
        // Overriding keeps the caching wrapper in place. The new evaluator's results are cached
        // only after invalidation, so earlier entries still hold the old evaluator's values.
        actualEvaluator = evaluator;
    }

    /** Invalidate the cache, discarding all cached values. */
    public void invalidateCache()
    {
        callDetailsCache.clear();
        svDetailsCache.clear();
    }

    /** Invalidate any cached value for the given CallDetails object. */
    void invalidateCache(CallDetails callDetail)
    {
        // Only the call-details entry is dropped; SV event entries are kept.
        callDetailsCache.remove(callDetail);
    }

    /** Sets the cache updater object. */
    void setCacheUpdater(Object cacheUpdater)
    {
        this.cacheUpdater = cacheUpdater;
    }

    /** The cache updater object. */
    private Object cacheUpdater;
}
