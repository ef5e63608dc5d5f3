/*
 * Builds the set of tag names treated as sample-level for one report. It joins the caller's sample
 * type factors, a fixed default list and, when the flag is set, read-quality percentages and BAM
 * processing statistics. contains checks membership by exact string match. The public constants
 * supply the tag strings. BAM_PROCESSING_STAT_TAGS lists the same eleven BAM names that the flag
 * adds.
 */
package bd.nexus.admin.templateReport;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.compress.utils.Sets;

public class SampleTags {

    public static final String SAMPLE_ID = "SampleId";
    public static final String BUILD = "Build";
    public static final String PLATFORM = "Platform";
    public static final String TEST_TYPE = "Test Type";
    public static final String CN_QUALITY = "CN Quality";
    public static final String BAF_QUALITY = "BAF Quality";
    public static final String PERCENT_CNV = "%CNV";
    public static final String PERCENT_AOH = "%AOH";
    public static final String PERCENT_GLOH = "%gLOH";
    public static final String LST_BREAKPOINTS = "LST breakpoints";
    public static final String LOH_REGIONS = "HRD-LOH regions";
    public static final String TAI_REGIONS = "TAI regions";
    public static final String SELECTED_GENE_PANEL = "Selected Panel";
    /**
     * Added for every sample, whatever the flag says.
     */
    private static final String[] DEFAULT_SAMPLE_TAGS = {SAMPLE_ID, BUILD, PLATFORM, TEST_TYPE,
        CN_QUALITY, BAF_QUALITY, PERCENT_CNV, PERCENT_AOH, PERCENT_GLOH, LST_BREAKPOINTS,
        LOH_REGIONS, TAI_REGIONS, SELECTED_GENE_PANEL};

    public static final String PERCENT_NON_USABLE = "%Nonusable Reads";
    public static final String PERCENT_INVALID_READS = "%Invalid Reads";
    public static final String PERCENT_LOW_QUALITY_READS = "%Low Quality Reads";
    public static final String PERCENT_LOW_QUALITY_BASES = "%Low Quality Bases";

    //Bam Processing tags
    private static final String TOTAL_BAM_READS = "Total BAM Reads";
    private static final String UNMAPPED_BAM_READS = "Unmapped BAM Reads";
    private static final String DUPLICATE_BAM_READS = "Duplicate BAM Reads";
    private static final String SECONDARY_BAM_ALIGNMENTS = "Secondary BAM Alignments";
    private static final String IMPROPER_BAM_ALIGNMENTS = "Improper BAM Alignments";
    private static final String CLIPPED_BAM_ALIGNMENTS = "Clipped BAM Alignments";
    private static final String INVALID_BAM_COORDS = "Invalid BAM Coordinates";
    private static final String USABLE_BAM_READS = "Usable BAM Reads";
    private static final String READS_CN_PROBES = "Reads used for CN Probes";
    private static final String READS_BAF_PROBES = "Reads used for BAF Probes";
    private static final String READS_DEPTH_TRACK = "Reads used for Depth Track";

    /**
     * Holds the same eleven names, in the same order, that addSampleClassSpecificTags adds when
     * the flag is set. A new BAM tag has to go into both places.
     */
    public static final String[] BAM_PROCESSING_STAT_TAGS = {TOTAL_BAM_READS, UNMAPPED_BAM_READS, DUPLICATE_BAM_READS,
        SECONDARY_BAM_ALIGNMENTS, IMPROPER_BAM_ALIGNMENTS, CLIPPED_BAM_ALIGNMENTS, INVALID_BAM_COORDS, USABLE_BAM_READS,
        READS_CN_PROBES, READS_BAF_PROBES, READS_DEPTH_TRACK};
    
    /**
     * Filled only in the constructor. Names repeated across the factors, defaults and
     * class-specific tags are stored once.
     */
    private final Set<String> sampleTagsSet;

    SampleTags(String[] sampleTypeFactors, boolean isOgmOrNgs) {
        // Factors go in first and the defaults are added on top; since it is a set, a factor equal
        // to a default name is simply stored once.
        this.sampleTagsSet = Sets.newHashSet(sampleTypeFactors);
        this.sampleTagsSet.addAll(Arrays.asList(DEFAULT_SAMPLE_TAGS));
        addSampleClassSpecificTags(isOgmOrNgs);
    }

    /**
     * When true, adds four read-quality percentages and the eleven BAM statistics; when false,
     * only the factors and defaults remain.
     */
    private void addSampleClassSpecificTags(boolean isOgmOrNgs) {
        if (isOgmOrNgs) {
            sampleTagsSet.add(PERCENT_NON_USABLE);
            sampleTagsSet.add(PERCENT_INVALID_READS);
            sampleTagsSet.add(PERCENT_LOW_QUALITY_READS);
            sampleTagsSet.add(PERCENT_LOW_QUALITY_BASES);
            
            sampleTagsSet.add(TOTAL_BAM_READS);
            sampleTagsSet.add(UNMAPPED_BAM_READS);
            sampleTagsSet.add(DUPLICATE_BAM_READS);
            sampleTagsSet.add(SECONDARY_BAM_ALIGNMENTS);
            sampleTagsSet.add(IMPROPER_BAM_ALIGNMENTS);
            sampleTagsSet.add(CLIPPED_BAM_ALIGNMENTS);
            sampleTagsSet.add(INVALID_BAM_COORDS);
            sampleTagsSet.add(USABLE_BAM_READS);
            sampleTagsSet.add(READS_CN_PROBES);
            sampleTagsSet.add(READS_BAF_PROBES);
            sampleTagsSet.add(READS_DEPTH_TRACK);

        }
    }

    /**
     * Matching is exact and case-sensitive, so "sampleid" is not a member even though "SampleId"
     * is.
     */
    public boolean contains(String tag) {
        return sampleTagsSet.contains(tag);
    }
}
