package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarTranscriptLabels;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Excludes a call when the most interesting consequence of its primary transcript is checked in
 * the interest list preference. All other calls are included.
 */
public class SeqVarInterestLevelFilterNode
    extends
    BasicPipelineNode
    implements
    PreferenceControlledNode {

    public static final String INTEREST_LINE_ID =
        "SEQVAR_TRANSCRIPT_INTEREST_LINE";

    public static final String INTEREST_LIST_ID =
        "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER";

    private Set<String> interestToFilter = new HashSet<>();

    private OrganismInfo organismInfo;

    @Override
    public List<String> getPreferenceNames() {
        return Collections.singletonList(INTEREST_LIST_ID);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {

        if (name.equals(INTEREST_LIST_ID)) {
            // Cleared first, so each preference update replaces the checked set instead of adding
            // to it.
            this.interestToFilter.clear();
            PropertyListPreferenceValue<Boolean> propList =
                (PropertyListPreferenceValue<Boolean>) pref;
            for (NamedProperty<Boolean> interest :
                 propList.getValue()) {
                // Store the preference name if it is checked
                if (interest.get() != null &&
                    interest.get()) {
                    interestToFilter.add(interest.getName());
                }
            }
        }

    }

    private boolean exclude(CallDetails call) {
        // CallDetails has a variable primaryTranscript,
        // which contains the chosen transcript.
        if (call.sequenceVariant != null) {
            // Any call with a sequence variant must carry a primaryTranscript at this point.
            IAETranscript viewedTranscript = call.primaryTranscript;
            if (viewedTranscript.hasConsequence()) {
                List<String> tConseqs = viewedTranscript.getConsequence();
                // Return "true" if the most interesting consequence exists in the "interestToFilter" set
                return interestToFilter.contains(mostInterestingConseq(tConseqs));
            }
        }
        return false;

    }

    /**
     *
     * @param transcripts a list of consequences
     * @return the most interesting one
     */
    private String mostInterestingConseq(Collection<String> transcripts) {
        // Starting at -1 lets a consequence with rank 0 win. Ties keep the earliest consequence
        // because the rank must be strictly higher. An empty collection returns null.
        int highest = -1;
        String highestConseq = null;

        for (String cons : transcripts) {
            int rank = SeqVarTranscriptLabels.getTranscriptRankOrdinal(cons);
            if (rank > highest) {
                highest = rank;
                highestConseq = cons;
            }
        }
        return highestConseq;
    }

    /**
     * Filters the sequence variations according to the consequence of their primary transcript.
     */
    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // inputs contain the call indexes
        List<Integer> callIndexes = inputs.get("indexes");

        // incl = included, excl = excluded
        ArrayList<Integer> incl = new ArrayList<>(callIndexes.size());
        ArrayList<Integer> excl = new ArrayList<>(callIndexes.size());

        // Iterate over the call indexes
        for (int detailIndex : callIndexes) {
            // Get the call detail for that index
            CallDetails callDetails = model.getDetail(detailIndex);
            // If the details say to exclude this point,
            // add this to the excl list.
            if (exclude(callDetails)) {
                excl.add(detailIndex);
            } else {
                incl.add(detailIndex);
            }
        }
        // Map splits data into separate buckets
        HashMap<String, List<Integer>> output = new HashMap<>();
        // Every input index lands in exactly one of the two buckets, in input order.
        output.put("include", incl);
        output.put("exclude", excl);
        return output;

    }

    @Override
    public boolean mightFilterEvents() {
        // With nothing checked, no call can be excluded.
        return !interestToFilter.isEmpty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarInterestLevelFilter(this);
    }

    public void setOrganismInfo(OrganismInfo org) {
        this.organismInfo = org;
    }

}
