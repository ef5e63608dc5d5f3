/*
 * Immutable value for one breakend, built by SvEventsCodec and read by the region and length
 * visitors.
 */
package bd.nexus.io.sv;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * One end of a novel adjacency: its chromosome, position and the confidence region around the
 * position.
 */
public class SvBreakEnd {

    /**
     * The side of the position on which the joined sequence lies.
     */
    public enum Direction {
        LEFT, RIGHT
    }

    private final String chr;
    private final int pos;
    /**
     * Fractional bounds of the confidence interval; SvEffectiveRegionVisitor builds regions from
     * these, while SvLengthVisitor uses pos instead.
     */
    private final double confidenceStart;
    private final double confidenceEnd;
    /**
     * Stored as nullable but exposed only as an Optional, so callers must handle the unknown case.
     */
    private final @Nullable Direction direction;

    public SvBreakEnd(String chr, int pos, double confidenceStart, double confidenceEnd,
                      @Nullable Direction direction) {
        this.chr = chr;
        this.pos = pos;
        this.confidenceStart = confidenceStart;
        this.confidenceEnd = confidenceEnd;
        this.direction = direction;
    }

    /** The chromosome name as the genome build gives it. */
    public String getChr() {
        return chr;
    }

    public int getPos() {
        return pos;
    }

    public double getConfidenceStart() {
        return confidenceStart;
    }

    public double getConfidenceEnd() {
        return confidenceEnd;
    }

    /** Empty when the caller could not tell the direction. */
    public Optional<Direction> getDirection() {
        return Optional.ofNullable(direction);
    }
}
