/*
 * Indexes a chromosome array by both the long and the short name of each chromosome, so names
 * typed by the user can be matched to an array position. Keys are lower-cased when stored, and
 * lookups trim and lower-case the input, so " X " and "x" resolve to the same index.
 */
package bd.nexus.view.cn.preftree.circos;

import java.util.HashMap;

import legacy.bd.cgh.model.ChromosomeInfo;

class ChromVisPrefChroms {

    private final HashMap<String, Integer> chromIndexesByBothNames = new HashMap<>();

    final ChromosomeInfo[] chromosomes;

    ChromVisPrefChroms(ChromosomeInfo[] chromosomes) {
        this.chromosomes = chromosomes;
        populateChromIndexesByBothNames();
    }

    /**
     * If one chromosome's name equals another's, the later chromosome's index overwrites the
     * earlier entry.
     */
    private void populateChromIndexesByBothNames() {
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            ChromosomeInfo chromInfo = chromosomes[chromIndex];
            String longKey = chromInfo.name.toLowerCase();
            String shortKey = chromInfo.shortName().toLowerCase();
            chromIndexesByBothNames.put(longKey, chromIndex);
            chromIndexesByBothNames.put(shortKey, chromIndex);
        }
    }

    boolean isRecognizedChrom(String anyNameForChrom) {
        String nameKey = chromNameKey(anyNameForChrom);
        return chromIndexesByBothNames.containsKey(nameKey);
    }

    /**
     * Returns null when the name is not recognized.
     */
    Integer findChromIndex(String anyNameForChrom) {
        String nameKey = chromNameKey(anyNameForChrom);
        return chromIndexesByBothNames.get(nameKey);
    }


    private String chromNameKey(String anyNameForChrom) {
        return anyNameForChrom.trim().toLowerCase();
    }

}
