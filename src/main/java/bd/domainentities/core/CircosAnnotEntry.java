/*
 * Pairs an annotation's text with the region it sits at; the region is kept as the string form of
 * a chromosome region and is never parsed here.
 */
package bd.domainentities.core;

/**
 * A text annotation the user put on the circos plot, at a serialized chromosome region.
 */
public class CircosAnnotEntry {

    private final String chromRegion;
    private final String text;

    public CircosAnnotEntry(String chromRegion, String text) {
        this.chromRegion = chromRegion;
        this.text = text;
    }

    public String chromRegion() {
        return chromRegion;
    }

    public String text() {
        return text;
    }
}
