/*
 * Holds a loaded HPO release plus the gene annotations, and answers the accessor queries from
 * them. Each load method first reads the ontology through HpOwlLoader and then reads the
 * genes-to-phenotype table, whose ids are resolved against that ontology. Annotations are kept in
 * two directions: gene to terms for the region queries, and term to genes for subtype lookups. A
 * cache filled on demand holds the genes per term including subtypes.
 */
package bd.nexus.hpo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.util.CompletionException;

/**
 * The ontology loaded from the server's HPO file and the genes-to-phenotype table (tab separated,
 * a header row naming at least the columns gene_symbol and hpo_id; rows of terms the release does
 * not have are skipped).
 */
public class HPOAccessorImpl implements HPOAccessor {

    private static final String GENE_COLUMN = "gene_symbol";
    private static final String HPO_ID_COLUMN = "hpo_id";

    /**
     * Null until a load method runs. Every lookup below reads it, so a load must come first.
     */
    private HpoData data;
    /**
     * Maps each gene symbol to its directly annotated terms in table order. Its size is the
     * annotated gene count.
     */
    private final Map<String, Set<Phenotype>> genePhenotypes = new HashMap<>();
    /**
     * Maps each term to the genes annotated with exactly that term; genes of its subtypes are not
     * added here.
     */
    private final Map<Phenotype, Set<String>> directGenes = new HashMap<>();
    /**
     * Cache for getAnnotatedGenes. It is a concurrent map so that several threads can fill it
     * through computeIfAbsent.
     */
    private final Map<Phenotype, Set<String>> annotatedGenes = new ConcurrentHashMap<>();

    public void loadHpJsonBlocking(InputStream genesToPhenotype, Reader hpoJson) throws IOException {
        data = new HpOwlLoader().loadJson(hpoJson);
        // The ontology must be loaded before the table, because loadGenesToPhenotype resolves ids
        // with get, which reads data.
        loadGenesToPhenotype(genesToPhenotype);
    }

    public void loadHpOwlBlocking(InputStream genesToPhenotype, InputStream hpoOwl) throws IOException {
        data = new HpOwlLoader().loadOwl(hpoOwl);
        loadGenesToPhenotype(genesToPhenotype);
    }

    private void loadGenesToPhenotype(InputStream in) throws IOException {
        // All three maps are cleared, so a second load replaces the earlier annotations and cached
        // results instead of merging with them.
        genePhenotypes.clear();
        directGenes.clear();
        annotatedGenes.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String header = reader.readLine();
        // An empty stream gives no columns and so fails the check below.
        List<String> columns = header == null ? List.of() : Arrays.asList(header.split("\t"));
        int geneColumn = columns.indexOf(GENE_COLUMN);
        int idColumn = columns.indexOf(HPO_ID_COLUMN);
        if (geneColumn < 0 || idColumn < 0) {
            throw new IOException("The genes-to-phenotype table has no " + GENE_COLUMN + " and " + HPO_ID_COLUMN + " columns");
        }
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t");
            // Rows too short to reach both columns are skipped. String.split drops trailing empty
            // fields, so a row whose last fields are blank can also count as short.
            if (fields.length <= Math.max(geneColumn, idColumn)) {
                continue;
            }
            // The id is used as written, without trimming. Ids the loaded ontology lacks give null
            // and the row is skipped.
            Phenotype phenotype = get(fields[idColumn]);
            if (phenotype != null) {
                String gene = fields[geneColumn];
                // Sets are used, so a gene-term pair that repeats in the table is stored once.
                genePhenotypes.computeIfAbsent(gene, g -> new LinkedHashSet<>()).add(phenotype);
                directGenes.computeIfAbsent(phenotype, p -> new HashSet<>()).add(gene);
            }
        }
    }

    @Override
    public String getOntologyRelease() {
        return data.getRelease();
    }

    @Override
    public Phenotype getRoot() {
        return data.getRoot();
    }

    @Override
    public Phenotype get(String id) {
        return data.getPhenotypesById().get(id);
    }

    @Override
    public void validateIdsThrowException(Set<String> ids) {
        // The TreeSet sorts and dedups the unknown ids, so ids given as B, A, B are listed as "A,
        // B".
        Set<String> unknown = new TreeSet<>();
        for (String id : ids) {
            if (get(id) == null) {
                unknown.add(id);
            }
        }
        if (!unknown.isEmpty()) {
            throw new CompletionException("Phenotype IDs not in HPO release " + getOntologyRelease() + ": "
                    + String.join(", ", unknown));
        }
    }

    @Override
    public Set<Phenotype> getGenePhenotypes(String gene) {
        // An unknown gene gives an empty set rather than null.
        return genePhenotypes.getOrDefault(gene, Collections.emptySet());
    }

    @Override
    public Set<String> getAnnotatedGenes(Phenotype phenotype) {
        // Computed once per term and kept until the next load. It gathers the direct genes of the
        // term and of every subtype reached by selfAndRelatives. If A has subtype B and B is
        // annotated to GENE1, A's set includes GENE1.
        return annotatedGenes.computeIfAbsent(phenotype, p -> {
            Set<String> genes = new HashSet<>();
            for (Phenotype term : selfAndRelatives(p, Phenotype::getSubtypes)) {
                genes.addAll(directGenes.getOrDefault(term, Collections.emptySet()));
            }
            return Collections.unmodifiableSet(genes);
        });
    }

    @Override
    public int getAnnotatedGeneCount() {
        // Only genes with at least one annotation whose term the release has are counted, because
        // rows of unknown terms never reach the map.
        return genePhenotypes.size();
    }

    @Override
    public List<Phenotype> getPhenotypes(ChromosomeRegion region, ValuedGenome<String> genes) {
        List<Phenotype> result = new ArrayList<>();
        // Terms are appended gene by gene without merging, so a term shared by two overlapping
        // genes appears twice.
        for (String gene : genes.getOverlapping(region).extractValues()) {
            result.addAll(getGenePhenotypes(gene));
        }
        return result;
    }

    @Override
    public boolean isRelatedToPhenotype(ChromosomeRegion region, Set<Phenotype> phenotypes, ValuedGenome<String> genes) {
        for (String gene : genes.getOverlapping(region).extractValues()) {
            for (Phenotype annotation : getGenePhenotypes(gene)) {
                // The walk goes upward from each annotation. A gene annotated with a subtype of a
                // requested phenotype counts, because the requested term is among that
                // annotation's supertypes. The method returns at the first hit.
                if (!Collections.disjoint(selfAndRelatives(annotation, Phenotype::getSupertypes), phenotypes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Breadth-first walk along next from the start term, which is always included. The result set
     * doubles as the visited set, so a term reached along several paths is expanded only once.
     */
    private static Set<Phenotype> selfAndRelatives(Phenotype phenotype, Function<Phenotype, Set<Phenotype>> next) {
        Set<Phenotype> result = new HashSet<>();
        Deque<Phenotype> queue = new ArrayDeque<>();
        result.add(phenotype);
        queue.add(phenotype);
        while (!queue.isEmpty()) {
            for (Phenotype relative : next.apply(queue.remove())) {
                if (result.add(relative)) {
                    queue.add(relative);
                }
            }
        }
        return result;
    }
}
