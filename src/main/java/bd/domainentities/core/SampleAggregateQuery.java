/*
 * Keeps one saved aggregate search and moves it to and from a DataStore as JSON. Callers fill the
 * query text, attribute values, the two cancer-type lists and the sample-type map through setters,
 * then call persist() to write the object into the store it was built with. savedQueries() reads
 * every JSON document under aggregates back into new instances bound to the given store. Scala
 * collections come in and go out at the setters and getters, but the fields always hold Java
 * arrays and maps.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * A saved sample search that defines an aggregate profile: query text, attribute values, cancer
 * types and the sample types (with their builds) searched. persist() stores it in the user's data
 * under aggregates/<name, with "%" and "/" escaped>.json.
 */
public class SampleAggregateQuery implements BdJsonEntity {

    /**
     * Bound at construction and never serialized; persist() writes through it.
     */
    private final transient DataStore store;
    private final String name;
    private String description = "";
    private String queryString = "";
    /**
     * Attribute name to the values searched for it; insertion order is kept.
     */
    private Map<String, List<String>> attributeQuery = new LinkedHashMap<>();
    /**
     * Stays null until its setter runs, which getOncoTreeCancerTypes reports as None.
     */
    private String[] oncoTreeCancerTypes;
    private String[] whoCancerTypes;
    private Map<String, String> sampleTypeMap;

    public SampleAggregateQuery(DataStore store, String name) {
        this.store = store;
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public Map<String, List<String>> getAttributeQuery() {
        // Returns the live map, so edits by the caller change the query.
        return attributeQuery;
    }

    public void setAttributeQuery(Map<String, List<String>> attributeQuery) {
        // Copies only the map; the value lists are still shared with the caller's map.
        this.attributeQuery = new LinkedHashMap<>(attributeQuery);
    }

    public Option<String[]> getOncoTreeCancerTypes() {
        // Wraps the array itself, not a copy: None when unset, Some(array) otherwise.
        return Option.apply(oncoTreeCancerTypes);
    }

    public void setOncoTreeCancerTypes(scala.collection.Seq<String> cancerTypes) {
        oncoTreeCancerTypes = JavaConversions.seqAsJavaList(cancerTypes).toArray(new String[0]);
    }

    public Option<String[]> getWhoCancerTypes() {
        return Option.apply(whoCancerTypes);
    }

    public void setWhoCancerTypes(scala.collection.Seq<String> cancerTypes) {
        whoCancerTypes = JavaConversions.seqAsJavaList(cancerTypes).toArray(new String[0]);
    }

    /** Sample type name to build; null until set. */
    public scala.collection.immutable.Map<String, String> getSampleTypeMap() {
        // Builds a new immutable Scala map on every call by adding all entries to an empty one, so
        // changes to the result never reach the field.
        return sampleTypeMap == null ? null : scala.collection.immutable.Map$.MODULE$.<String, String>empty()
                .$plus$plus(JavaConversions.mapAsScalaMap(sampleTypeMap));
    }

    public void setSampleTypeMap(scala.collection.Map<String, String> sampleTypeMap) {
        this.sampleTypeMap = new LinkedHashMap<>(JavaConversions.mapAsJavaMap(sampleTypeMap));
    }

    public void persist() {
        // Only what would make the name a path is escaped, so other names keep their length.
        store.write("aggregates/" + name.replace("%", "%25").replace("/", "%2F") + ".json", this);
    }

    /** The queries persisted in that store, by name. */
    public static List<SampleAggregateQuery> savedQueries(DataStore store) {
        List<SampleAggregateQuery> queries = new ArrayList<>();
        for (String file : store.list("aggregates")) {
            if (file.endsWith(".json")) {
                // Only entries ending in ".json" are read, so other entries in the folder are
                // skipped.
                SampleAggregateQuery read = store.read("aggregates/" + file, SampleAggregateQuery.class);
                // A fresh instance is built from the read one so it is bound to the store passed
                // here, and null text and attribute fields fall back to the same defaults a new
                // query has.
                SampleAggregateQuery query = new SampleAggregateQuery(store, read.name);
                query.description = read.description == null ? "" : read.description;
                query.queryString = read.queryString == null ? "" : read.queryString;
                query.attributeQuery = read.attributeQuery == null ? new LinkedHashMap<>() : read.attributeQuery;
                query.oncoTreeCancerTypes = read.oncoTreeCancerTypes;
                query.whoCancerTypes = read.whoCancerTypes;
                query.sampleTypeMap = read.sampleTypeMap;
                queries.add(query);
            }
        }
        return queries;
    }
}
