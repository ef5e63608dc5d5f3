/*
 * A singleton that lists a build's region lists and reads region files into genomes valued per
 * region. getRegionSynchronous and getCNVs both go through load, which keeps one parsed genome per
 * organism, value kind and list, and reads the file again only when its modification time changes.
 * read parses tab-separated lines with an optional header. storedBuild maps build names to the
 * names the lists are stored under.
 */
package bd.nexus;

import bd.domainentities.newregions.RegionFile;
import bd.domainentities.newregions.RegionList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;

/**
 * The region lists of a build and their regions. Loaded regions are kept per organism until their
 * list is stored again.
 */
public class RegionManager {

    /** The provided list of known copy-number variants (the DGV track). */
    private static final String CNV_REGIONS = "Common CNVs";
    /**
     * Matched with matches(), so the whole build name must be exactly "NCBI Build" followed by two
     * digits.
     */
    private static final Pattern NCBI_BUILD = Pattern.compile("NCBI Build (\\d\\d)");
    /**
     * These names are used when a file has no header line. Columns are taken only from index 4 on,
     * so a headerless line with 6 fields gets the columns "Column 5" and "Column 6".
     */
    private static final String[] DEFAULT_HEADER = {"Chromosome", "Start", "End", "Name"};

    private static final RegionManager INSTANCE = new RegionManager();

    /**
     * Organism, then kind-and-list key, then the parsed genome with its file time; it is only
     * touched inside the synchronized load.
     */
    private final Map<OrganismInfo, Map<String, Loaded<?>>> loaded = new HashMap<>();

    private RegionManager() {
    }

    public static RegionManager getInstance() {
        return INSTANCE;
    }

    public RegionList[] getRegionLists(String organism, String build) {
        return RegionList.listRegionLists(organism, storedBuild(build));
    }

    public RegionFile[] getRegionFiles(String organism, String build) {
        // Keeps only the lists that are RegionFile entries, in the order listRegionLists gives
        // them.
        return Arrays.stream(getRegionLists(organism, build))
                .filter(RegionFile.class::isInstance)
                .map(RegionFile.class::cast)
                .toArray(RegionFile[]::new);
    }

    /** The regions of the list valued by their name, read on the calling thread when not loaded yet. */
    public ValuedGenome<RegionValue> getRegionSynchronous(OrganismInfo organism, RegionFile regionFile) {
        // Each region's value is its name; any extra columns are dropped.
        return load(organism, regionFile, RegionValue.class, (name, columns) -> new RegionValue(name));
    }

    /**
     * The known copy-number variants of the organism's build, each with its columns; none when the
     * build has no such list.
     */
    public AnnotatedRegions getCNVs(OrganismInfo organism) {
        for (RegionFile regionFile : getRegionFiles(organism.species(), organism.build())) {
            // The first file that comes from BDI_REGION and has this exact name is used.
            if (RegionList.BDI_REGION().equals(regionFile.regionSource()) && CNV_REGIONS.equals(regionFile.name())) {
                return new AnnotatedRegions(load(organism, regionFile, RegionData.class, RegionData::new));
            }
        }
        // Without such a list the result is an empty genome rather than null.
        return new AnnotatedRegions(new ValuedGenome<>(organism, ValuedRegionLists.<RegionData>createEmpty(organism)));
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> ValuedGenome<T> load(OrganismInfo organism, RegionFile regionFile, Class<T> kind,
                                                  BiFunction<String, Map<String, String>, T> value) {
        Path file = regionFile.regionsFile();
        // The file's time is read on every call; any difference from the cached time, earlier or
        // later, triggers a fresh read that replaces the cache entry.
        long modified = lastModified(file);
        Map<String, Loaded<?>> byList = loaded.computeIfAbsent(organism, o -> new HashMap<>());
        // The key includes the value kind, so one file read as RegionValue and as RegionData is
        // cached as two entries. The unchecked cast below relies on each key always being filled
        // by a call with the same kind.
        String key = kind.getName() + ":" + regionFile.fullName();
        Loaded<?> cached = byList.get(key);
        if (cached == null || cached.modified != modified) {
            cached = new Loaded<>(modified, read(organism, file, value));
            byList.put(key, cached);
        }
        return (ValuedGenome<T>) cached.genome;
    }

    /** Regions on chromosomes the organism does not have (chrM when it is left out) are skipped. */
    private static <T> ValuedGenome<T> read(OrganismInfo organism, Path file,
                                            BiFunction<String, Map<String, String>, T> value) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read regions " + file.getFileName(), e);
        }
        String[] header = null;
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism, lines.size());
        for (String line : lines) {
            // Blank lines and lines starting with "#" are skipped.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so column positions stay the same when the
            // last values are empty.
            String[] fields = line.split("\t", -1);
            // Only the first remaining line can be a header, and only if it has fewer than 3
            // fields or a second field that is not a number. For example,
            // "Chromosome\tStart\tEnd\tName" is taken as a header, while "chr1\t100\t200" is data.
            // Every later line is parsed as data, and a non-number start or end makes
            // Long.parseLong throw NumberFormatException.
            if (header == null && (fields.length < 3 || !isPosition(fields[1]))) {
                header = fields;
                continue;
            }
            // Regions on chromosomes the organism does not know are skipped.
            int chromosome = chromosomeIndex(organism, fields[0].trim());
            if (chromosome < 0) {
                continue;
            }
            Map<String, String> columns = new LinkedHashMap<>();
            String[] names = header != null ? header : DEFAULT_HEADER;
            for (int i = 4; i < fields.length; i++) {
                // A column without a header name is named by its 1-based position.
                columns.put(i < names.length ? names[i] : "Column " + (i + 1), fields[i]);
            }
            // A line with only three fields gets an empty name.
            String name = fields.length > 3 ? fields[3] : "";
            ChromosomeRegion region = new ChromosomeRegion(organism, chromosome,
                    Long.parseLong(fields[1].trim()), Long.parseLong(fields[2].trim()));
            builder.add(ValuedRegions.create(region, value.apply(name, columns)));
        }
        return new ValuedGenome<>(organism, builder.extract());
    }

    private static int chromosomeIndex(OrganismInfo organism, String name) {
        int index = organism.getChromosomeIndex(name);
        // A name that is not found and has no "chr" prefix is tried again with one; for example,
        // "1" becomes "chr1", while an unknown "chrZ" returns the negative index as it is.
        return index >= 0 || name.startsWith("chr") ? index : organism.getChromosomeIndex("chr" + name);
    }

    private static boolean isPosition(String text) {
        // Only plain digits count, so "1,000" or "-5" in the second field make the line a header
        // candidate.
        return text.trim().matches("\\d+");
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read regions " + file.getFileName(), e);
        }
    }

    /** Region lists are kept under the "GRChNN" name of a build that OrganismInfo calls "NCBI Build NN". */
    private static String storedBuild(String build) {
        Matcher m = NCBI_BUILD.matcher(build);
        // For example, "NCBI Build 37" becomes "GRCh37", while "GRCh38" or any other name passes
        // through unchanged.
        return m.matches() ? "GRCh" + m.group(1) : build;
    }

    /**
     * Pairs a parsed genome with the file modification time it was read at, which load compares to
     * decide whether to read the file again.
     */
    private static final class Loaded<T> {
        private final long modified;
        private final ValuedGenome<T> genome;

        private Loaded(long modified, ValuedGenome<T> genome) {
            this.modified = modified;
            this.genome = genome;
        }
    }

    /** The value of a region of a list: its name. */
    public static class RegionValue {

        private final String annotation;

        RegionValue(String annotation) {
            this.annotation = annotation;
        }

        public String getAnnotation() {
            return annotation;
        }
    }
}
