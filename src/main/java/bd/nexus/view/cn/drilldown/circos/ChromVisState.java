/*
 * Holds one snapshot of chromosome visibility: the visible chromosomes, a lookup from organism
 * chromosome index to visible position, and their total size, built through the Lombok builder.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.Arrays;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
class ChromVisState {
  static final int UNDEFINED_INDEX = -1;
  ChromosomeInfo[] visibleChromosomes;
  Map<Integer, Integer> absToVisChromMap;
  double visibleGenomeSize;
  
  
  boolean isVisAbsChromIndex(int absChromIndex) {
    return absToVisChromMap.containsKey(absChromIndex);
  }
  
  
  /**
   * Compares against the full name field with a linear scan, unlike the short-name matching used
   * when the state is chosen.
   */
  boolean isVisChromName(String chromName) {
    return Arrays.stream(visibleChromosomes)
        .anyMatch(chromInfo -> chromInfo.name.equals(chromName));
  }
  
  
  int absToVisChromIndex(int absChromIndex) {
    // A hidden or unknown chromosome yields UNDEFINED_INDEX (-1) rather than null, so callers must
    // check before indexing.
    return absToVisChromMap.getOrDefault(absChromIndex, UNDEFINED_INDEX);
  }
}
