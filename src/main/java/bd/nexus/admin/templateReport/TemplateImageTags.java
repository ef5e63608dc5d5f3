/*
 * Names the four tags that mark image slots in a report template and checks a tag against them by
 * exact, case-sensitive match. The check uses an unmodifiable set built once when the class loads.
 */
package bd.nexus.admin.templateReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TemplateImageTags {

    public static final String CIRCOS_TAG = "Circos";
    public static final String GENOMIC_SCARS_TAG = "Genomic Scars";
    public static final String IDEOGRAM_TAG = "Ideogram";
    public static final String WHOLE_GENOME_TAG = "Whole Genome";
    
    private static final Set<String> validImageTags = createValidImageTagsSet();

    boolean isImageTagValid(String tag) {
        return validImageTags.contains(tag);
    }
    
    private static Set<String> createValidImageTagsSet() {
        return Collections.unmodifiableSet(new HashSet<>(
                Arrays.asList(
                        CIRCOS_TAG, GENOMIC_SCARS_TAG, IDEOGRAM_TAG, WHOLE_GENOME_TAG)));
    }
    
}
