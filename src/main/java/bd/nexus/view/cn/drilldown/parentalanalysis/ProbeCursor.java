/*
 * Looks up a sample's probe index on one chromosome by start and end, moving one forward cursor
 * across calls. UpdAnalysis creates one cursor per parent per chromosome and queries it at every
 * proband probe in ascending order.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.SamplePlotData;

/**
 * Finds a sample's probe at a given position on one chromosome, for positions asked in ascending
 * order (by start, then end), so that walking another sample's probes costs one pass.
 */
final class ProbeCursor {

    private final SamplePlotData.GenomeValues values;
    private final int chrom;
    private final int count;
    /**
     * Index of the first probe not yet passed. It never moves back, so a position asked for after
     * a later one is not found.
     */
    private int next;

    ProbeCursor(SamplePlotData.GenomeValues values, int chrom) {
        this.values = values;
        this.chrom = chrom;
        // A null sample has no probes, so every lookup on it gives -1.
        this.count = values == null ? 0 : values.getSize(chrom);
    }

    /**
     * The index of the probe with this start and end, or -1 when there is none.
     */
    int indexOf(int start, int end) {
        // Skips probes that sort before the position; the probes must be in ascending
        // start-then-end order for this to stop at the right place.
        while (next < count && compare(next, start, end) < 0) {
            next++;
        }
        return next < count && compare(next, start, end) == 0 ? next : -1;
    }

    private int compare(int index, int start, int end) {
        final int byStart = Integer.compare(values.getStart(chrom, index), start);
        return byStart != 0 ? byStart : Integer.compare(values.getEnd(chrom, index), end);
    }
}
