/*
 * Immutable pair of the classification a tree gave one event and its description. toString prints
 * both, for example "ClassificationResult(A, why)".
 */
package bd.nexus.eventautomaticclassification.dsl;

/** What a decision tree made of an event: the classification and why ("" and "" for nothing). */
public class ClassificationResult {
    private final String classification;
    private final String description;

    public ClassificationResult(String classification, String description) {
        this.classification = classification;
        this.description = description;
    }

    public String classification() {
        return classification;
    }

    public String description() {
        return description;
    }

    @Override
    public String toString() {
        return "ClassificationResult(" + classification + ", " + description + ")";
    }
}
