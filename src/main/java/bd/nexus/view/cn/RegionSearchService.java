/*
 * Turns typed locations into chromosome regions of one build, and converts between location text
 * and whole-genome positions. The constructor indexes every gene region once, by symbol and by
 * upper-case symbol. searchWithInterpretation tries the region, chromosome, cytoband, gene and
 * case-insensitive gene readers in enum order and returns the first that finds regions.
 * parseRegionList runs each list entry through that search. rangeStringToGenomePosition and
 * genomeRangeToString convert to and from OrganismInfo's genome coordinates, including ranges
 * across chromosomes. A query with a colon but unreadable positions throws
 * IllegalArgumentException instead of trying later readers.
 */
package bd.nexus.view.cn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

/**
 * Finds the regions a location typed by the user stands for, in one build: a region such as
 * "chr1:1,000-2,000" (or a single position "chr1:1,500"), a chromosome ("chr7", "7", "X"), a
 * cytoband or band range ("7q11.23", "1p36", "7q11.2q21.1"), or a gene symbol.
 */
public class RegionSearchService {

    /**
     * The ways a query can be read, in the order they are tried.
     */
    public enum QueryInterpretation {
        /**
         * The order of these constants is the search order, so text that is both a chromosome name
         * and a gene symbol is read as the chromosome.
         */
        REGION,
        CHROMOSOME,
        CYTOBAND,
        GENE_NAME,
        /**
         * A gene symbol written otherwise than the build writes it, such as "brca1" for BRCA1.
         */
        GENE_ALIAS
    }

    /**
     * Lists are handed out as they are: a GENE_NAME result's regions are an unmodifiable view of
     * the service's own index.
     */
    public static class SearchResult {
        private final QueryInterpretation interpretation;
        private final List<ChromosomeRegion> regions;
        private final List<String> genes;

        private SearchResult(QueryInterpretation interpretation, List<ChromosomeRegion> regions, List<String> genes) {
            this.interpretation = interpretation;
            this.regions = regions;
            this.genes = genes;
        }

        /**
         * Null when nothing was found.
         */
        public QueryInterpretation getInterpretation() {
            return interpretation;
        }

        public List<ChromosomeRegion> getRegions() {
            return regions;
        }

        /**
         * The build's symbols of the genes found; empty unless the query was read as a gene.
         */
        public List<String> getGenes() {
            return genes;
        }

        /**
         * Depends on regions alone; genes are filled in only for gene readings.
         */
        public boolean nonEmpty() {
            return !regions.isEmpty();
        }
    }

    /**
     * One shared empty result; both of its lists are immutable.
     */
    private static final SearchResult NOT_FOUND =
            new SearchResult(null, Collections.emptyList(), Collections.emptyList());

    /**
     * Digits with comma and dot separators. Text made only of separators, such as ",,", also
     * matches and then fails in parsePosition.
     */
    private static final String NUMBER = "[\\d,.]+";
    /**
     * A lazy chromosome group followed by an optional end: "chr1:1,000-2,000" gives chr1, 1,000
     * and 2,000, while "chr1 : 1500" leaves the end group null.
     */
    private static final Pattern REGION = Pattern.compile(
            "^(.+?)\\s*:\\s*(" + NUMBER + ")\\s*(?:-\\s*(" + NUMBER + "))?$");
    /**
     * Example: "chr1:1,000-chr3:2,000" gives groups chr1, 1,000, chr3 and 2,000.
     */
    private static final Pattern CROSS_CHROMOSOME_RANGE = Pattern.compile(
            "^(.+?)\\s*:\\s*(" + NUMBER + ")\\s*-\\s*(.+?)\\s*:\\s*(" + NUMBER + ")$");
    /**
     * Group 1 is the chromosome; groups 2 and 3 are the first band and an optional second band,
     * which may repeat the chromosome. "7q11.2q21.1", "7q11.2-7q21.1" and "chr7q11.2-chr7q21.1"
     * all give 7, q11.2 and q21.1.
     */
    private static final Pattern CYTOBAND = Pattern.compile(
            "^(?:chr)?(\\d+|X|Y)([pq][\\d.]*)(?:-?(?:chr)?(?:\\1)?([pq][\\d.]*))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Entries of a region list are separated by semicolons, line breaks, tabs, commas that are not
     * thousands separators, or spaces before the next entry.
     */
    private static final Pattern LIST_SEPARATOR = Pattern.compile("[;\\n\\r\\t]+|,(?=\\s*[^\\d\\s])|\\s+(?=[A-Za-z])");

    private final OrganismInfo organism;
    /**
     * Each symbol maps to all of its regions. A symbol listed more than once in the build keeps
     * every region, in the build's order.
     */
    private final Map<String, List<ChromosomeRegion>> geneRegions = new HashMap<>();
    /**
     * Each upper-case symbol maps to the build's spellings that share it, sorted by the TreeSet so
     * alias results come in a fixed order.
     */
    private final Map<String, Set<String>> genesByUpperCase = new HashMap<>();

    public RegionSearchService(OrganismInfo organism) {
        this.organism = organism;
        for (ValuedRegion<String> gene : organism.genes().allRegions()) {
            geneRegions.computeIfAbsent(gene.getValue(), k -> new ArrayList<>()).add(gene.getRegion());
            genesByUpperCase.computeIfAbsent(gene.getValue().toUpperCase(Locale.ROOT), k -> new TreeSet<>()).add(gene.getValue());
        }
    }

    /**
     * Tries every interpretation; gene aliases only when includeGeneAliases.
     *
     * @throws IllegalArgumentException when the query has the form of a region but its positions
     *                                  cannot be read
     */
    public SearchResult searchWithInterpretation(String query, boolean includeGeneAliases) {
        EnumSet<QueryInterpretation> interpretations = EnumSet.allOf(QueryInterpretation.class);
        if (!includeGeneAliases) {
            interpretations.remove(QueryInterpretation.GENE_ALIAS);
        }
        return searchWithInterpretation(query, interpretations);
    }

    /**
     * The first of the given interpretations that finds anything, in the enum's order; a result
     * without regions when none does.
     *
     * @throws IllegalArgumentException when the query has the form of a region but its positions
     *                                  cannot be read
     */
    public SearchResult searchWithInterpretation(String query, Set<QueryInterpretation> interpretations) {
        // Trimmed once here; chromosomeIndex trims again for the parts it is given.
        String text = query.trim();
        // Loops over the enum rather than the given set, so the order stays fixed whatever kind of
        // set the caller passes.
        for (QueryInterpretation interpretation : QueryInterpretation.values()) {
            if (!interpretations.contains(interpretation)) {
                continue;
            }
            SearchResult result = search(text, interpretation);
            // A reader that throws ends the whole search: "chr1:abc" fails in searchRegion before
            // the chromosome or gene readers are tried.
            if (result.nonEmpty()) {
                return result;
            }
        }
        return NOT_FOUND;
    }

    /**
     * The regions of every entry of a list such as "chr1:1,000-2,000; chr3; 7q11.23". Entries
     * that find nothing are left out; null or blank text gives an empty list.
     */
    public List<ChromosomeRegion> parseRegionList(String text) {
        List<ChromosomeRegion> regions = new ArrayList<>();
        if (text == null) {
            return regions;
        }
        // Example: "chr1:1,000-2,000, BRCA1 chr3" splits into "chr1:1,000-2,000", a blank piece,
        // "BRCA1" and "chr3". The comma in "1,000" is kept because a digit follows it.
        for (String entry : LIST_SEPARATOR.split(text)) {
            // Blank pieces come from separators at the start of the text or next to each other.
            if (entry.trim().isEmpty()) {
                continue;
            }
            try {
                // Aliases are left out here, so a gene entry counts only if it matches a build
                // symbol's case exactly.
                regions.addAll(searchWithInterpretation(entry, false).getRegions());
            } catch (IllegalArgumentException e) {
                // An unreadable entry marks no region.
            }
        }
        return regions;
    }

    /**
     * Genome positions (chromosomes end to end, as OrganismInfo.genomePosition) of a location:
     * anything searchWithInterpretation reads, taking the first region found, or a range across
     * chromosomes as genomeRangeToString writes it, "chr1:1,000-chr3:2,000".
     *
     * @throws IllegalArgumentException when the text names no location
     */
    public Pair<Double, Double> rangeStringToGenomePosition(String text) {
        // Tried first, because the general search has no reading for a range across two
        // chromosomes.
        Matcher m = CROSS_CHROMOSOME_RANGE.matcher(text.trim());
        if (m.matches()) {
            int fromChrom = chromosomeIndex(m.group(1));
            int toChrom = chromosomeIndex(m.group(3));
            // If either side names no chromosome, the text goes on to the general search.
            if (fromChrom >= 0 && toChrom >= 0) {
                double from = organism.genomePosition(fromChrom, parsePosition(m.group(2)));
                double to = organism.genomePosition(toChrom, parsePosition(m.group(4)));
                // The two ends may come in either order; min and max put them in order.
                return genomeRange(Math.min(from, to), Math.max(from, to));
            }
        }
        SearchResult result = searchWithInterpretation(text, true);
        if (!result.nonEmpty()) {
            throw new IllegalArgumentException("Not found: " + text);
        }
        // Only the first region is used, so a gene with several regions gives the range of the
        // first one listed.
        ChromosomeRegion region = result.getRegions().get(0);
        return genomeRange(organism.genomePosition(region.chromosome(), region.start()),
                organism.genomePosition(region.chromosome(), region.end()));
    }

    /**
     * The location of a genome position range as text: "chr1:1,000-2,000" within one chromosome,
     * "chr1:1,000-chr3:2,000" across chromosomes.
     */
    public String genomeRangeToString(double low, double high) {
        // Each end is turned into a point region separately, so low and high can fall on different
        // chromosomes.
        ChromosomeRegion from = organism.pointToRegion(-1, low);
        ChromosomeRegion to = organism.pointToRegion(-1, high);
        String fromText = from.chromName() + ":" + formatPosition(from);
        String toPosition = formatPosition(to);
        // One chromosome gives the short form; otherwise the second chromosome is named too, in
        // the form rangeStringToGenomePosition reads back.
        return from.chromosome() == to.chromosome()
                ? fromText + "-" + toPosition
                : fromText + "-" + to.chromName() + ":" + toPosition;
    }

    private SearchResult search(String text, QueryInterpretation interpretation) {
        switch (interpretation) {
            case REGION:
                return searchRegion(text);
            case CHROMOSOME:
                return searchChromosome(text);
            case CYTOBAND:
                return searchCytoband(text);
            case GENE_NAME:
                return searchGeneName(text);
            case GENE_ALIAS:
                return searchGeneAlias(text);
            default:
                throw new IllegalArgumentException(interpretation.name());
        }
    }

    /**
     * Ends outside the chromosome are moved into it; a region that misses the chromosome entirely
     * is not found.
     */
    private SearchResult searchRegion(String text) {
        // Without a colon the text is not a region and the other readers are tried. With a colon
        // it must parse, or the search ends with an exception.
        if (text.indexOf(':') < 0) {
            return NOT_FOUND;
        }
        Matcher m = REGION.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a chromosome region: " + text);
        }
        int chrom = chromosomeIndex(m.group(1));
        if (chrom < 0) {
            return NOT_FOUND;
        }
        double start = parsePosition(m.group(2));
        // A single position gives a region that starts and ends at that position.
        double end = m.group(3) == null ? start : parsePosition(m.group(3));
        ChromosomeInfo info = organism.getChromosome(chrom);
        // Only a range lying wholly outside the chromosome is rejected here. Example: with
        // minStart 1 and maxEnd 1,000, "5,000-6,000" is not found, but "500-6,000" goes on to
        // createWithinChromosome. start and end may come in either order.
        if (Math.max(start, end) < info.minStart || Math.min(start, end) > info.maxEnd) {
            return NOT_FOUND;
        }
        ChromosomeRegion region = ChromosomeRegion.createWithinChromosome(organism, chrom, start, end);
        return new SearchResult(QueryInterpretation.REGION, Collections.singletonList(region), Collections.emptyList());
    }

    private SearchResult searchChromosome(String text) {
        int chrom = chromosomeIndex(text);
        if (chrom < 0) {
            return NOT_FOUND;
        }
        ChromosomeInfo info = organism.getChromosome(chrom);
        // A chromosome reading covers the chromosome from minStart to maxEnd.
        ChromosomeRegion region = new ChromosomeRegion(organism, chrom, info.minStart, info.maxEnd);
        return new SearchResult(QueryInterpretation.CHROMOSOME, Collections.singletonList(region), Collections.emptyList());
    }

    /**
     * A band stands for itself and its sub-bands, as ISCN reads it: "1p36" covers p36.11 to
     * p36.33, "1p" the whole short arm. Two bands give the stretch from the first to the second.
     */
    private SearchResult searchCytoband(String text) {
        Matcher m = CYTOBAND.matcher(text);
        if (!m.matches()) {
            return NOT_FOUND;
        }
        // Group 1 is a number, X or Y without "chr"; chromosomeIndex matches it in any case.
        int chrom = chromosomeIndex(m.group(1));
        if (chrom < 0) {
            return NOT_FOUND;
        }
        ChromosomeInfo info = organism.getChromosome(chrom);
        // Infinite starting values make the first matching band set both ends; every later match
        // can only widen them.
        double start = Double.POSITIVE_INFINITY;
        double end = Double.NEGATIVE_INFINITY;
        for (int group = 2; group <= 3; group++) {
            if (m.group(group) == null) {
                continue;
            }
            // Lower-cased so that "7Q11" is compared as "q11", because the startsWith below is
            // case-sensitive.
            String band = m.group(group).toLowerCase(Locale.ROOT);
            boolean found = false;
            for (ChromosomeInfo.Band b : info.bands) {
                // A prefix match takes every sub-band, and the region is the outer extent of all
                // of them. Note that "p3" takes p31 and p36 along with p3 itself.
                if (b.name.startsWith(band)) {
                    start = Math.min(start, b.start);
                    end = Math.max(end, b.end);
                    found = true;
                }
            }
            // If either band is missing, the whole query is not found; it never falls back to half
            // a range.
            if (!found) {
                return NOT_FOUND;
            }
        }
        // The two bands may come in either order, since start and end hold the minimum and maximum
        // over every band matched.
        ChromosomeRegion region = new ChromosomeRegion(organism, chrom, start, end);
        return new SearchResult(QueryInterpretation.CYTOBAND, Collections.singletonList(region), Collections.emptyList());
    }

    private SearchResult searchGeneName(String text) {
        // An exact, case-sensitive lookup: the trimmed query must equal the build's symbol.
        List<ChromosomeRegion> regions = geneRegions.get(text);
        if (regions == null) {
            return NOT_FOUND;
        }
        return new SearchResult(QueryInterpretation.GENE_NAME, Collections.unmodifiableList(regions),
                Collections.singletonList(text));
    }

    /**
     * The build lists no alternative symbols, so an alias here is a symbol in another case.
     */
    private SearchResult searchGeneAlias(String text) {
        Set<String> names = genesByUpperCase.get(text.toUpperCase(Locale.ROOT));
        if (names == null) {
            return NOT_FOUND;
        }
        List<String> genes = new ArrayList<>(names);
        // The exact spelling is dropped because GENE_NAME has already been tried with it. If it
        // was the only spelling, nothing is left and the alias is not found.
        genes.remove(text);
        List<ChromosomeRegion> regions = new ArrayList<>();
        for (String gene : genes) {
            regions.addAll(geneRegions.get(gene));
        }
        return regions.isEmpty() ? NOT_FOUND : new SearchResult(QueryInterpretation.GENE_ALIAS, regions, genes);
    }

    /**
     * The chromosome a name stands for, with or without its "chr" prefix and in any case; -1 when
     * there is none.
     */
    private int chromosomeIndex(String name) {
        String trimmed = name.trim();
        // The build's own naming is tried first, exactly as given.
        int exact = organism.getChromosomeIndex(trimmed);
        if (exact >= 0) {
            return exact;
        }
        // Only a leading "chr", in any case, is removed: "CHR7", "chr7" and "7" are all compared
        // as "7" with shortName, ignoring case.
        String shortName = trimmed.regionMatches(true, 0, "chr", 0, 3) ? trimmed.substring(3) : trimmed;
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        for (int i = 0; i < chromosomes.length; i++) {
            if (chromosomes[i].shortName().equalsIgnoreCase(shortName)) {
                return i;
            }
        }
        return -1;
    }

    private static double parsePosition(String text) {
        try {
            // Commas are treated as thousands separators and dropped, while dots are kept: "1.5"
            // reads as 1.5, and "1.000.000" fails.
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a position: " + text, e);
        }
    }

    /**
     * A single position is widened to the base it covers, so the range never has zero width.
     */
    private static Pair<Double, Double> genomeRange(double low, double high) {
        // Example: a single position gives equal ends, such as 1500 and 1500, which become 1499.5
        // to 1500.5.
        return low < high ? Pair.create(low, high) : Pair.create(low - 0.5, high + 0.5);
    }

    /**
     * The base a point region lies on, kept within its chromosome.
     */
    private static String formatPosition(ChromosomeRegion point) {
        ChromosomeInfo info = point.getChromInfo();
        // Rounds the point's start to a whole base, clamps it to the chromosome's ends and writes
        // it with commas: 1234567.4 becomes "1,234,567".
        long position = Math.max(info.minStart, Math.min(info.maxEnd, Math.round(point.start())));
        return String.format(Locale.US, "%,d", position);
    }
}
