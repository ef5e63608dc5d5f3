/*
 * Wraps a fusion with a display string of its breakend regions, joined by "; " and marked with a
 * direction arrow when a breakend has one. createForIndex builds the wrapper from a list position,
 * and toString returns the prebuilt string. compareTo orders wrappers by their breakend confidence
 * regions, using the regions' own compareTo rather than the display text.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains a reference to the actual fusion and a formatted string with the coordinates of its breakends.
 */
public class DisplayFusion implements Comparable<DisplayFusion> {

    private final FusionDetails fusionDetails;
    private final String display;

    private DisplayFusion(FusionDetails fusionDetails, String display) {
        this.fusionDetails = fusionDetails;
        this.display = display;
    }

    @Override
    public String toString() {
        return display;
    }

    @Override
    public int compareTo(@NotNull DisplayFusion other) {
        // Walks both breakend lists in step; the first pair of confidence regions that differ
        // decides the order, and two lists with equal regions throughout compare as 0. E.g.
        // breakends [a, b] against [a] match on a, then the other side runs out, giving -1.
        Iterator<SvBreakEndDetails> thisIter = fusionDetails.getBreakEnds().iterator();
        Iterator<SvBreakEndDetails> otherIter = other.fusionDetails.getBreakEnds().iterator();

        SvBreakEndDetails thisBnd = getNextOrNull(thisIter);
        SvBreakEndDetails otherBnd = getNextOrNull(otherIter);
        while (true) {
            if (thisBnd == null && otherBnd == null) return 0;
            if (thisBnd == null || otherBnd == null) break;

            int regionCompare = thisBnd.getConfidenceRegion().compareTo(otherBnd.getConfidenceRegion());
            if (regionCompare != 0) return regionCompare;

            thisBnd = getNextOrNull(thisIter);
            otherBnd = getNextOrNull(otherIter);
        }

        // One side is longer: this sorts first if it has more breakends, otherwise last.
        if (thisBnd != null) return -1;
        else return 1;
    }

    /**
     * Returns null once the iterator is exhausted, which compareTo reads as the end of that
     * fusion's breakends.
     */
    private @Nullable <T> T getNextOrNull(@NotNull Iterator<T> iterator) {
        if (iterator.hasNext()) return iterator.next();
        else return null;
    }

    /**
     * Finds the fusion with the given "position in sorted" index and produces a `DisplayFusion` item.
     */
    public static @Nullable DisplayFusion createForIndex(@NotNull List<FusionDetails> fusionList, int index) {
        // An index past the end returns null, but a negative index still reaches List.get and
        // throws IndexOutOfBoundsException. Two breakends display as "first; second".
        if (index < fusionList.size()) {
            FusionDetails fusion = fusionList.get(index);
            String display = fusion.getBreakEnds().stream()
                .map(DisplayFusion::formatBreakend)
                .collect(Collectors.joining("; "));
            return new DisplayFusion(fusion, display);
        } else {
            return null;
        }
    }

    /**
     * A breakend without a direction shows its bare region string.
     */
    private static @NotNull String formatBreakend(@NotNull SvBreakEndDetails bnd) {
        String regionString = bnd.getConfidenceRegion().toString();
        return bnd.getRawBnd().getDirection()
            .map(d -> getArrowLabel(d, regionString))
            .orElse(regionString);
    }

    private static String getArrowLabel(SvBreakEnd.Direction dir, String regionString) {
        // LEFT puts a left arrow before the region; any other direction puts a right arrow after
        // it.
        if (dir == SvBreakEnd.Direction.LEFT) {
            return "\u2190 " + regionString;
        } else {
            return regionString + " " + "\u2192";
        }
    }
}
