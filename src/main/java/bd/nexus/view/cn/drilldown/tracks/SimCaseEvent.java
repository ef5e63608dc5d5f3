/*
 * Holds one similar-case result, a SimCaseSample with a classification string and an array of
 * notes, and compares instances by the contents of all three.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.core.Note;

import java.util.Arrays;

public final class SimCaseEvent {

    private final SimCaseSample sample;
    private final String classification;
    /**
     * The array is stored and returned as given, not copied, so changing its elements through
     * getNotes also changes equals and hashCode results.
     */
    private final Note[] notes;

    public SimCaseEvent(SimCaseSample sample, String classification, Note[] notes) {
        this.sample = sample;
        this.classification = classification;
        this.notes = notes;
    }

    public SimCaseSample getSample() {
        return this.sample;
    }

    public String getClassification() {
        return this.classification;
    }

    public Note[] getNotes() {
        return this.notes;
    }

    /**
     * Two events are equal when sample and classification are each both null or equal, and the
     * notes arrays are deep-equal; deepEquals treats two null arrays as equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SimCaseEvent)) return false;
        final SimCaseEvent other = (SimCaseEvent) o;
        final Object this$sample = this.getSample();
        final Object other$sample = other.getSample();
        if (this$sample == null ? other$sample != null : !this$sample.equals(other$sample)) return false;
        final Object this$classification = this.getClassification();
        final Object other$classification = other.getClassification();
        if (this$classification == null ? other$classification != null : !this$classification.equals(other$classification))
            return false;
        if (!Arrays.deepEquals(this.getNotes(), other.getNotes())) return false;
        return true;
    }

    /**
     * Uses the same fields as equals: start at 1, then for each field multiply by 59 and add its
     * hash, using 43 for a null sample or classification. With all fields null: 102, then 6061,
     * then 6061*59+0 = 357599, since deepHashCode of a null array is 0.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $sample = this.getSample();
        result = result * PRIME + ($sample == null ? 43 : $sample.hashCode());
        final Object $classification = this.getClassification();
        result = result * PRIME + ($classification == null ? 43 : $classification.hashCode());
        result = result * PRIME + Arrays.deepHashCode(this.getNotes());
        return result;
    }

    public String toString() {
        // Notes are rendered with deepToString, so the array prints its elements rather than an
        // identity string.
        return "SimCaseEvent(sample=" + this.getSample() + ", classification=" + this.getClassification() + ", notes=" + Arrays.deepToString(this.getNotes()) + ")";
    }
}
