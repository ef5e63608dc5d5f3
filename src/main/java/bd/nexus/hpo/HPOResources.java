/*
 * Builds the resource paths of an organism's HPO files and opens them, or tests whether they
 * exist, through the given ResourceStore. All of one organism's files sit in a single folder: the
 * gene table, the gzipped JSON ontology and the OWL ontology.
 */
package bd.nexus.hpo;

import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

/** The server's HPO files of an organism: hpo/ORGANISM/ in its resources. */
class HPOResources {

    private static final String GENES_TO_PHENOTYPE = "genes_to_phenotype.txt";
    private static final String HPO_JSON = "hpo.json.gz";
    private static final String HPO_OWL = "hp.owl";

    static boolean genesToPhenoTypeFileExists(ResourceStore resourceStore, String organism) {
        return resourceStore.exists(path(organism, GENES_TO_PHENOTYPE));
    }

    static InputStream retrieveGenesToPhenotypeFile(ResourceStore resourceStore, String organism) throws IOException {
        return resourceStore.open(path(organism, GENES_TO_PHENOTYPE));
    }

    static boolean hpoJsonFileExists(ResourceStore resourceStore, String organism) {
        return resourceStore.exists(path(organism, HPO_JSON));
    }

    /** The gzipped JSON that HpoJsonCreator writes. */
    static InputStream retrieveHPOJson(ResourceStore resourceStore, String organism) throws IOException {
        // Opens the raw file. Its bytes are gzip-compressed, so they must be decompressed before a
        // Reader over them goes to loadHpJsonBlocking.
        return resourceStore.open(path(organism, HPO_JSON));
    }

    static InputStream retrieveHPOOWLFile(ResourceStore resourceStore, String organism) throws IOException {
        return resourceStore.open(path(organism, HPO_OWL));
    }

    private static String path(String organism, String file) {
        // For example, organism "human" and "hp.owl" give "hpo/human/hp.owl"; the organism name is
        // inserted unchanged.
        return "hpo/" + organism + "/" + file;
    }
}
