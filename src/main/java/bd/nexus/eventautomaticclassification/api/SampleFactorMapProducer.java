/*
 * Supplies one sample's factor values as a map from factor name to value.
 */
package bd.nexus.eventautomaticclassification.api;

import java.util.Map;

/** The sample's factor values by factor name, as ATTRIBUTE reads them. */
public interface SampleFactorMapProducer {

    Map<String, String> getFactorMap();
}
