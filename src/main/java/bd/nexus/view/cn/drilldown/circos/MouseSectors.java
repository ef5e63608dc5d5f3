package bd.nexus.view.cn.drilldown.circos;

import java.util.Arrays;
import java.util.HashMap;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Allows mouse events to be quickly assigned to a radial sector of the Circos
 * plot.
 * 
 */
class MouseSectors {

    /**
     * Initial capacity for the per-index sector caches; more indexes still work, the maps just
     * grow.
     */
    private static final int N_EXPECTED_CHROMOSOMES = 24;
    
    /**
     * Returned when no chromosomes are visible, so lookups fall back to UNSPECIFIED_SECTOR unless
     * a sector was cached under -1.
     */
    private static final int UNDEFINED_CHROM_INDEX = -1;
    
    private static final double TWO_PI = 2 * Math.PI;

    /**
     * These shared sectors are not tied to a chromosome, so they all carry index 0.
     */
    private static final MouseSector UNSPECIFIED_SECTOR =
            new MouseSector(MouseSector.Radial.UNSPECIFIED, 0);
    
    private static final MouseSector TRANSLOC_SECTOR = 
            new MouseSector(MouseSector.Radial.TRANSLOC, 0);
    
    private static final MouseSector ANNOTATION_SECTOR =
            new MouseSector(MouseSector.Radial.ANNOTATION, 0);
    
    private final HashMap<Integer, MouseSector> chromosomeSectors = 
            new HashMap<>(N_EXPECTED_CHROMOSOMES);
    
    private final HashMap<Integer, MouseSector> cnSectors =
            new HashMap<>(N_EXPECTED_CHROMOSOMES);
    
    private final HashMap<Integer, MouseSector> seqVarSectors =
            new HashMap<>(N_EXPECTED_CHROMOSOMES);
    
    private PlotDim plotDim;
    
    private double translocRadiusMax;
    
    private double chromRadiusMax;
    
    private double cnRadiusMax;
    
    private double seqVarRadiusMax;
    
    private double[] chromAngleBoundaries;

    MouseSectors(ChromosomeInfo[] visibleChromosomes, PlotDim plotDim) {
        reset(visibleChromosomes, plotDim);
    }

    void reset(ChromosomeInfo[] visibleChromosomes, PlotDim plotDim) {
        // Remove any existing chromosome sectors
        chromosomeSectors.clear();

        // plotDim must be set before createChromAngleBoundaries below, which reads it.
        this.plotDim = plotDim;

        // Radius threshold for translocation portion of sector
        this.translocRadiusMax = plotDim.getNormalChromInnerSideRadius();

        // Radius threshold for chromosome portion of sector
        this.chromRadiusMax = plotDim.getNormalChromOuterSideRadius();

        // Radius threshold for copy number portion of sector
        this.cnRadiusMax = plotDim.getCnCallStripesOuterRadius();

        // Radius threshold for sequence variant portion of sector
        seqVarRadiusMax = plotDim.getSeqVarOuterEdgeRadius();
        
        // Angle boundaries
        this.chromAngleBoundaries = createChromAngleBoundaries(visibleChromosomes);
    }

    /**
     * Provide a new or cached MouseSector for the given {@code visChromIndex}.
     */
    MouseSector getChromSector(Integer visChromIndex) {
        // Caching makes repeat calls return the same instance, so the sector used as a key when
        // registering entities is the one found again on lookup. visChromIndex must not be null;
        // it is unboxed to int when a sector is created.
        return chromosomeSectors.computeIfAbsent(visChromIndex, this::createChromosomeMouseSector);
    }
    
    /**
     * Provide a new or cached MouseSector for the given {@code visChromIndex}.
     */
    MouseSector getCnSector(Integer visChromIndex) {
        return cnSectors.computeIfAbsent(visChromIndex, this::createCnMouseSector);
    }

    /**
     * Provide a new or cached MouseSector for the given {@code visChromIndex}.
     */
    MouseSector getSeqVarSector(Integer visChromIndex) {
        return seqVarSectors.computeIfAbsent(visChromIndex, this::createSeqVarMouseSector);
    }
    
    /**
     * Provide the Translocation MouseSector.
     */
    MouseSector getTranslocSector() {
        return TRANSLOC_SECTOR;
    }
    
    private MouseSector createChromosomeMouseSector(int visChromIndex) {
        return new MouseSector(MouseSector.Radial.CHROMOSOME, visChromIndex);
    }
    
    private MouseSector createCnMouseSector(int visChromIndex) {
        return new MouseSector(MouseSector.Radial.CN_EVENT, visChromIndex);
    }
    
    private MouseSector createSeqVarMouseSector(int visChromIndex) {
        return new MouseSector(MouseSector.Radial.SEQ_VAR_EVENT, visChromIndex);
    }
    
    /**
     * Provide the Annotation MouseSector.
     */
    MouseSector getAnnotationSector() {
        return ANNOTATION_SECTOR;
    }
    
    /**
     * Return the MouseSector containing the specified coordinate, if any,
     * otherwise the UNSPECIFIED_SECTOR.  Coordinates beyond the sequence
     * variant radial band are identified as the ANNOTATION_SECTOR.
     * 
     */
    MouseSector findSectorContaining(int x, int y) {
        MouseSector sector;
        double queryRadius = plotDim.distFromCircleCenter(x, y);

        // Bands are tested from the centre outwards and each test checks only an upper radius, so
        // this order is what gives each band its lower limit. A radius equal to a limit belongs to
        // the inner band.
        if (queryRadius <= translocRadiusMax) {
            sector = TRANSLOC_SECTOR;
        } else if (queryRadius <= chromRadiusMax) {
            sector = findChromSectorContaining(x, y);
        }
        else if (queryRadius <= cnRadiusMax) {
            sector = findCnSectorContaining(x, y);
        }     
        else if (queryRadius <= seqVarRadiusMax) {
            sector = findSeqVarSectorContaining(x, y);
        }
        else {
            sector = ANNOTATION_SECTOR;
        }
        return sector;
    }

    /**
     * Return the MouseSector containing the specified coordinate in the radial
     * region assumed to be occupied by a chromosomes. Return the UNSPECIFIED_SECTOR
     * if not found.
     */
    private MouseSector findChromSectorContaining(int x, int y) {
        int visChromIndex = findVisChromIndexFromAngleBoundaries(x, y);
        // getOrDefault does not create a sector, so a chromosome with nothing registered in this
        // band gives UNSPECIFIED_SECTOR.
        return chromosomeSectors.getOrDefault(visChromIndex, UNSPECIFIED_SECTOR);
    }
    
    /**
     * Return the MouseSector containing the specified coordinate in the radial
     * region assumed to be occupied by CN events. Return the UNSPECIFIED_SECTOR
     * if not found.
     */
    private MouseSector findCnSectorContaining(int x, int y) {
        int visChromIndex = findVisChromIndexFromAngleBoundaries(x, y);
        return cnSectors.getOrDefault(visChromIndex, UNSPECIFIED_SECTOR);
    }

    /**
     * Return the MouseSector containing the specified coordinate in the radial
     * region assumed to be occupied by sequence variant events. Return the 
     * UNSPECIFIED_SECTOR if not found.
     */
    private MouseSector findSeqVarSectorContaining(int x, int y) {
        int visChromIndex = findVisChromIndexFromAngleBoundaries(x, y);
        return seqVarSectors.getOrDefault(visChromIndex, UNSPECIFIED_SECTOR);
    }
    
    private int findVisChromIndexFromAngleBoundaries(int x, int y) {
        int foundIndex = UNDEFINED_CHROM_INDEX;
        if (chromAngleBoundaries.length > 0) {
            double queryAngle = plotDim.angleOfPix(x, y);
            // Requires ascending boundaries. The insertion point is the first boundary above the
            // angle, and boundary i closes chromosome i, so that index is the chromosome. An exact
            // hit on boundary i also gives i.
            int searchIndex = Arrays.binarySearch(chromAngleBoundaries, queryAngle);
            foundIndex = searchIndex >= 0 ? searchIndex : -1 - searchIndex;
            // An angle past the last boundary yields length, which wraps to chromosome 0. Example:
            // boundaries {1.0, 2.5, 6.0}: angle 0.3 gives 0, 2.0 gives 1, 6.1 gives 3 % 3 = 0.
            foundIndex %= chromAngleBoundaries.length;
        }
        return foundIndex;
    }

    /**
     * Precalculate the radial boundaries between chromosomes. These boundaries
     * are found in the middle of the gaps between chromosomes. This chromosome
     * gap region will be assigned to the nearest CHR sector.
     */
    private double[] createChromAngleBoundaries(ChromosomeInfo[] visibleChromosomes) {
        // One boundary per chromosome, each lying after that chromosome's end; an empty input
        // gives an empty array.
        double[] boundaries = new double[visibleChromosomes.length];
        double loChromEnd, hiChromStart;
        for (int loChromIndex = 0; loChromIndex < boundaries.length; loChromIndex++) {
            int hiChromIndex = loChromIndex + 1;
            // The last gap lies between the last chromosome and the first; adding TWO_PI puts the
            // first chromosome's start after the last one's end, keeping the array ascending.
            // Example: last ends at 6.0, first starts at 0.1, boundary 0.5 * (6.0 + 6.383) = 6.19.
            if (hiChromIndex == visibleChromosomes.length) {
                // Using the first chromosome as the next higher to the last
                hiChromStart = TWO_PI + plotDim.angleOfNucLeftEdge(
                    0, visibleChromosomes[0].minStart);
            } else {
                hiChromStart = plotDim.angleOfNucLeftEdge(
                    hiChromIndex, visibleChromosomes[hiChromIndex].minStart);
            }
            loChromEnd = plotDim.angleOfNucRightEdge(
                    loChromIndex, visibleChromosomes[loChromIndex].maxEnd);
            boundaries[loChromIndex] = 0.5 * (loChromEnd + hiChromStart);
        }
        return boundaries;
    }

}
