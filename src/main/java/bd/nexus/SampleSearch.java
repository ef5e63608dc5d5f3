/*
 * Runs a filtered sample search for one project and returns a single page of loaded samples,
 * together with every matching sample id and their display names. The constructor only stores the
 * filters. retrieveProjectSamples turns the Java set pairs into Scala tuples and asks the current
 * user's domain query client for matching ids. It then walks those ids once, collecting all of
 * them but submitting load tasks to the caller's executor only for ids inside the requested page.
 * Display names for all ids are fetched while those loads run, and the futures are then awaited in
 * submission order.
 */
package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.UserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import legacy.bd.util.Pair;

import lombok.Value;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;

/**
 * Utility for querying samples. Simple wrapper for domain model query APIs
 * that will perform of query and return the list of samples. Also returns
 * a list of all sample ids.
 */
public class SampleSearch {
    /**
     * When null, retrieveProjectSamples skips the query, the home-project update and all loading,
     * and returns empty lists and an empty map.
     */
    private final Project currentProject;
    /**
     * Zero-based page index, not an item offset: it is multiplied by resultsPerPage to find the
     * first id to load.
     */
    private final int pageOffset;
    private final int resultsPerPage;
    private final String query;
    /**
     * Each of these pairs is handed to the query client as a Scala tuple of immutable sets, with
     * first and second kept in place.
     */
    private final Pair<Set<String>, Set<String>> stages;
    private final Pair<Set<String>, Set<String>> processingTypes;
    private final Pair<Set<String>, Set<String>> status;
    private final String attributeQueryString;
    private final String cancerTypeQueryString;
    private final String phenotypeQueryString;
    /**
     * Passed to the query as a Scala map view of this Java map.
     */
    private final Map<String, String> sampleTypeToBuild;
    private final boolean excludeSamplesWithoutProcessingType;
    private final QueryClient.SampleSortCriteria sampleSortCriteria;


    /**
     * Stores every argument as given, without checks; the phenotypeQuery argument fills
     * phenotypeQueryString.
     */
    SampleSearch(Project currentProject,
                 int pageOffset,
                 int resultsPerPage,
                 String query,
                 Pair<Set<String>, Set<String>> stages,
                 Pair<Set<String>, Set<String>> processingTypes,
                 Pair<Set<String>, Set<String>> status,
                 String attributeQueryString,
                 String cancerTypeQueryString,
                 String phenotypeQuery,
                 Map<String, String> sampleTypeToBuild,
                 boolean excludeSamplesWithoutProcessingType,
                 QueryClient.SampleSortCriteria sampleSortCriteria)
    {
        this.currentProject =
                currentProject;
        this.pageOffset =
                pageOffset;
        this.resultsPerPage =
                resultsPerPage;
        this.query =
                query;
        this.stages =
                stages;
        this.processingTypes =
                processingTypes;
        this.status = status;
        this.attributeQueryString =
                attributeQueryString;
        this.cancerTypeQueryString =
                cancerTypeQueryString;
        this.phenotypeQueryString =
                phenotypeQuery;
        this.sampleTypeToBuild =
                sampleTypeToBuild;
        this.excludeSamplesWithoutProcessingType =
                excludeSamplesWithoutProcessingType;
        this.sampleSortCriteria =
                sampleSortCriteria;
    }

    @Value
    public static class Result {
        private final List<Sample> samples;
        private final int pageOffset;
        private final int resultsPerPage;
        /**
         * Every matching sample id in query order, not a count and not only the page.
         */
        private final List<String> totalResults;
        private final Map<String, String> sampleNameToDisplayName;
    }


    /**
     * Wraps each Java set in a Scala view, then calls toSet to build an immutable Scala set from
     * it, as the query client's tuples require.
     */
    private <T1,T2> Tuple2<scala.collection.immutable.Set<T1>, scala.collection.immutable.Set<T2>> convertSetPairToTuple2(Pair<Set<T1>, Set<T2>> pair) {
        scala.collection.immutable.Set<T1> p1 = JavaConversions.asScalaSet(pair.first).toSet();
        scala.collection.immutable.Set<T2> p2 = JavaConversions.asScalaSet(pair.second).toSet();
        return new Tuple2<scala.collection.immutable.Set<T1>, scala.collection.immutable.Set<T2>>(p1,p2);
    }

    /**
     * Queries the domain model to retrieve all samples matching the current query as well
     * as those samples within a the current page.
     */
    public Result retrieveProjectSamples(ExecutorService executor) {
        // Reset after the query, so the second timing covers only page loading and display-name
        // lookup.
        long start = System.currentTimeMillis();
        List<Sample> samples = new ArrayList<>();
        List<String> allSamples = new ArrayList<>();
        Map<String, String> sampleDisplayNames = new HashMap<>();

        if (currentProject != null) {
            // Remember the current project as the home project
            String lastProjectKey = UserPreferences.HOME_PROJECT();
            // Stored before the query runs, so the preference is saved even when the search finds
            // nothing.
            UserPreferences.add(lastProjectKey, currentProject.name());

            // The query returns sample ids, not samples; the wrapped iterable is walked exactly
            // once below.
            Iterable<String> allSamplesJava = JavaConversions.asJavaIterable(NexusUser.user().domainQueryClient().retrieveSamples(query, convertSetPairToTuple2(stages), convertSetPairToTuple2(processingTypes), excludeSamplesWithoutProcessingType, convertSetPairToTuple2(status), JavaConversions.asScalaMap(this.sampleTypeToBuild), attributeQueryString, cancerTypeQueryString, phenotypeQueryString, sampleSortCriteria));
            long end = System.currentTimeMillis();
            System.err.println("query time: " + (end - start) + "ms");
            start = end;

            // Obtain all samples matching query while preparing to load n
            // samples within the current page
            List<Future<Sample>> futs = new ArrayList<>();
            // Position of the current id among all results, counted across every page.
            int i = 0;
            for (final String sample : allSamplesJava) {
                // Loads only positions in [pageOffset * resultsPerPage, (pageOffset + 1) *
                // resultsPerPage); for example, pageOffset 2 with 25 per page loads positions 50
                // to 74.
                if ((i >= pageOffset * resultsPerPage) && (i < (pageOffset + 1) * resultsPerPage))
                    futs.add(executor.submit(new Callable<Sample>() {
                        public Sample call() {
                            Option<Sample> loadedSample =
                                    currentProject.existingSample(sample);
                            if (loadedSample.isDefined()) {
                                return loadedSample.get();
                            } else {
                                // Ids the project cannot load yield null, and the null is dropped
                                // when the futures are collected, so a page can hold fewer than
                                // resultsPerPage samples.
                                return null;
                            }
                        }
                    }));
                // Added for every id, whether or not it falls in the page.
                allSamples.add(sample);
                i++;
            }

            // Runs on the calling thread while the page loads proceed on the executor; the values
            // arrive as Objects and are turned into strings next.
            Map<String, Object> displayNamesObj = JavaConversions.mapAsJavaMap(
                    currentProject.sampleNamesWithDisplayName(JavaConversions.asScalaBuffer(allSamples)));

            sampleDisplayNames = displayNamesObj.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

            // Wait for completion of pending samples
            for (Future<Sample> fut : futs) {
                // Futures are awaited in submission order, so the page keeps the query's ordering.
                Sample sample = BdExecutorUtils.get(fut);
                if (sample != null)
                    samples.add(sample);
            }

            end = System.currentTimeMillis();
            System.err.println("time to load " + resultsPerPage + " samples " + (end - start) + "ms");
        }

        // With no project this returns empty collections, still echoing pageOffset and
        // resultsPerPage.
        return new Result(samples, pageOffset, resultsPerPage, allSamples, sampleDisplayNames);
    }
}
