/*
 * A parent-of-origin result for a call matched among the parents' calls. It holds the set of
 * parents that have a match and derives every output from that set: inference, color, ISCN
 * inheritance, description and inference text. When both parents match, the subclass decides the
 * inference: copy-number calls give either parent, while sequence variants give both parents only
 * for a homozygous proband. The rank is fixed at 4 whichever parent matched.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAESample;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Optional;

/**
 * A call found again among the calls of the parents. The inference is null when no parent has it.
 */
abstract class InheritedParentOfOrigin extends ParentOfOrigin {

    /** Seen in a parent's own calls, this outranks any weighing of probes. */
    private static final int INHERITED_RANK = 4;

    /**
     * The set passed in is stored without a copy, so a later change to it changes every result;
     * only MOTHER and FATHER are read from it.
     */
    final EnumSet<ParentOfOriginRelationship> relationships;

    InheritedParentOfOrigin(EnumSet<ParentOfOriginRelationship> relationships) {
        this.relationships = relationships;
    }

    /**
     * Worked out again on every call, not cached.
     */
    Inference getInference() {
        final boolean mother = relationships.contains(ParentOfOriginRelationship.MOTHER);
        final boolean father = relationships.contains(ParentOfOriginRelationship.FATHER);
        if (mother && father) {
            return getBothParentsInference();
        } else if (mother) {
            return Inference.MATERNAL;
        } else if (father) {
            return Inference.PATERNAL;
        }
        // No matching parent gives null, which every method below treats as having no result.
        return null;
    }

    abstract Inference getBothParentsInference();

    @Override
    public String getTableText() {
        return getLabel();
    }

    /** The table and the variant details show the parent of origin by its text. */
    @Override
    public String toString() {
        return getTableText();
    }

    @Override
    public Optional<Color> getColor() {
        final Inference inference = getInference();
        // Only a single confirmed parent gets a color; EITHER_PARENT and BOTH_PARENTS get none.
        if (inference == Inference.MATERNAL) {
            return Optional.of(ParentOfOriginProbeColors.MOM_FULL_COLOR);
        } else if (inference == Inference.PATERNAL) {
            return Optional.of(ParentOfOriginProbeColors.DAD_FULL_COLOR);
        }
        return Optional.empty();
    }

    @Override
    public IscnInheritance getIscnInheritance() {
        final Inference inference = getInference();
        if (inference == Inference.MATERNAL) {
            return IscnInheritance.MOTHER;
        } else if (inference == Inference.PATERNAL) {
            return IscnInheritance.FATHER;
        }
        // Both-parent and no-parent results report OTHER.
        return IscnInheritance.OTHER;
    }

    @Override
    public Optional<String> getDescription() {
        final Inference inference = getInference();
        if (inference == Inference.MATERNAL) {
            return Optional.of("A matching call was found in the mother");
        } else if (inference == Inference.PATERNAL) {
            return Optional.of("A matching call was found in the father");
        } else if (inference != null) {
            return Optional.of("A matching call was found in both parents");
        }
        return Optional.empty();
    }

    @Override
    String getInferenceString() {
        final Inference inference = getInference();
        // With no matching parent the inference text is empty.
        return inference == null ? "" : inference.getDisplayName();
    }

    @Override
    String getType() {
        return "Inherited";
    }

    @Override
    int getInferenceRank() {
        // A fixed rank, even when no parent matched.
        return INHERITED_RANK;
    }

    /**
     * A copy-number call of both parents leaves open which one handed it on.
     */
    static class CNInheritedParentOfOrigin extends InheritedParentOfOrigin {
        CNInheritedParentOfOrigin(EnumSet<ParentOfOriginRelationship> relationships) {
            super(relationships);
        }

        @Override
        Inference getBothParentsInference() {
            return Inference.EITHER_PARENT;
        }
    }

    /**
     * A sequence variant of both parents comes from both when the proband is homozygous for it.
     */
    static class SeqVarInheritedParentOfOrigin extends InheritedParentOfOrigin {
        private final IAESample.Zygosity probandZygosity;

        SeqVarInheritedParentOfOrigin(EnumSet<ParentOfOriginRelationship> relationships, IAESample.Zygosity probandZygosity) {
            super(relationships);
            this.probandZygosity = probandZygosity;
        }

        @Override
        Inference getBothParentsInference() {
            // Any other zygosity, null included, gives EITHER_PARENT.
            return probandZygosity == IAESample.Zygosity.HOMOZYGOUS ? Inference.BOTH_PARENTS : Inference.EITHER_PARENT;
        }
    }
}
