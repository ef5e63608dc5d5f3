/*
 * Turns sample-level template tags into report text, using a map of sample attribute values and an
 * OgmQualityRenderer built from the same map. A tag whose key is present but blank becomes N/A
 * before any other check. Otherwise OGM quality attributes come next, then plain map values, and a
 * tag found in neither throws CompletionException.
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.OgmQualityRenderer;

import java.util.Map;

import legacy.bd.util.CompletionException;

class SampleLevelRenderer {

    private final Map<String, String> sampleValues;
    private final OgmQualityRenderer ogmQualityRenderer;

    SampleLevelRenderer(Map<String, String> sampleValues) {
        this.sampleValues = sampleValues;
        this.ogmQualityRenderer = new OgmQualityRenderer(sampleValues);
    }

    String getValueForReport(String tag) {
        String value;
        // A present key with a null or empty value prints N/A, even when the tag is also an OGM
        // quality attribute.
        if (sampleValues.containsKey(tag) && (sampleValues.get(tag) == null || sampleValues.get(tag).equals(""))) {
            value = "N/A";
        } else if (ogmQualityRenderer.isOgmQualityAttributeFound(tag)) {
            value = ogmQualityRenderer.getOgmQualityValue(tag);
        } else if (sampleValues.containsKey(tag)) {
            value = sampleValues.get(tag);
        } else {
            throw new CompletionException("Error creating the report. An invalid sample type attribute has been found: " + tag);
        }
        return value;
    }

}
