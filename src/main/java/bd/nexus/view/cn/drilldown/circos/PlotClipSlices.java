/*
 * Looks up the clip slices for a visible chromosome index, falling back to one shared default for
 * indices not in the map.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.Map;

class PlotClipSlices
{
    private Map <Integer, ChromClipSlices> clipSlicesByVisChrom;
    private ChromClipSlices defaultChromClipSlices;

    /**
     * For example, with entries only for indices 0 and 2, index 1 gets defaultChromClipSlices.
     */
    ChromClipSlices getChromClipSlices (Integer visChromIndex)
    { return clipSlicesByVisChrom.getOrDefault (visChromIndex, defaultChromClipSlices); }

    public PlotClipSlices (
        Map <Integer, ChromClipSlices> clipSlicesByVisChrom,
        ChromClipSlices defaultChromClipSlices) 
    {
        this.clipSlicesByVisChrom = clipSlicesByVisChrom;
        this.defaultChromClipSlices = defaultChromClipSlices;
    }    
}
