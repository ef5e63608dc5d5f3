/*
 * Pairs the two breakends of one junction; either may be null, and readers such as
 * SvEffectiveRegionVisitor.breakEnds skip the null ones.
 */
package bd.nexus.io.sv;

import org.jetbrains.annotations.Nullable;

/**
 * A junction of an SV event: the two breakends joined; an insertion has only the first.
 */
public class SvFusion {

    private final @Nullable SvBreakEnd breakEnd1;
    private final @Nullable SvBreakEnd breakEnd2;

    public SvFusion(@Nullable SvBreakEnd breakEnd1, @Nullable SvBreakEnd breakEnd2) {
        this.breakEnd1 = breakEnd1;
        this.breakEnd2 = breakEnd2;
    }

    public @Nullable SvBreakEnd getBreakEnd1() {
        return breakEnd1;
    }

    public @Nullable SvBreakEnd getBreakEnd2() {
        return breakEnd2;
    }
}
