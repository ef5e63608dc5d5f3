/*
 * Holds one pixel column's mapped nucleotide count, which stays writable so it can be added to,
 * and divides it by the column's width in positions to give depth.
 */
package bd.nexus.view.cn.drilldown.elements;

/**
 * The depth of one pixel column: mappedNucs is the number of read nucleotides mapped onto the
 * nucleotidesPerPixel positions that the pixel covers, so their ratio is the read depth.
 */
class PixelDepthBin {
    double mappedNucs;
    final double nucleotidesPerPixel;

    PixelDepthBin(double mappedNucs, double nucleotidesPerPixel) {
        this.mappedNucs = mappedNucs;
        this.nucleotidesPerPixel = nucleotidesPerPixel;
    }

    double getDepth() {
        // For example, 300 mapped nucleotides over 100 positions per pixel gives a depth of 3.
        return mappedNucs / nucleotidesPerPixel;
    }
}
