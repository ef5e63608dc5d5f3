/*
 * Reads and writes the sample's phenotype factor string: it splits the string into trimmed ids,
 * joins ids back together and reads an optional weight per id. parsePhenotypeExpressivityFactor
 * reuses the id splitter, so blank pieces and exact duplicates are dropped there too.
 */
package bd.nexus.hpo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;

/**
 * The phenotype factor of a sample: HPO ids separated by ";", e.g. "HP:0001249;HP:0000252". In a
 * batch upload an id may carry its weight (expressivity) after "=", e.g. "HP:0001249=2;HP:0000252".
 */
public class HPO {

    private static final String SEPARATOR = ";";
    private static final String WEIGHT_SEPARATOR = "=";
    private static final int DEFAULT_WEIGHT = 1;

    /** The ids in factor order; empty for a null or blank factor. */
    public static Set<String> deserializePhenotypeIds(String factor) {
        Set<String> ids = new LinkedHashSet<>();
        if (factor != null) {
            // Blank pieces are dropped, so " HP:1 ;;HP:2 " gives [HP:1, HP:2]. A repeated id is
            // kept once, at its first place.
            for (String id : factor.split(SEPARATOR)) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    public static String serializePhenotypeIds(Collection<String> ids) {
        // The ids are neither trimmed nor checked; an empty collection gives an empty string.
        return String.join(SEPARATOR, ids);
    }

    /** Each id with its weight; an id without one weighs 1. */
    public static Map<String, Integer> parsePhenotypeExpressivityFactor(String factor) {
        Map<String, Integer> weights = new LinkedHashMap<>();
        for (String entry : deserializePhenotypeIds(factor)) {
            // The split is at the first "=" only, and both sides are trimmed: "HP:1= 3 " gives
            // HP:1 with weight 3. "HP:1=2;HP:1=3" are different entries, so both reach the map and
            // the later weight, 3, wins.
            int at = entry.indexOf(WEIGHT_SEPARATOR);
            if (at < 0) {
                weights.put(entry, DEFAULT_WEIGHT);
            } else {
                String weight = entry.substring(at + 1).trim();
                try {
                    // A weight that is not an integer, such as "HP:1=x" or "HP:1=", fails the
                    // whole parse.
                    weights.put(entry.substring(0, at).trim(), Integer.parseInt(weight));
                } catch (NumberFormatException e) {
                    throw new CompletionException("Phenotype weight is not a whole number: " + entry);
                }
            }
        }
        return weights;
    }
}
