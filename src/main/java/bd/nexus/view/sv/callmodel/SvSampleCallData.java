/*
 * Reads the SV events of a sample once, at construction. When hasSvEvents is false, the list is
 * the shared immutable empty list and nothing is taken from SampleVGs.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;

import java.util.Collections;
import java.util.List;

/**
 * The structural-variant events of a sample for the events table; empty when the sample has no SV
 * data.
 */
public class SvSampleCallData
{
    private final boolean hasData;
    private final List<SvEventDetails> svEvents;

    public SvSampleCallData(SampleVGs sampleVGs)
    {
        this.hasData = sampleVGs.hasSvEvents();
        this.svEvents = hasData ? sampleVGs.getSvEvents() : Collections.emptyList();
    }

    public List<SvEventDetails> getSvEvents() { return svEvents; }

    /** True when the sample's SV events were loaded, even if there are none. */
    public boolean hasData() { return hasData; }
}
