/*
 * Places a structural-variant breakend on the genome. The constructor looks up the chromosome
 * index from the breakend's chromosome name and builds a region from its confidence start and end.
 * getPos reports the breakend's own position, while getStart and getEnd report the confidence
 * bounds, so the two can differ.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.io.sv.SvBreakEnd;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * A fusion breakend placed on the genome: its confidence region as a chromosome region, kept
 * beside the breakend as read.
 */
public class SvBreakEndDetails
{
    private final SvBreakEnd rawBnd;
    private final ChromosomeRegion confidenceRegion;

    public SvBreakEndDetails(SvBreakEnd rawBnd, OrganismInfo organism)
    {
        this.rawBnd = rawBnd;
        this.confidenceRegion = ChromosomeRegion.createWithinChromosome(organism,
                organism.getChromosomeIndex(rawBnd.getChr()),
                rawBnd.getConfidenceStart(), rawBnd.getConfidenceEnd());
    }

    public SvBreakEnd getRawBnd() { return rawBnd; }

    public ChromosomeRegion getConfidenceRegion() { return confidenceRegion; }

    public String getChromName() { return confidenceRegion.chromName(); }

    public int getPos() { return rawBnd.getPos(); }

    public double getStart() { return confidenceRegion.start(); }

    public double getEnd() { return confidenceRegion.end(); }
}
