/*
 * Lazily builds and caches the WHO and OncoTree cancer type trees from tab-separated resources
 * opened through NexusUser.user().resourceStore(). Each getter is synchronized on the class and
 * reads its file only on the first successful call, then returns the same tree to every later
 * caller. read skips the header and blank lines and turns each row's cells into a type through the
 * factory the getter passes.
 */
package bd.nexus.canceront;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The WHO and OncoTree cancer type trees, read once from the server's resources (canceront/, one
 * tab-separated row per type, after a header row).
 */
public final class CancerOntologies {
    private static final String WHO_FILE = "canceront/who.tsv";
    private static final String ONCOTREE_FILE = "canceront/oncotree.tsv";

    /**
     * Null until first requested; both fields are read and written only inside the
     * class-synchronized getters.
     */
    private static TumorTypeTree<TumorTypeCore> whoTree;
    private static TumorTypeTree<TumorType> oncoTree;

    private CancerOntologies() {
    }

    /** Columns: code, parent, name. */
    public static synchronized TumorTypeTree<TumorTypeCore> getWHOTree() {
        if (whoTree == null) {
            whoTree = new TumorTypeTree<>("WHO", read(WHO_FILE,
                    row -> new TumorTypeCore(row[0], row[1], row[2])));
        }
        return whoTree;
    }

    /** Columns: code, parent, name, main type, tissue, colour. */
    public static synchronized TumorTypeTree<TumorType> getOncoTree() {
        if (oncoTree == null) {
            oncoTree = new TumorTypeTree<>("OncoTree", read(ONCOTREE_FILE,
                    row -> new TumorType(row[0], row[1], row[2], row[3], row[4], row[5])));
        }
        return oncoTree;
    }

    private static <T> List<T> read(String file, Function<String[], T> toType) {
        // The store is looked up only while a tree is first being built; later calls reuse the
        // cached tree.
        ResourceStore resources = NexusUser.user().resourceStore();
        List<T> types = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resources.open(file), StandardCharsets.UTF_8))) {
            // Discards the header row; a file with only a header, or an empty file, gives an empty
            // list and so a tree without root.
            in.readLine();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank()) {
                    // The -1 limit keeps empty cells, so a root row "ROOT\t\tName" splits into
                    // three cells with an empty parent; a row with fewer cells than the factory
                    // reads throws ArrayIndexOutOfBoundsException.
                    types.add(toType.apply(line.split("\t", -1)));
                }
            }
        } catch (IOException e) {
            // The exception leaves the getter before its field is assigned, so the next call tries
            // the read again.
            throw new UncheckedIOException("Could not read the cancer types " + file, e);
        }
        return types;
    }
}
