/*
 * Keeps a build's PAR parts as one flat list of named intervals, each tied to a chromosome by
 * index; the package fills it through add and both queries scan the whole list. isPARRegion tests
 * whether a region falls inside one part on the named chromosome, and getXYPARRegions pairs an X
 * part with the Y parts that share its PAR name.
 */
package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The pseudoautosomal regions of a build: each PAR has a part on X and one on Y.
 */
public class PARRegionData {

    private final OrganismInfo organism;
    private final List<Part> parts = new ArrayList<>();

    PARRegionData(OrganismInfo organism) {
        this.organism = organism;
    }

    /**
     * getXYPARRegions matches the two halves of a PAR by parName, so both must be added under the
     * same name; the order of adding does not matter.
     */
    void add(String parName, int chrom, int start, int end) {
        parts.add(new Part(parName, chrom, start, end));
    }

    /**
     * True when start..end lies inside a PAR of that chromosome.
     */
    public boolean isPARRegion(String chromName, double start, double end) {
        // The name is turned into the index that parts store, so the loop compares indexes, not
        // names.
        int chrom = organism.getChromosomeIndex(chromName);
        for (Part p : parts) {
            // Containment, not overlap: both ends must fall inside one part, bounds inclusive, so
            // a region that spans two adjacent parts does not count.
            if (p.chrom == chrom && p.start <= start && end <= p.end) {
                return true;
            }
        }
        return false;
    }

    /**
     * The X part and then the Y part of the PAR that holds the X position xPos; empty when no PAR
     * holds it, and only the X part when the PAR has no Y part.
     */
    public ChromosomeRegion[] getXYPARRegions(double xPos) {
        List<ChromosomeRegion> result = new ArrayList<>(2);
        for (Part x : parts) {
            // Whether a part is on X is asked of the organism's chromosome at the part's index.
            if (organism.getChromosome(x.chrom).isX() && x.start <= xPos && xPos <= x.end) {
                result.add(x.region());
                for (Part y : parts) {
                    if (y.name.equals(x.name) && organism.getChromosome(y.chrom).isY()) {
                        result.add(y.region());
                    }
                }
                // Only the first X part holding xPos is used; every Y part with the same name has
                // been appended after it.
                break;
            }
        }
        return result.toArray(new ChromosomeRegion[0]);
    }

    private class Part {
        final String name;
        final int chrom;
        final int start;
        final int end;

        Part(String name, int chrom, int start, int end) {
            this.name = name;
            this.chrom = chrom;
            this.start = start;
            this.end = end;
        }

        ChromosomeRegion region() {
            return new ChromosomeRegion(organism, chrom, start, end);
        }
    }
}
