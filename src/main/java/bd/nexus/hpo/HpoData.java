/*
 * Holds one rebuilt release: its name, the root Phenotype and a map from id to every term, filled
 * by HpoAdjacencyList.toHpoData; the constructor and the map's getter are package-private, while
 * release and root are public.
 */
package bd.nexus.hpo;

import java.util.Map;

/** One release of the ontology: its root term and every term reachable from it, by id. */
public class HpoData {

    private final String release;
    private final Phenotype root;
    private final Map<String, Phenotype> phenotypesById;

    HpoData(String release, Phenotype root, Map<String, Phenotype> phenotypesById) {
        this.release = release;
        this.root = root;
        this.phenotypesById = phenotypesById;
    }

    public String getRelease() {
        return release;
    }

    public Phenotype getRoot() {
        return root;
    }

    Map<String, Phenotype> getPhenotypesById() {
        return phenotypesById;
    }
}
