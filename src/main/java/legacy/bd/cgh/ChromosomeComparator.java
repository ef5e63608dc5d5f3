/*
 * Sorts chromosome names in three steps. It strips a case-insensitive chr prefix, then ranks the
 * rest (all digits 0, X 1, Y 2, M or MT 3, anything else 4), then breaks ties by number and
 * finally by case-insensitive text.
 */
package legacy.bd.cgh;

import java.util.Comparator;

/**
 * Orders chromosome names the way a genome lists them: numbered chromosomes by number, then X,
 * Y and the mitochondrial one, then any other names alphabetically. A "chr" prefix is ignored.
 */
public final class ChromosomeComparator {

    public static final Comparator<String> comparator = ChromosomeComparator::compareNames;

    private ChromosomeComparator() {
    }

    private static int compareNames(String name1, String name2) {
        String key1 = stripPrefix(name1);
        String key2 = stripPrefix(name2);
        int c = Integer.compare(rank(key1), rank(key2));
        if (c != 0) {
            return c;
        }
        // Both keys are all digits here. Example: chr2 against chr10 compares 2 with 10, so chr2
        // sorts first; chr01 against chr1 ties numerically and falls through to text, where 01
        // comes first.
        if (rank(key1) == 0) {
            c = Long.compare(Long.parseLong(key1), Long.parseLong(key2));
        }
        return c != 0 ? c : key1.compareToIgnoreCase(key2);
    }

    private static String stripPrefix(String name) {
        return name.regionMatches(true, 0, "chr", 0, 3) ? name.substring(3) : name;
    }

    private static int rank(String key) {
        // Seventeen digits at most always fit in a long, so compareNames can parse rank-0 keys
        // without overflow; longer digit strings rank 4 and sort as text.
        if (!key.isEmpty() && key.length() < 18 && key.chars().allMatch(Character::isDigit)) {
            return 0;
        }
        switch (key.toUpperCase()) {
            case "X": return 1;
            case "Y": return 2;
            case "M":
            case "MT": return 3;
            default: return 4;
        }
    }
}
