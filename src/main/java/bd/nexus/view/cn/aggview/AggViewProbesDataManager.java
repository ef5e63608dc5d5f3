/*
 * Reads a sample's CN and SNP probe streams into a SamplePlotData, for one chromosome or all of
 * them, and can give each probe the value of the call covering its midpoint. The load methods only
 * build a PublishChunk and touch no shared field, so they can run on a worker thread. processChunk
 * then copies the chunk into the fields the getters read and writes the volatile loadedChr last. A
 * thread that reads loadedChr first therefore sees the profile and calls stored with it.
 */
package bd.nexus.view.cn.aggview;

import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.io.IOException;
import java.io.UncheckedIOException;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.SampleData;

import scala.Option;

/**
 * The CN and SNP probes of one sample, loaded off the event thread either for one chromosome or
 * for the whole genome. A load returns a PublishChunk; the loaded probes replace the shown ones
 * only when the chunk is processed on the event thread.
 */
public class AggViewProbesDataManager {

    /**
     * Passed as chrIndex to read every chromosome, and stored in loadedChr after such a load.
     */
    static final int ALL_CHROMOSOMES = -1;
    /**
     * The starting loadedChr, before any chunk is processed; it differs from every chromosome
     * index and from ALL_CHROMOSOMES.
     */
    static final int NONE_LOADED = -2;
    /** The call value CallColoredGenomeScatterElement leaves gray. */
    private static final int NO_CALL = 0;

    final OrganismInfo organismInfo;
    private final Sample sample;

    /** The chromosome index whose probes are loaded, ALL_CHROMOSOMES or NONE_LOADED. */
    volatile int loadedChr = NONE_LOADED;

    private SamplePlotData probesProfile;
    private int[] cnProbeCalls;
    private int[] snpProbeCalls;

    AggViewProbesDataManager(OrganismInfo organismInfo, Sample sample) {
        this.organismInfo = organismInfo;
        this.sample = sample;
    }

    /**
     * Loads the probes of one chromosome and gives each probe the value of the call it lies in
     * (NO_CALL outside calls), so the probes can be coloured by call.
     */
    PublishChunk loadProbesSingleChr(int chrIndex, SampleData callProfile) {
        SamplePlotData profile = readProfile(chrIndex);
        int[] cnCalls = null;
        int[] snpCalls = null;
        // Without a call profile, both call arrays stay null, so the call getters return null once
        // this chunk is processed.
        if (callProfile != null) {
            cnCalls = probeCalls(profile.getCnValues(), callProfile.cn);
            snpCalls = probeCalls(profile.getSnpValues(), callProfile.zygosity);
        }
        return new PublishChunk(chrIndex, profile, cnCalls, snpCalls);
    }

    /**
     * Loads the probes of every chromosome, without per-probe calls.
     */
    PublishChunk loadProbesAllChr() {
        // No per-probe calls are built, so processing this chunk resets both call getters to null.
        return new PublishChunk(ALL_CHROMOSOMES, readProfile(ALL_CHROMOSOMES), null, null);
    }

    SamplePlotData getProbesProfileOrNull() {
        return probesProfile;
    }

    int[] getCnProbeCalls() {
        return cnProbeCalls;
    }

    int[] getSnpProbeCalls() {
        return snpProbeCalls;
    }

    private SamplePlotData readProfile(int chrIndex) {
        DNASampleData data = sample.dnaData();
        // Each stream is read to its end; a sample without a stream gets null for that channel.
        ValuedGenome<ChannelVal> probes = readProbes(data.allProbesStream(DNASampleData.PROBES()), chrIndex);
        ValuedGenome<ChannelVal> snpProbes = readProbes(data.allProbesStream(DNASampleData.SNP_PROBES()), chrIndex);
        try {
            // The IOException is rethrown unchecked, so the load methods declare no checked
            // exception.
            return new SamplePlotData(organismInfo, probes, snpProbes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The probes of chromosome chrIndex, or of all chromosomes for ALL_CHROMOSOMES; null without a stream. */
    private ValuedGenome<ChannelVal> readProbes(Option<IvgDataStream> stream, int chrIndex) {
        if (stream.isEmpty()) {
            return null;
        }
        ValuedRegionListBuilder<ChannelVal> builder = ValuedRegionLists.create(organismInfo);
        // try-with-resources closes the stream even when a read fails partway.
        try (IvgDataStream in = stream.get()) {
            for (IvgDataStream.Probe probe = in.read(); probe != null; probe = in.read()) {
                int chromosome = organismInfo.getChromosomeIndex(probe.chromosome);
                // Probes whose chromosome the organism does not know (negative index) are dropped.
                if (chromosome >= 0 && (chrIndex == ALL_CHROMOSOMES || chromosome == chrIndex)) {
                    builder.add(ValuedRegions.create(organismInfo, chromosome, probe.start, probe.end, probe.value));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the probes of " + sample.name(), e);
        }
        return new ValuedGenome<>(organismInfo, builder.extract());
    }

    /**
     * One value per probe in genome order (the order the scatter element indexes its points by).
     */
    private int[] probeCalls(SamplePlotData.GenomeValues values, ValuedGenome<Integer> calls) {
        // A missing channel or call genome gives null, not an array of NO_CALL values.
        if (values == null || calls == null) {
            return null;
        }
        int[] result = new int[values.cnt()];
        int genomeIndex = 0;
        // Chromosomes are walked in index order and each one's probes in stored order, so result
        // positions match the scatter's point indices. The per-chromosome sizes must add up to
        // cnt().
        for (int chr = 0; chr < organismInfo.chromosomes().length; chr++) {
            ValuedRegionList<Integer> chrCalls = calls.get(chr);
            for (int i = 0; i < values.getSize(chr); i++) {
                int mid = values.getMid(chr, i);
                int call = NO_CALL;
                // Only the midpoint is tested, and if several calls overlap it, the last one
                // returned wins.
                for (ValuedRegion<Integer> region : chrCalls.getOverlapping(mid, mid)) {
                    call = region.getValue();
                }
                result[genomeIndex++] = call;
            }
        }
        return result;
    }

    /**
     * Probes loaded in the background, handed to the event thread to be shown.
     */
    final class PublishChunk {

        private final int chrIndex;
        private final SamplePlotData profile;
        private final int[] cnCalls;
        private final int[] snpCalls;

        private PublishChunk(int chrIndex, SamplePlotData profile, int[] cnCalls, int[] snpCalls) {
            this.chrIndex = chrIndex;
            this.profile = profile;
            this.cnCalls = cnCalls;
            this.snpCalls = snpCalls;
        }

        void processChunk() {
            probesProfile = profile;
            cnProbeCalls = cnCalls;
            snpProbeCalls = snpCalls;
            // Written last, so a reader that checks loadedChr first sees the profile and call
            // arrays of that same chunk.
            loadedChr = chrIndex;
        }
    }
}
