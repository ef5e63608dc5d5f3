/*
 * Turns KB entries into a ValuedGenome. It asks RemoteKb for the build's entries of one kind and
 * status, places each on the organism's genome by chromosome, start and end, and keeps the entry
 * itself as the region's value. The sample test type, fixed at construction, picks which remote
 * call is made. CachingKbRegionsProducer calls retrieveEvents once for each distinct query.
 */
package bd.kb;

import bd.dbentities.SampleTestType;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ObjectValuedRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Loads the KB entries of the organism's build as regions of its genome, from the oncology KB for
 * oncology samples and from the constitutional KB for the others.
 */
public class KbRegionsLoader {

    private final RemoteKb remoteKb;
    private final OrganismInfo organism;
    private final SampleTestType testType;

    public KbRegionsLoader(RemoteKb remoteKb, OrganismInfo organism, SampleTestType testType) {
        this.remoteKb = remoteKb;
        this.organism = organism;
        this.testType = testType;
    }

    /**
     * The entries of that kind and approval status. The cancer types (codes by ontology) limit
     * oncology entries to those that hold for one of them; an empty map limits nothing.
     */
    public ValuedGenome<BasicRegionInfo> retrieveEvents(EventKind eventKind, ApprovalStatus status,
                                                        Map<CancerTypeSource, List<String>> cancerTypes) {
        // Only the oncology call receives the cancer types; for any other test type they are
        // ignored.
        List<BasicRegionInfo> infos = testType == SampleTestType.ONCOLOGY
                ? remoteKb.getOncologyRegions(organism.build(), eventKind, status, cancerTypes)
                : remoteKb.getConstitutionalRegions(organism.build(), eventKind, status);
        ValuedRegionListBuilder<BasicRegionInfo> regions = ValuedRegionLists.create(organism, infos.size());
        for (BasicRegionInfo info : infos) {
            int chromosome = organism.getChromosomeIndex(info.getChr());
            // Entries on a chromosome the organism does not know, with an index below zero, are
            // dropped instead of failing the load.
            if (chromosome >= 0) {
                regions.add(new ObjectValuedRegion<>(new ChromosomeRegion(organism, chromosome, info.getStart(), info.getEnd()), info));
            }
        }
        return new ValuedGenome<>(organism, regions.extract());
    }
}
