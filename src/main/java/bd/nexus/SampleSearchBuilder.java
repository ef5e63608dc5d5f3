/*
 * Fluent builder whose setters each store one value and return the builder, so calls can be
 * chained. Every field starts at a value that does not filter. create passes all the current
 * values to the SampleSearch constructor. It can be called many times, and each call yields a new
 * search.
 */
package bd.nexus;

import bd.dbentities.query.QueryClient;
import bd.domainentities.core.Project;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.Pair;

/**
 * Builds a SampleSearch. Whatever is not set does not filter: no text, no stage, processing type
 * or status filter, no attribute, cancer type or phenotype query, every result on one page and
 * the search's default order.
 */
public class SampleSearchBuilder {

    /**
     * A pair of two empty sets, shared as the default of the stages, processing types and status
     * filters.
     */
    private static final Pair<Set<String>, Set<String>> NO_FILTER = Pair.create(Collections.emptySet(), Collections.emptySet());

    private final Project project;
    private final Map<String, String> sampleTypeToBuild;
    private int pageOffset = 0;
    /**
     * The largest int, so one page holds every result.
     */
    private int resultsPerPage = Integer.MAX_VALUE;
    private String query = "";
    private Pair<Set<String>, Set<String>> stages = NO_FILTER;
    private Pair<Set<String>, Set<String>> processingTypes = NO_FILTER;
    private Pair<Set<String>, Set<String>> status = NO_FILTER;
    private String attributeQuery = "";
    private String cancerTypeQuery = "";
    private String phenotypeQuery = "";
    /**
     * False by default, so samples without a processing type are included.
     */
    private boolean excludeSamplesWithoutProcessingType;
    /**
     * Stays null unless set, which gives the search's default order.
     */
    private QueryClient.SampleSortCriteria queryCriteria;

    /** sampleTypeToBuild: the sample types searched with their builds; empty for all types. */
    public SampleSearchBuilder(Project project, Map<String, String> sampleTypeToBuild) {
        this.project = project;
        // The map is kept by reference, so later changes to it show in searches created
        // afterwards.
        this.sampleTypeToBuild = sampleTypeToBuild;
    }

    public SampleSearchBuilder setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
        return this;
    }

    public SampleSearchBuilder setResultsPerPage(int resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    public SampleSearchBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public SampleSearchBuilder setStages(Pair<Set<String>, Set<String>> stages) {
        this.stages = stages;
        return this;
    }

    public SampleSearchBuilder setProcessingTypes(Pair<Set<String>, Set<String>> processingTypes) {
        this.processingTypes = processingTypes;
        return this;
    }

    public SampleSearchBuilder setStatus(Pair<Set<String>, Set<String>> status) {
        this.status = status;
        return this;
    }

    public SampleSearchBuilder setAttributeQuery(String attributeQuery) {
        this.attributeQuery = attributeQuery;
        return this;
    }

    public SampleSearchBuilder setCancerTypeQuery(String cancerTypeQuery) {
        this.cancerTypeQuery = cancerTypeQuery;
        return this;
    }

    public SampleSearchBuilder setPhenotypeQuery(String phenotypeQuery) {
        this.phenotypeQuery = phenotypeQuery;
        return this;
    }

    public SampleSearchBuilder setExcludeSamplesWithoutProcessingType(boolean exclude) {
        this.excludeSamplesWithoutProcessingType = exclude;
        return this;
    }

    public SampleSearchBuilder setQueryCriteria(QueryClient.SampleSortCriteria queryCriteria) {
        this.queryCriteria = queryCriteria;
        return this;
    }

    /**
     * The pairs and the map are handed over as they are, not copied.
     */
    public SampleSearch create() {
        return new SampleSearch(project, pageOffset, resultsPerPage, query, stages, processingTypes, status,
                attributeQuery, cancerTypeQuery, phenotypeQuery, sampleTypeToBuild,
                excludeSamplesWithoutProcessingType, queryCriteria);
    }
}
