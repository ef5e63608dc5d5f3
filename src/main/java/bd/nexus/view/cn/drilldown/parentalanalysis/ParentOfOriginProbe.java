/*
 * Immutable probe record: the start and end of its span and the genotype found there, with a
 * start-then-end ordering against another span.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * One SNP probe of a sample with the genotype its B-allele frequency shows.
 */
class ParentOfOriginProbe {
    final int start;
    final int end;
    final ProbeGt genotype;

    ParentOfOriginProbe(int start, int end, ProbeGt genotype) {
        this.start = start;
        this.end = end;
        this.genotype = genotype;
    }

    /**
     * Orders by start, then by end.
     */
    int comparePositionTo(int otherStart, int otherEnd) {
        final int byStart = Integer.compare(start, otherStart);
        // Example: 100 to 200 against 100 to 150 gives a positive value.
        return byStart != 0 ? byStart : Integer.compare(end, otherEnd);
    }
}
