/*
 * Names the four inheritance patterns, holds the text shown for each, and says which patterns a
 * sample allows.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.domainentities.core.Sample;

import java.util.EnumSet;

/**
 * The inheritance patterns a proband's event may follow given the events of the linked parents.
 */
public enum LinkedInheritanceFilter {
    DE_NOVO("De Novo"),
    RECESSIVE("Recessive"),
    DOMINANT("Dominant"),
    X_LINKED("X-Linked");

    private final String displayName;

    LinkedInheritanceFilter(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The name of the linked sample filter preference of this pattern.
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Returns the display name, so anything that renders the constant with toString shows that
        // name.
        return displayName;
    }

    /**
     * The patterns that can be worked out for the sample: X-linked needs the sample's sex.
     */
    public static EnumSet<LinkedInheritanceFilter> getAvailableOptions(Sample sample) {
        // De novo, recessive and dominant are always offered. X-linked is added only when the
        // sample's sex is defined.
        EnumSet<LinkedInheritanceFilter> options = EnumSet.of(DE_NOVO, RECESSIVE, DOMINANT);
        if (sample.gender().isDefined()) {
            options.add(X_LINKED);
        }
        return options;
    }
}
