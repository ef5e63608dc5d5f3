/*
 * Loads genome build descriptions from a ResourceStore into OrganismInfo objects and keeps them in
 * a process-wide cache keyed by organism, build and the two reading options. A build file is
 * opened by name and may be stripped of its gene and transcript lines before OrganismInfo.read
 * parses it. The build name passed along is rewritten from the GRCh form. excludeChromosomes is a
 * separate helper for filtering a chromosome array.
 */
package bd.domainentities.core;

import bd.dbentities.core.ResourceStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Serves the genome builds of the resource store (builds/<build>.tsv) as OrganismInfo, read once
 * per organism, build and variant. A "GRChNN" build is named "NCBI Build NN" inside OrganismInfo,
 * the form ISCN nomenclature reads from OrganismInfo.build().
 */
public final class SimpleOrganismInfo {
    private static final String CHR_M = "chrM";
    private static final Pattern GRC_BUILD = Pattern.compile("GRCh(\\d\\d)");
    /**
     * Shared by all callers and guarded by synchronizing on the map itself; entries are never
     * removed.
     */
    private static final Map<String, OrganismInfo> CACHE = new HashMap<>();

    private SimpleOrganismInfo() {
    }

    public static String CHR_M() {
        return CHR_M;
    }

    /** The gene file of a build in the resource tree (organism/build/file). */
    public static String REFSEQ_GENE_FILE() {
        return "refGene.txt";
    }

    /** The cytoband file of a build in the resource tree (organism/build/file). */
    public static String CYTOBAND_FILE() {
        return "cytoBand.txt";
    }

    /** The build as the logged-in user's resource store serves it, without chrM, with its genes. */
    public static OrganismInfo getOrganismInfo(String organism, String build) {
        return getOrganismInfo(organism, build, NexusUser.user().resourceStore(), false, true);
    }

    /**
     * @param includeChrM whether the mitochondrial chromosome is one of the chromosomes
     * @param withGenes   whether the genes are read too; without them genes() is empty
     */
    public static OrganismInfo getOrganismInfo(String organism, String build, ResourceStore resourceStore,
                                               boolean includeChrM, boolean withGenes) {
        // Each combination of options is its own entry, for example "human/GRCh38/false/true", so
        // a build read without genes is never served to a caller that asks for them.
        String key = organism + "/" + build + "/" + includeChrM + "/" + withGenes;
        synchronized (CACHE) {
            OrganismInfo cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        OrganismInfo info;
        try (InputStream in = resourceStore.open("builds/" + build + ".tsv")) {
            // Filtering happens before parsing, so OrganismInfo.read sees no gene or transcript
            // lines when withGenes is false.
            InputStream data = withGenes ? in : withoutGenes(in);
            info = OrganismInfo.read(organism, organismBuildName(build), includeChrM, data);
        } catch (IOException e) {
            // An IOException from opening or reading is rethrown unchecked, with the build named
            // in the message.
            throw new UncheckedIOException("Could not read genome build " + build, e);
        }
        // The file was read outside the lock, so two threads missing the cache at once may both
        // read it; computeIfAbsent keeps the first stored result, and both return that same
        // instance.
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(key, k -> info);
        }
    }

    private static String organismBuildName(String build) {
        Matcher m = GRC_BUILD.matcher(build);
        // matches() needs the whole name to fit: "GRCh37" becomes "NCBI Build 37", while
        // "GRCh38.p13" or "hg19" pass unchanged.
        return m.matches() ? "NCBI Build " + m.group(1) : build;
    }

    private static InputStream withoutGenes(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Reads the whole file into memory and keeps every line not starting with "gene" or
        // "transcript" plus a tab; rejoining with "\n" turns "\r\n" endings into "\n" and leaves
        // no newline after the last line.
        String kept = reader.lines()
                .filter(line -> !line.startsWith("gene\t") && !line.startsWith("transcript\t"))
                .collect(Collectors.joining("\n"));
        return new ByteArrayInputStream(kept.getBytes(StandardCharsets.UTF_8));
    }

    /** The chromosomes, in their order, without those of the given names. */
    public static ChromosomeInfo[] excludeChromosomes(String[] names, ChromosomeInfo[] chromosomes) {
        // Names are matched exactly against ChromosomeInfo.name; names that match no chromosome
        // are ignored, and the input array is left as it was.
        List<String> excluded = Arrays.asList(names);
        List<ChromosomeInfo> kept = new ArrayList<>();
        for (ChromosomeInfo chromosome : chromosomes) {
            if (!excluded.contains(chromosome.name)) {
                kept.add(chromosome);
            }
        }
        return kept.toArray(new ChromosomeInfo[0]);
    }
}
