/*
 * Tracks which chromosomes of an organism are shown in the Circos plot. newInstance fixes the
 * available set once, dropping Y chromosomes unless asked to keep them, and the constructor starts
 * with every available chromosome visible. Each call to setVisChromShortNames replaces the current
 * ChromVisState with a new one built from the chosen chromosomes: the array, a map from organism
 * chromosome index to visible position, and their summed size. Readers always get the state set
 * most recently.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

class ChromVisManager {
  private final OrganismInfo organism;
  private final ChromosomeInfo[] availableChromosomes;
  /**
   * Replaced as a whole on each visibility change and never changed in place, so a caller still
   * holding an older state keeps the old view.
   */
  private ChromVisState chromVisState;

  
  private ChromVisManager(
      OrganismInfo organism,
      ChromosomeInfo[] availableChromosomes) {
    this.organism = organism;
    this.availableChromosomes = availableChromosomes;
    chromVisState = createChromVisState(availableChromosomes);
  }
  
  
  static ChromVisManager newInstance(OrganismInfo organism, boolean showChromY) {
    ChromosomeInfo[] allChromosomes = organism.chromosomes();
    ChromosomeInfo[] availableChromosomes =
        showChromY ? allChromosomes : filterOutChrY(allChromosomes);
    return new ChromVisManager(organism, availableChromosomes);
  }
  
  
  private static ChromosomeInfo[] filterOutChrY(ChromosomeInfo[] allChromosomes) {
    return Arrays.stream(allChromosomes)
        .filter(chrom -> !chrom.isY())
        .toArray(ChromosomeInfo[]::new);
  }
  
  
  /**
   * Chromosomes keep the order of the restriction array, not the order of the names set, and names
   * that match nothing are ignored. An empty or unmatched set gives an empty state of size 0. When
   * restrictToAvailableChroms is false, a Y chromosome filtered out at creation can become visible
   * again.
   */
  void setVisChromShortNames(Set<String> visChromShortNames, boolean restrictToAvailableChroms) {
    ChromosomeInfo[] restrictionChroms =
        restrictToAvailableChroms ? availableChromosomes : organism.chromosomes();
    
    ChromosomeInfo[] visibleChromosomes = Arrays.stream(restrictionChroms)
        .filter(chromInfo -> visChromShortNames.contains(chromInfo.shortName()))
        .toArray(ChromosomeInfo[]::new);
    
    chromVisState = createChromVisState(visibleChromosomes);
  }
  
  
  private ChromVisState createChromVisState(ChromosomeInfo[] visibleChromosomes) {
    return ChromVisState.builder()
        .visibleChromosomes(visibleChromosomes)
        .absToVisChromMap(createAbsToVisChromMap(visibleChromosomes))
        .visibleGenomeSize(calcVisibleGenomeSize(visibleChromosomes))
        .build();
  }
  
  
  /**
   * Example: if the visible chromosomes sit at organism indexes 0, 2 and 5, the map is {0→0, 2→1,
   * 5→2}, so an absolute index can be turned into a slot among the visible chromosomes.
   */
  private Map<Integer, Integer> createAbsToVisChromMap(ChromosomeInfo[] visibleChromosomes) {
    Map<Integer, Integer> absToVisChromMap = new HashMap<>(visibleChromosomes.length);
    for (int visChromIndex = 0; visChromIndex < visibleChromosomes.length; visChromIndex++) {
      ChromosomeInfo info = visibleChromosomes[visChromIndex];
      int absChromIndex = organism.getChromosomeIndex(info.name);
      absToVisChromMap.put(absChromIndex, visChromIndex);
    }
    return absToVisChromMap;
  }
  
  
  /**
   * Summed as doubles; the total is the sum of the size fields of exactly the visible chromosomes.
   */
  private double calcVisibleGenomeSize(ChromosomeInfo[] visibleChromosomes) {
    return Arrays.stream(visibleChromosomes)
        .mapToDouble(chrom -> chrom.size)
        .sum();
  }
  
  
  boolean isVisChromName(String chromName) {
    return chromVisState.isVisChromName(chromName);
  }
  
  
  /**
   * Returns the stored array itself, which is the Y-filtered set when Y was hidden at creation.
   */
  public ChromosomeInfo[] getAvailableChromosomes() {
    return availableChromosomes;
  }
  
  
  /**
   * @return The currently set chromosome visibility state.
   */
  public ChromVisState getChromVisState() {
    return chromVisState;
  }
}
