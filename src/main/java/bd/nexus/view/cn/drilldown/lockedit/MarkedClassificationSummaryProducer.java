/*
 * Tallies the marked events from a CallDataController by classification, returning a map from each
 * classification to its count; unmarked events are skipped, so classifications with no marked
 * events are absent.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;

import java.util.HashMap;
import java.util.Map;

public class MarkedClassificationSummaryProducer {
  private final CallDataController sampleData;
  
  public Map<String, Integer> call() {
    Map<String, Integer> result = new HashMap<>();
    for (int i = 0; i < sampleData.getCount(); i++) {
      EventDetails event = sampleData.getEventDetail(i);
      if (event.isEventMarked()) {
        String classification = event.getClassification();
        // getOrDefault starts a classification at zero, so two marked events of one classification
        // give a count of 2.
        result.put(classification, result.getOrDefault(event.getClassification(), 0) + 1);
      }
    }
    return result;
  }

  public MarkedClassificationSummaryProducer(CallDataController sampleData) {
    this.sampleData = sampleData;
  }
}
