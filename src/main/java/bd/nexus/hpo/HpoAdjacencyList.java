/*
 * Flattens a linked Phenotype graph into a list of id-based terms and rebuilds it. fromMem walks
 * the graph breadth-first from the root and writes each term once, with its subtypes as ids.
 * toHpoData turns such a list back into linked Phenotype objects inside an HpoData, looking each
 * subtype id up among the listed terms.
 */
package bd.nexus.hpo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ontology as plain data for JSON: each term once, with the ids of its subtypes, so the
 * graph (where terms have several supertypes) needs no object references.
 */
public class HpoAdjacencyList {

    private String release;
    private String root;
    private List<Term> terms;

    private static class Term {
        private String id;
        private String label;
        private List<String> synonyms;
        private List<String> subtypes;
    }

    /** Every term reachable from root, in breadth-first order from it. */
    public static HpoAdjacencyList fromMem(String release, Phenotype root) {
        HpoAdjacencyList result = new HpoAdjacencyList();
        result.release = release;
        result.root = root.getId();
        result.terms = new ArrayList<>();
        // Phenotype equality is by id, so seen holds each term once even when several supertypes
        // reach it. A term is queued only the first time; later parents just list its id. Example:
        // root A with subtypes B and C, both having subtype D, gives terms A, B, C, D, with D
        // named under both B and C.
        Set<Phenotype> seen = new LinkedHashSet<>();
        Deque<Phenotype> queue = new ArrayDeque<>();
        seen.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            Phenotype phenotype = queue.remove();
            Term term = new Term();
            term.id = phenotype.getId();
            term.label = phenotype.getLabel();
            term.synonyms = new ArrayList<>(phenotype.getSynonyms());
            term.subtypes = new ArrayList<>();
            for (Phenotype subtype : phenotype.getSubtypes()) {
                term.subtypes.add(subtype.getId());
                if (seen.add(subtype)) {
                    queue.add(subtype);
                }
            }
            result.terms.add(term);
        }
        return result;
    }

    HpoData toHpoData() {
        // Two passes: every Phenotype is created first, so the second pass can link subtypes
        // whatever their order in the list. addSubtype also records the supertype side.
        Map<String, Phenotype> byId = new LinkedHashMap<>();
        for (Term term : terms) {
            byId.put(term.id, new Phenotype(term.id, term.label, term.synonyms));
        }
        for (Term term : terms) {
            Phenotype phenotype = byId.get(term.id);
            for (String subtype : term.subtypes) {
                phenotype.addSubtype(byId.get(subtype));
            }
        }
        return new HpoData(release, byId.get(root), byId);
    }
}
