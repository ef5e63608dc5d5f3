/*
 * Value object for one Circos label. Lombok generates getters plus equality and hash code from
 * region and text, the same fields the ordering uses.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.Comparator;

import legacy.bd.cgh.ChromosomeRegion;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A text label the user put on a region of the Circos plot. Ordered by region, then by text.
 */
@Getter
@EqualsAndHashCode
class CircosAnnotation implements Comparable<CircosAnnotation> {

    /**
     * Built from the Lombok getters: the region's own ordering comes first, and the text breaks
     * ties between labels on one region.
     */
    private static final Comparator<CircosAnnotation> ORDER =
        Comparator.comparing(CircosAnnotation::getChromRegion).thenComparing(CircosAnnotation::getText);

    private final ChromosomeRegion chromRegion;
    private final String text;

    CircosAnnotation(ChromosomeRegion chromRegion, String text) {
        this.chromRegion = chromRegion;
        this.text = text;
    }

    @Override
    public int compareTo(CircosAnnotation other) {
        return ORDER.compare(this, other);
    }
}
