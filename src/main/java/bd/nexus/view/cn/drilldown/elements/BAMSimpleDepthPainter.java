/*
 * On each paint, fetches the stacked reads for the view's chromosome range from the read cache and
 * counts per-nucleotide depths into the reused rawNucDepths array. The depths are then rebinned to
 * one bin per pixel, a dynamic sigmoid warp is computed from the bins, and the bins are handed to
 * paintOpen or paintClosed. A failed fetch becomes a drawn message instead. Fetches made outside
 * printing register hardRepaintCacheListener, so that a background query can trigger a repaint
 * when it finishes.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Draws the depth-of-coverage computed from the stacked reads of the read cache.
 */
abstract class BAMSimpleDepthPainter<R extends BAMSimpleRead> extends BAMDepthPainter {
    
    /**
     * One listener per painter, reused for every non-blocking fetch.
     */
    final HardRepaintCacheListener hardRepaintCacheListener;
    
    /**
     * Sized chromEnd - chromStart + 1 and reused across paints whenever that size stays the same.
     */
    private int[] rawNucDepths = new int[0];    // index 0 is nucleotide position chromStart
    
    BAMSimpleDepthPainter(BAMFileTrack track) {
        super(1);
        this.hardRepaintCacheListener = new HardRepaintCacheListener(track);
    }
    
    abstract BAMReadCache<BAMSimpleReadsRequest,R> getReadCache();
    
    @Override
    PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        Timing timing = new Timing((Class) null);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        PaintInfo paintInfo = EMPTY_PAINT_INFO;

        // count depths of raw nucleotides (not binned pixel depths)
                int nRawNucDepths = (bpv.chromEnd-bpv.chromStart) + 1;
                // chromStart 100 and chromEnd 109 give 10 entries. The counting overload sizes the
                // array the same way, so on an error the array is simply left zeroed.
                if (this.rawNucDepths.length==nRawNucDepths) {
                    Arrays.fill(this.rawNucDepths, 0);
                } else {
                    this.rawNucDepths = new int[nRawNucDepths];
                }
                // Returns null on success; otherwise returns the message to draw.
                String errorMessage = countRawNucDepths(bpv, isPrinting);
                
            // On error, paintInfo stays EMPTY_PAINT_INFO and nothing besides the message is drawn.
            if (errorMessage!=null) {
                drawMessage(g2, bpv, isOpen, errorMessage);
            } else {
                timing.show("BAMSimpleReadCache.get()");
            // convert them to depth per pixel
                PixelDepthBin[] pixelDepthBins = rebinRawNucDepthsToPixBins(
                        bpv.viewWidth, bpv.chromStart, bpv.chromLeft, bpv.chromRight);
                timing.show("calcPixelDepths");
            // compute the depth warp from the pixel depths
                BAMDepthWarp depthWarp = BAMDepthWarp.calcWarp(
                    pixelDepthBins, BAMDepthWarp.Type.DYNAMIC_SIGMOID);
                timing.show("calcMiddle");
            // draw it
                if (isOpen) {
                    paintInfo = paintOpen(pixelDepthBins, g2, bpv, depthWarp);
                } else {
                    paintInfo = paintClosed(pixelDepthBins, g2, bpv, depthWarp);
                }
                timing.show("paint");
            }
            return paintInfo;
    }
    
    /**
     * A BAM reference index of -1 means there is no data for this chromosome. When printing, the
     * fetch blocks, so the reads are present whenever the build succeeds. Otherwise the fetch can
     * return empty while a background query runs.
     */
    private String countRawNucDepths(View bpv, boolean isPrinting) {
        String errorMessage = null;
        BAMReadCache<BAMSimpleReadsRequest,R> readCache = getReadCache();
        int refIndex = readCache.getBamFileChromIndex(bpv.chromIndex);
        if (refIndex==-1) {
            errorMessage = "No BAM data for this chromosome.";
        } else {
            BAMSimpleReadsRequest readsRequest = new BAMSimpleReadsRequest(bpv.chromStart, bpv.chromEnd);
            Optional<BAMStackedReads<R>> optStackedReads;
            if (isPrinting) {
                optStackedReads = readCache.getBlocking(refIndex, readsRequest);
            } else {
                optStackedReads = readCache.getNonBlocking(refIndex, readsRequest, this.hardRepaintCacheListener);
            }
            if (optStackedReads.isPresent()) {
                BAMStackedReads<R> stackedReads = optStackedReads.get();
                countRawNucDepths(stackedReads.getReads(), bpv.chromStart, bpv.chromEnd);
            } else {
                // The cache's own message takes precedence; the generic text is used only when
                // that message is null.
                errorMessage = readCache.getMessage();
                if (errorMessage==null) {
                    errorMessage = "Unable to get reads from BAM file.";
                }
            }
        }
        return errorMessage;
    }
    
    /**
     * Adds one to every position that a read covers, clipped to the range. With chromStart 100 and
     * chromEnd 109, a read from 95 to 102 gives indexes 0 to 2. A read from 120 to 130 gives
     * indexMin 20 and indexMax 9, so the loop does not run.
     */
    private void countRawNucDepths(List<R> bamSimpleReads, int chromStart, int chromEnd) {
        // count reads for every nucleotide position in [chromStart..chromEnd]
                int nRawNucDepths = (chromEnd-chromStart) + 1;
                if (this.rawNucDepths.length==nRawNucDepths) {
                    Arrays.fill(this.rawNucDepths, 0);
                } else {
                    this.rawNucDepths = new int[nRawNucDepths];
                }
                for (BAMSimpleRead bamSimpleRead : bamSimpleReads) {
                    // only count nucleotide positions [start..end] within the depth range [chromStart..chromEnd]
                    int indexMin = Math.max(0, bamSimpleRead.start-chromStart); // [0..n-1]
                    int indexMax = Math.min(nRawNucDepths-1, bamSimpleRead.end-chromStart); // [0..n-1]
                    for (int index=indexMin; index<=indexMax; index++) {
                        this.rawNucDepths[index] += 1; // [0..n-1]
                    }
                }
    }
    
    /**
     * Each nucleotide covers the interval from pos - 0.5 to pos + 0.5, and bin b covers chromLeft
     * + b * nucleotidesPerPixel. Each bin keeps the largest pixDepth among the positive-depth
     * nucleotides that reach it. Bins that no such nucleotide reaches stay null in the returned
     * array.
     */
    private PixelDepthBin[] rebinRawNucDepthsToPixBins(
        int nPixels, 
        int chromStart,  //[1..nucleotides]
        double chromLeft, //[1..nucleotides]
        double chromRight) { //[1..nucleotides]
            double chromDif = chromRight-chromLeft; //[#nucleotides]
            // A zero or reversed range, or a pixel count of zero or less, throws before any
            // division happens.
            if (chromDif<=0.0) throw new IllegalArgumentException(
                "bad zoom: start >= end (" + chromLeft + " >= " + chromRight + ")");
            if (nPixels<=0) {
                throw new IllegalArgumentException("bad n-pixels (" + nPixels + ")");
            }
            double nucleotidesPerPixel = chromDif / nPixels; //[#nucleotides/pixel] same as width of a pixel in units of nucleotides
            PixelDepthBin[] depthBins = new PixelDepthBin[nPixels]; //[0..nPixels-1]
            for (int nucIndex = 0; nucIndex<this.rawNucDepths.length; nucIndex++) {
                int nucDepth = this.rawNucDepths[nucIndex];
                if (nucDepth>0) {
                    // Depth is scaled by the width of a pixel: depth 5 at 2.0 nucleotides per
                    // pixel gives 10.0.
                    double pixDepth = nucleotidesPerPixel * (double) nucDepth; // readDepth/nucleotides * nucleotides/pixel
                    final double nucPos = chromStart + nucIndex;
                    double nucLeft = nucPos - 0.5;
                    double nucRight = nucPos + 0.5;
                    // rebin into pixels
                    int firstBin = (int) Math.floor((nucLeft - chromLeft) / nucleotidesPerPixel);
                    // Clamping keeps nucleotides at the edges of the view inside the array.
                    if (firstBin<0) firstBin=0;
                    int lastBin = (int) Math.ceil((nucRight - chromLeft) / nucleotidesPerPixel);
                    if (lastBin>=depthBins.length) lastBin=depthBins.length-1;
                    for (int bin = firstBin; bin<=lastBin; bin++) {
                        PixelDepthBin depthBin = depthBins[bin];
                        // A bin is created only when a nucleotide with positive depth reaches it.
                        if (depthBin==null) {
                            depthBin = new PixelDepthBin(0.0, nucleotidesPerPixel);
                            depthBins[bin] = depthBin;
                        }
                        // Takes the maximum, not the sum, so several nucleotides that fall in one
                        // pixel do not add up.
                        if (depthBin.mappedNucs<pixDepth) {
                            depthBin.mappedNucs = pixDepth;
                        }
                    }
                }
            }
            return depthBins;
    }


}
