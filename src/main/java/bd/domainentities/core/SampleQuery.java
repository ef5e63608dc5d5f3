/*
 * Finds samples across every project by walking samples/<project> folders and loading each entry
 * that has a sample.json. Callers first set an optional sample type and add attribute filters,
 * then call invoke(), which tests each loaded sample with matches(). The filters add up across
 * calls and stay on the object, so a later invoke() searches with everything added so far.
 */
package bd.domainentities.core;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.core.DataStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * A search over the samples of all projects by sample type and attribute values. An attribute
 * value "*" matches any value the sample has for it.
 */
public class SampleQuery {

    private static final String ANY_VALUE = "*";

    private String sampleType;
    /**
     * A key added again keeps its first position in the map but takes the newest value.
     */
    private final Map<String, String> sampleAttributes = new LinkedHashMap<>();

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public void addSampleAttributes(scala.collection.Map<String, String> attributes) {
        sampleAttributes.putAll(JavaConversions.mapAsJavaMap(attributes));
    }

    public scala.collection.immutable.Map<String, String> singleEntryMap(String key, String value) {
        // Returns a one-pair immutable Scala map of the given key and value; it neither reads nor
        // changes this query.
        return new scala.collection.immutable.Map.Map1<>(key, value);
    }

    public List<Sample> invoke() {
        List<Sample> result = new ArrayList<>();
        for (String project : StandInServer.list("samples")) {
            DataStore projectData = new DataStore("samples/" + project);
            for (String name : projectData.list("")) {
                // Entries without a sample.json are not samples and are skipped before loading.
                if (projectData.exists(name + "/sample.json")) {
                    Sample sample = Sample.loadSample(projectData, name);
                    if (matches(sample)) {
                        result.add(sample);
                    }
                }
            }
        }
        return result;
    }

    private boolean matches(Sample sample) {
        // A null sample type filters nothing, so every type passes this check.
        if (sampleType != null && !sampleType.equals(sample.sampleType())) {
            return false;
        }
        for (Map.Entry<String, String> wanted : sampleAttributes.entrySet()) {
            Option<String> attribute = sample.attributes().get(wanted.getKey());
            // An attribute the sample does not carry is looked up as a factor value instead.
            String value = attribute.isDefined() ? attribute.get() : sample.factorValue(wanted.getKey());
            // An empty value fails even against "*": with the filter Tissue="*", a sample with
            // Tissue "Lung" passes, one with "" fails, and the filter Tissue="Lung" passes only
            // exact matches.
            if (value.isEmpty() || !(ANY_VALUE.equals(wanted.getValue()) || wanted.getValue().equals(value))) {
                return false;
            }
        }
        return true;
    }
}
