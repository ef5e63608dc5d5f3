/*
 * Holds a guideline's name and its variant rows, built either from what the sample stored, with
 * its saved answers, or from a guideline text file, with every row unanswered. The rows stay the
 * same objects throughout, so answers set on them are what getRows later returns for saving.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.domainentities.core.GuidelineVariantDbRow;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The guideline variants of a sample: the guideline's name and one row per variant it lists.
 */
public class GuidelineVarsTableData {

    private final String guidelineName;
    private final List<GuidelineVarsRowData> rows;

    public GuidelineVarsTableData(String guidelineName, List<GuidelineVarsRowData> rows) {
        this.guidelineName = guidelineName;
        this.rows = rows;
    }

    /**
     * The guideline variants stored with the sample; no rows when none were stored.
     */
    public static GuidelineVarsTableData loadData(Sample sample, SampleTypeModel sampleTypeModel) {
        final String name = sample.loadGuidelineVariantsName();
        // A sample with no stored guideline gets an empty name and no rows, which the side panel
        // shows as no guideline loaded.
        if (name == null) {
            return new GuidelineVarsTableData("", new ArrayList<>());
        }
        final List<GuidelineVarsRowData> rows = new ArrayList<>();
        for (GuidelineVariantDbRow stored : sample.loadGuidelineVariants()) {
            rows.add(new GuidelineVarsRowData(stored.name(), stored.detected(), stored.notDetected()));
        }
        return new GuidelineVarsTableData(name, rows);
    }

    /**
     * Reads a guideline from a text file: one variant name a line (the first tab or comma
     * separated field), blank lines and lines starting with '#' skipped, each name once. The
     * guideline is named after the file.
     */
    static GuidelineVarsTableData readGuidelineFile(Path file) throws IOException {
        // Keeps the names in order of first appearance and drops repeats.
        final Set<String> names = new LinkedHashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Only the text before the first tab or comma counts: a line reading BRAF V600E,
                // tier 1 gives BRAF V600E, while a line starting with a comma gives an empty name,
                // which is skipped.
                final String name = trimmed.split("[\t,]", 2)[0].trim();
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        final List<GuidelineVarsRowData> rows = new ArrayList<>(names.size());
        for (String name : names) {
            rows.add(new GuidelineVarsRowData(name, false, false));
        }
        final String fileName = file.getFileName().toString();
        final int dot = fileName.lastIndexOf('.');
        // The extension after the last dot is dropped, so list.v2.txt gives list.v2; a name whose
        // only dot is at index 0 is kept whole.
        return new GuidelineVarsTableData(dot > 0 ? fileName.substring(0, dot) : fileName, rows);
    }

    public String getGuidelineName() {
        return guidelineName;
    }

    public List<GuidelineVarsRowData> getRows() {
        // A read-only view of the list, but the rows in it can still be changed through their
        // package-private setters.
        return Collections.unmodifiableList(rows);
    }

    /** True when some variant is neither marked detected nor not detected. */
    public boolean hasIncompleteValues() {
        // An empty guideline has nothing unanswered, so it gives false.
        for (GuidelineVarsRowData row : rows) {
            if (!row.isAnswered()) {
                return true;
            }
        }
        return false;
    }
}
