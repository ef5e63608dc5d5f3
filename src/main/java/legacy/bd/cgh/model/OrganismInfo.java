/*
 * Builds a genome description in two stages. First read parses tab-separated lines into per-kind
 * collections and the constructor indexes chromosome names and accumulates boundaries. Then read
 * adds PAR entries and gene regions, both of which need chromosome indices. The order of the chrom
 * lines sets the chromosome index order, which fixes both the boundaries used for genome positions
 * and the list order of genes(). genes is assigned only at the end of read, the only path that
 * creates an instance.
 */
package legacy.bd.cgh.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;

/**
 * The chromosomes of one genome build with their sizes, centromeres and cytobands, and its genes.
 * Genome positions put the chromosomes end to end in index order: chromosome i covers
 * boundaries()[i] to boundaries()[i + 1].
 */
public class OrganismInfo {

    private static final String CHR_M = "chrM";

    private final String species;
    private final String build;
    private final ChromosomeInfo[] chromosomes;
    /**
     * Maps each name to its index; a repeated chromosome name maps to its last index.
     */
    private final Map<String, Integer> indexByName = new HashMap<>();
    private final double[] boundaries;
    private final Map<String, String> regionBases;
    private final CanonicalGeneTranscriptData canonicalTranscripts;
    private final Map<String, List<String>> refseqByEnsembl;
    private final Set<String> mitoGenes;
    private final PARRegionData parRegionData = new PARRegionData(this);
    private ValuedGenome<String> genes;

    private OrganismInfo(String species, String build, ChromosomeInfo[] chromosomes, Map<String, String> regionBases,
                         Map<String, String> canonicalTranscripts, Map<String, List<String>> refseqByEnsembl,
                         Set<String> mitoGenes) {
        this.species = species;
        this.build = build;
        this.chromosomes = chromosomes;
        this.regionBases = regionBases;
        this.canonicalTranscripts = new CanonicalGeneTranscriptData(canonicalTranscripts);
        this.refseqByEnsembl = refseqByEnsembl;
        this.mitoGenes = mitoGenes;
        // boundaries[0] stays 0 and each entry adds one size: sizes 100, 50 and 30 give 0, 100,
        // 150, 180, with 180 the genome size.
        boundaries = new double[chromosomes.length + 1];
        for (int i = 0; i < chromosomes.length; i++) {
            indexByName.put(chromosomes[i].name, i);
            boundaries[i + 1] = boundaries[i] + chromosomes[i].size;
        }
    }

    /**
     * Reads a build in the tab-separated format described at the top of the builds' data files
     * (stubs/data/builds/GRCh38.tsv): chrom, centromere, band, par, link, gene and transcript
     * lines. chrM is left out unless includeChrM; its genes still count as mitoGenes().
     */
    public static OrganismInfo read(String species, String build, boolean includeChrM, InputStream data)
            throws IOException {
        List<String[]> chroms = new ArrayList<>();
        Map<String, Double> centromeres = new HashMap<>();
        Map<String, List<ChromosomeInfo.Band>> bands = new HashMap<>();
        List<String[]> pars = new ArrayList<>();
        Map<String, String> links = new LinkedHashMap<>();
        List<String[]> geneLines = new ArrayList<>();
        Map<String, String> canonical = new HashMap<>();
        Map<String, List<String>> refseqByEnsembl = new HashMap<>();
        Set<String> mitoGenes = new LinkedHashSet<>();

        // The stream is read here but not closed; the caller owns it.
        BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // split drops trailing empty fields, so a gene line ending in an empty sixth field has
            // length 5 and records no canonical transcript. A line with too few fields or a
            // non-numeric number throws ArrayIndexOutOfBoundsException or NumberFormatException
            // rather than IOException.
            String[] f = line.split("\t");
            switch (f[0]) {
                case "chrom":
                    // The fields are name and size. Only the exact name chrM is dropped.
                    if (includeChrM || !f[1].equals(CHR_M)) {
                        chroms.add(f);
                    }
                    break;
                case "centromere":
                    // Takes the midpoint of the centromere's start and end: 100 and 201 give
                    // 150.5. A second line for the same chromosome replaces the first.
                    centromeres.put(f[1], (Integer.parseInt(f[2]) + Integer.parseInt(f[3])) / 2.0);
                    break;
                case "band":
                    // The fields are chromosome, start, end, name and stain. Bands stay in file
                    // order, which getBandName assumes is position order.
                    bands.computeIfAbsent(f[1], k -> new ArrayList<>())
                            .add(new ChromosomeInfo.Band(Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5]));
                    break;
                case "par":
                    pars.add(f);
                    break;
                case "link":
                    // Putting a label again replaces its URL but keeps its first position in the
                    // LinkedHashMap order.
                    links.put(f[1], f[2]);
                    break;
                case "gene":
                    geneLines.add(f);
                    // The fields are chromosome, start, end, gene name and an optional canonical
                    // transcript; a gene name seen twice keeps the last transcript.
                    if (f.length > 5) {
                        canonical.put(f[4], f[5]);
                    }
                    // Collected even when chrM is excluded, which is why mitoGenes covers it
                    // regardless.
                    if (f[1].equals(CHR_M)) {
                        mitoGenes.add(f[4]);
                    }
                    break;
                case "transcript":
                    // Several RefSeq ids can attach to one Ensembl id, in file order.
                    refseqByEnsembl.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
                    break;
                // Unknown record kinds are skipped.
                default:
                    break;
            }
        }

        ChromosomeInfo[] chromosomes = new ChromosomeInfo[chroms.size()];
        for (int i = 0; i < chromosomes.length; i++) {
            String name = chroms.get(i)[1];
            // Centromere and band lines for chromosomes without a chrom line, such as an excluded
            // chrM, are never used.
            chromosomes[i] = new ChromosomeInfo(name, Integer.parseInt(chroms.get(i)[2]),
                    centromeres.getOrDefault(name, Double.NaN),
                    bands.getOrDefault(name, Collections.emptyList()).toArray(new ChromosomeInfo.Band[0]));
        }
        OrganismInfo organism = new OrganismInfo(species, build, chromosomes, links, canonical, refseqByEnsembl, mitoGenes);
        // PAR lines wait for the organism so their chromosome names can become indices; names not
        // in the build are skipped.
        for (String[] f : pars) {
            int chrom = organism.getChromosomeIndex(f[2]);
            if (chrom >= 0) {
                organism.parRegionData.add(f[1], chrom, Integer.parseInt(f[3]), Integer.parseInt(f[4]));
            }
        }
        ValuedRegionListBuilder<String> genes = ValuedRegionLists.create(organism, geneLines.size());
        for (String[] f : geneLines) {
            int chrom = organism.getChromosomeIndex(f[1]);
            if (chrom >= 0) {
                // Gene regions skip create's range checks, and genes on unknown or excluded
                // chromosomes are dropped.
                ChromosomeRegion region = new ChromosomeRegion(organism, chrom, Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                genes.add(ValuedRegions.create(region, f[4]));
            }
        }
        // extract yields one list for all genes, which ValuedGenome then splits by chromosome.
        organism.genes = new ValuedGenome<>(organism, genes.extract());
        return organism;
    }

    public String species() {
        return species;
    }

    public String build() {
        return build;
    }

    /**
     * Returns the array this organism uses, not a copy; chromosomeNames builds a fresh array on
     * each call.
     */
    public ChromosomeInfo[] chromosomes() {
        return chromosomes;
    }

    public String[] chromosomeNames() {
        String[] names = new String[chromosomes.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = chromosomes[i].name;
        }
        return names;
    }

    /**
     * Every chromosome but X, Y and chrM.
     */
    public String[] autosomeChromosomeNames() {
        List<String> names = new ArrayList<>();
        for (ChromosomeInfo c : chromosomes) {
            if (isAutosome(c)) {
                names.add(c.name);
            }
        }
        return names.toArray(new String[0]);
    }

    public ChromosomeInfo getChromosome(int index) {
        return chromosomes[index];
    }

    /**
     * Null when the build has no chromosome of that name.
     */
    public ChromosomeInfo getChromosome(String name) {
        int index = getChromosomeIndex(name);
        return index >= 0 ? chromosomes[index] : null;
    }

    /**
     * -1 when the build has no chromosome of that name.
     */
    public int getChromosomeIndex(String name) {
        return indexByName.getOrDefault(name, -1);
    }

    public String getChromosomeByNumber(int index) {
        // An out-of-range index throws ArrayIndexOutOfBoundsException; getChromosome(String) is
        // the lookup that returns null instead.
        return chromosomes[index].name;
    }

    public double[] boundaries() {
        // Returns the internal array, not a copy.
        return boundaries;
    }

    public double genomeSize() {
        return boundaries[chromosomes.length];
    }

    /**
     * Sums the sizes of chromosomes passing isAutosome, so X, Y and chrM are left out.
     */
    public double autosomeSize() {
        double size = 0;
        for (ChromosomeInfo c : chromosomes) {
            if (isAutosome(c)) {
                size += c.size;
            }
        }
        return size;
    }

    public double genomePosition(int chrom, double pos) {
        // There is no range check. With the boundaries 0, 100, 150, 180, chromosome 1 position 20
        // gives 120.
        return boundaries[chrom] + pos;
    }

    /**
     * The chromosome that covers a genome position; positions before the genome give the first
     * and those past it the last.
     */
    public ChromosomeInfo getChromosomeFromGenomePosition(double genomePos) {
        return chromosomes[chromosomeAt(genomePos)];
    }

    /**
     * A one-point region at pos on chromosome chrom, or, when chrom is negative, at the genome
     * position pos.
     */
    public ChromosomeRegion pointToRegion(int chrom, double pos) {
        if (chrom < 0) {
            // With boundaries 0, 100, 150, 180, genome position 120 gives chromosome 1, position
            // 20. The position is not checked, so 500 gives chromosome 2, position 350, past its
            // end.
            chrom = chromosomeAt(pos);
            pos -= boundaries[chrom];
        }
        return new ChromosomeRegion(this, chrom, pos, pos);
    }

    /**
     * The names of the genes of the build, by region.
     */
    public ValuedGenome<String> genes() {
        return genes;
    }

    /**
     * The genes of the mitochondrial chromosome, whether or not chrM is included.
     */
    public Set<String> mitoGenes() {
        return mitoGenes;
    }

    public CanonicalGeneTranscriptData getGeneCanonicalTranscript() {
        return canonicalTranscripts;
    }

    /**
     * The RefSeq transcripts linked to an Ensembl transcript, ids without versions.
     */
    public Collection<String> ensemblRefseqTranscriptMapping(String ensemblTranscript) {
        // Unknown ids give an empty immutable list, while known ids return the stored list itself.
        return refseqByEnsembl.getOrDefault(ensemblTranscript, Collections.emptyList());
    }

    /**
     * Region browser links: label to base URL, in the build's order.
     */
    public Map<String, String> getRegionBasesAsMap() {
        return regionBases;
    }

    public PARRegionData getPARRegionData() {
        return parRegionData;
    }

    private int chromosomeAt(double genomePos) {
        int chrom = 0;
        // A linear scan that moves on only while the next boundary is strictly below genomePos, so
        // a position equal to a boundary stays in the earlier chromosome: 100 gives 0 and 101
        // gives 1. With no chromosomes it returns 0, and indexing the empty array with it then
        // throws.
        while (chrom < chromosomes.length - 1 && boundaries[chrom + 1] < genomePos) {
            chrom++;
        }
        return chrom;
    }

    private static boolean isAutosome(ChromosomeInfo c) {
        // X and Y are judged by short name with case ignored, but chrM only by its exact name.
        return !c.isXorY() && !c.name.equals(CHR_M);
    }
}
