/*
 * Picks a show, remove or pass action for an event from the ClinVar entries of its sequence
 * variant. The classification-action preference fills actionMap, and the minimum-rating preference
 * fills ratingsMap; both must be set before filtering. Each significance of each entry is
 * normalised and mapped to a classification. That classification adds its action only if the
 * entry's star rating reaches the configured minimum, and an unrecognised significance adds PASS.
 * SHOW beats REMOVE, REMOVE beats PASS, and the UNCLASSIFIED action applies when nothing was
 * added.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarInterpretation;
import bd.nexus.view.preferences.ClinVarClassificationRatingPrefValue;
import bd.nexus.view.preferences.ClinvarClassificationPrefValue;
import bd.nexus.view.preferences.ClinvarClassificationPrefValue.ClinvarClassification;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ClinVarClassificationFilter
    extends
    TaggingPipelineNode<ClinvarClassificationPrefValue.ClinvarClassification> {

    /**
     * Minimum star rating per classification that an entry must reach before that classification's
     * action is used.
     */
    private Map<ClinvarClassification, Integer> ratingsMap;

    @Override
    public List<String> getPreferenceNames() {
        return Arrays.asList("SEQVAR_CLINVAR_CLASSIFICATION_FILTERS",
            "SEQVAR_CLINVAR_CLASSIFICATION_RATINGS");
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Each matching preference replaces the whole map, and any other name is ignored.
        if (name.equals("SEQVAR_CLINVAR_CLASSIFICATION_FILTERS")) {
            ClinvarClassificationPrefValue classificationPrefValue =
                (ClinvarClassificationPrefValue) pref;
            this.actionMap = classificationPrefValue.getFilterActions();
        }
        if (name.equals("SEQVAR_CLINVAR_CLASSIFICATION_RATINGS")) {
            ClinVarClassificationRatingPrefValue ratingsPrefValue =
                (ClinVarClassificationRatingPrefValue) pref;
            this.ratingsMap = ratingsPrefValue.getRatings();
        }
    }

    @Override
    FilterAction actionForEventDetails(EventDetails det) {
        IAEVariant seqVar = det.getSequenceVariant();
        if (seqVar != null) {
            return actionForSeqVar(seqVar);
        }
        // Events without a sequence variant are never affected by this filter.
        return FilterAction.PASS;
    }

    private FilterAction actionForSeqVar(IAEVariant seqVar) {
        List<FilterAction> actions = new ArrayList<>();

        // For each ClinVar entry
        for (IAEClinVar entry : seqVar.getClinVar()) {
            // The rating stays null when the entry has no review status, and checkForAction then
            // adds nothing for any of its significances.
            Integer rating = null;
            if (entry.hasReviewStatus()) {
                rating = ClinvarInterpretation.computeNStars(entry.getReviewStatus());
            }

            // For each significance of the entry
            List<String> allSignificances = entry.getSignificance();
            for (String significance : allSignificances) {
                // Apply filters defined based on this significance and rating
                String uniformSignificance =
                    SeqVarInterestLevels.uniformWordSeparators(significance).toLowerCase();
                Optional<ClinvarClassification> classification =
                    ClinvarClassification.getClassificationForSignificance(uniformSignificance);

                if (classification.isPresent()) {
                    checkForAction(classification.get(), rating).ifPresent(actions::add);
                } else {
                    // Adding PASS here keeps the list non-empty, so a variant with only
                    // unrecognised significances passes instead of taking the UNCLASSIFIED action.
                    actions.add(FilterAction.PASS);
                }
            }
        }

        // If no significance were found, display as "Unclassified".
        // Its filter applies to sequence variants
        // without a ClinVar entry at all.
        if (actions.isEmpty()) {
            // This is reached when the variant has no ClinVar entries, or when every recognised
            // significance was rated too low; for example, a 1-star entry under a 2-star minimum
            // adds nothing.
            return actionMap.get(ClinvarClassification.UNCLASSIFIED);
        }

        // If there is a show action, pass it
        if (actions.contains(FilterAction.SHOW)) {
            // For example, actions [REMOVE, SHOW] give SHOW, and [PASS, REMOVE] give REMOVE.
            return FilterAction.SHOW;
        }

        // Else if any action is remove, pass it
        else if (actions.contains(FilterAction.REMOVE)) {
            return FilterAction.REMOVE;
        }

        // Else pass
        return FilterAction.PASS;
    }

    private Optional<FilterAction> checkForAction(
        ClinvarClassification classification, Integer rating) {
        // If there is a matching filter
        Integer minRating = ratingsMap.get(classification);
        // The minimum is inclusive, so a 2-star entry qualifies under a minimum of 2, and an
        // unrated entry never qualifies.
        if (rating != null && rating >= minRating) {
            return Optional.of(actionMap.get(classification));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitClinVarClassificationFilter(this);
    }
}
