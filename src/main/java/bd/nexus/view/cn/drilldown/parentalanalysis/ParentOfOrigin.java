/*
 * Defines a parent-of-origin inference that subclasses fill in with table text, an optional color,
 * an ISCN inheritance tag, an inference string, a type and an inference rank. The base class
 * builds the label from the inference string and type. Its ordering puts higher ranks first and
 * breaks ties by table text.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.util.Optional;

public abstract class ParentOfOrigin implements Comparable<ParentOfOrigin> {
    public abstract String getTableText();

    public abstract Optional<Color> getColor();

    public abstract IscnInheritance getIscnInheritance();

    public String getLabel() {
        return getInferenceString() + " - " + getType();
    }

    public Optional<String> getDescription() {
        return Optional.empty();
    }

    public Optional<String> getProbesDescription() {
        return Optional.empty();
    }

    abstract String getInferenceString();

    abstract String getType();

    abstract int getInferenceRank();

    @Override
    public int compareTo(ParentOfOrigin other) {
        if (this.getInferenceRank() == other.getInferenceRank()) {
            return getTableText().compareTo(other.getTableText());
        } else {
            // Higher rank sorts first: with ranks 3 and 1, the rank-3 entry gets -1 and comes
            // before the other.
            return this.getInferenceRank() > other.getInferenceRank() ? -1 : 1;
        }
    }

    /**
     * Each constant carries the short suffix that toSuffix returns; OTHER's suffix is empty.
     */
    public enum IscnInheritance {
        FATHER("pat"),
        UPD_FATHER("upat"),
        MOTHER("mat"),
        UPD_MOTHER("umat"),
        DENOVO("dn"),
        OTHER("");

        private final String suffix;

        public String toSuffix() {
            return suffix;
        }

        IscnInheritance(String suffix) {
            this.suffix = suffix;
        }
    }

}
