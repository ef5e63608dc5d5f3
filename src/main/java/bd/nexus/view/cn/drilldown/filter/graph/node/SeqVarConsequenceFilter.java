/*
 * The consequence names come from the SeqVarConstants list plus the none-specified entry, and all
 * start shown. Preferences toggle them by name. basicFilter removes variants whose primary
 * transcript consequences are all known and hidden.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;

/**
 * Shows only the sequence variants with a consequence, on their primary transcript, whose
 * preference is enabled. Variants without any consequence follow the "none specified" entry.
 */
public class SeqVarConsequenceFilter extends BasicPipelineNode implements PreferenceControlledNode {

    private final List<String> consequenceNames = new ArrayList<>();
    private final Set<String> shownConsequences = new HashSet<>();

    public SeqVarConsequenceFilter() {
        // The preference names follow the order of the Scala sequence.
        for (SeqVarConsequence consequence : JavaConversions.seqAsJavaList(SeqVarConstants.getSeqVarConsequences())) {
            consequenceNames.add(consequence.name());
            shownConsequences.add(consequence.name());
        }
        consequenceNames.add(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED());
        shownConsequences.add(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED());
    }

    @Override
    public List<String> getPreferenceNames() {
        return new ArrayList<>(consequenceNames);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Names that are not in the list are ignored.
        if (consequenceNames.contains(name)) {
            if (pref.isEnabled()) {
                shownConsequences.add(name);
            } else {
                shownConsequences.remove(name);
            }
        }
    }

    private boolean exclude(CallDetails det) {
        if (det.sequenceVariant == null) {
            // Rows without a sequence variant, such as copy number calls, are always kept.
            return false;
        }
        IAETranscript transcript = det.primaryTranscript;
        // A missing transcript or an empty consequence list follows the none-specified entry.
        if (transcript == null || !transcript.hasConsequence() || transcript.getConsequence().isEmpty()) {
            return !shownConsequences.contains(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED());
        }
        for (String consequence : transcript.getConsequence()) {
            // A variant is kept if any consequence is shown or is not in the list. With a hidden
            // and b shown, [a, b] is kept. With a hidden, [a] is removed. An unlisted [x] is kept.
            if (shownConsequences.contains(consequence) || !consequenceNames.contains(consequence)) {
                return false;
            }
        }
        return true;
    }

    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        return split(inputs.get(INPUT), index -> exclude(model.getDetail(index)));
    }

    @Override
    public boolean mightFilterEvents() {
        // This is false at first, while every listed name is shown.
        return !shownConsequences.containsAll(consequenceNames);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarConsequenceFilter(this);
    }
}
