package bd.nexus.view.cn.drilldown.circos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import lombok.Value;

/**
 * Gene regions are keyed by upper-cased name so that lookups ignore case. The sorted map lets
 * prefix queries use a key range.
 */
public class CircosAnnotGenes {
  private static final int MAX_MATCHING_GENE_NAMES = 30;
  /**
   * This one shared instance is returned for every miss, so callers must not modify it.
   */
  private static final TreeSet<ValuedRegion<String>> EMPTY_GENE_REGIONS = new TreeSet<ValuedRegion<String>>();
  private final TreeMap<String, TreeSet<ValuedRegion<String>>> geneRegionsByNameKey;

  
  private CircosAnnotGenes(TreeMap<String, TreeSet<ValuedRegion<String>>> geneRegionsByNameKey) {
    this.geneRegionsByNameKey = geneRegionsByNameKey;
  }
  
  
  public static CircosAnnotGenes create(ValuedGenome<String> genesVg) {
    var geneRegionsByNameKey = new TreeMap<String, TreeSet<ValuedRegion<String>>>();
    
    for (ValuedRegion<String> geneRegion: genesVg.allRegions()) {
      // Names that differ only in case share one key and one region set.
      String nameKey = geneRegion.getValue().toUpperCase();
      var geneRegions = geneRegionsByNameKey.computeIfAbsent(nameKey, k -> new TreeSet<>());
      geneRegions.add(geneRegion);
    }
    
    return new CircosAnnotGenes(geneRegionsByNameKey);
  }


  TreeSet<ValuedRegion<String>> findGenesMatchingFullName(String queryText) {
    String nameKey = queryText.toUpperCase();
    return geneRegionsByNameKey.getOrDefault(nameKey, EMPTY_GENE_REGIONS);
  }
  
  
  @Value
  static class MatchingNames {
    private final List<String> topNames;
    private final int totalMatching;
  }
  
  
  /**
   * Find genes with names that start with the query text.  The matching gene names are returned in
   * sorted order.  A list of the first MAX_MATCHING_GENE_NAMES are returned.  The total match 
   * count is also returned.
   * @param queryPrefix Querying in a case in-sensitive manner.
   * @return The first matching names and the total match count.
   */
  MatchingNames findGeneNamesMatchingPrefix(String queryPrefix) {
    String fromKey = queryPrefix.toUpperCase();
    // Character.MAX_VALUE makes an exclusive upper bound past the keys that start with fromKey.
    // For example, "BRC" spans "BRCA1" and "BRCA2" but not "BRD".
    String toKey = fromKey + Character.MAX_VALUE;

    SortedMap<String, TreeSet<ValuedRegion<String>>> prefixGeneRegions =
        geneRegionsByNameKey.subMap(fromKey, toKey);
    
    var topGeneNames = new ArrayList<String>(MAX_MATCHING_GENE_NAMES);
    int totalMatching = 0;
    for (Map.Entry<String, TreeSet<ValuedRegion<String>>> entry: prefixGeneRegions.entrySet()) {
      // Only the first MAX_MATCHING_GENE_NAMES keys are kept, but counting continues through every
      // match. An empty prefix matches all keys.
      if (topGeneNames.size() < MAX_MATCHING_GENE_NAMES) {
        topGeneNames.add(entry.getKey());
      }
      ++totalMatching;
    }
    
    return new MatchingNames(topGeneNames, totalMatching);
  }
}
