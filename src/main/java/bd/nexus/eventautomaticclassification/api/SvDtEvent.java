/*
 * Wraps a structural variant. At construction it works out, once, the regions the variant affects
 * and its length by letting two visitors walk its vendor-specific info. Trees read these stored
 * values. getUid gives the key under which DtClassifications stores structural variant results.
 */
package bd.nexus.eventautomaticclassification.api;

import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvLengthVisitor;

import java.util.List;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/** A structural variant with the regions it affects and the length it is filtered by. */
public class SvDtEvent implements DtEvent {
    private final SvEvent event;
    private final List<ChromosomeRegion> regions;
    private final int length;

    public SvDtEvent(OrganismInfo organism, SvEvent event) {
        this.event = event;
        // getRegion reads element 0, so it needs this list to hold at least one region.
        this.regions = event.getVendorSvInfo().accept(new SvEffectiveRegionVisitor(event, organism));
        this.length = event.getVendorSvInfo().accept(new SvLengthVisitor(event));
    }

    public UUID getUid() {
        return event.getUid();
    }

    public SvEvent getEvent() {
        return event;
    }

    @Override
    public ChromosomeRegion getRegion() {
        return regions.get(0);
    }

    @Override
    public List<ChromosomeRegion> getRegions() {
        return regions;
    }

    /** As SvLengthVisitor gives it: 0 for translocations between chromosomes. */
    public int getLength() {
        return length;
    }
}
