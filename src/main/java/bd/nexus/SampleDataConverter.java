/*
 * Static helpers that turn a sample's stored per-chromosome tables, or its probe stream, into
 * ValuedRegionList and ValuedGenome objects. Every table conversion goes through regions, which
 * reads column 0 as start, column 1 as end and column 2 as the value. A small function per public
 * method maps the stored value to the wanted type. Chromosomes the organism cannot index are
 * dropped, and an empty Option yields an empty list.
 */
package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.Note;
import bd.nexus.acmg.AcmgInterpretation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.Function;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Turns a sample's stored probes and region data into the genome model. Stored regions are rows of
 * start, end and value per chromosome; regions of chromosomes the organism does not have (chrM when
 * it is left out) are skipped. No data gives an empty list.
 */
public final class SampleDataConverter {

    /**
     * Only static methods, so no instances.
     */
    private SampleDataConverter() {
    }

    public static ValuedRegionList<Integer> calls(OrganismInfo organism, Option<GenomeData> data) {
        // The value must be a Number, or the cast throws ClassCastException; intValue drops any
        // fraction, so 2.7 becomes 2.
        return regions(organism, data, value -> ((Number) value).intValue());
    }

    public static ValuedRegionList<String> convert(OrganismInfo organism, Option<GenomeData> data) {
        // A null value becomes the empty string rather than failing.
        return regions(organism, data, value -> value == null ? "" : value.toString());
    }

    public static ValuedRegionList<Double> convertToDouble(OrganismInfo organism, Option<GenomeData> data) {
        return regions(organism, data, value -> ((Number) value).doubleValue());
    }

    public static ValuedGenome<Double> convertToDoubleValuedGenome(OrganismInfo organism, Option<GenomeData> data) {
        return new ValuedGenome<>(organism, convertToDouble(organism, data));
    }

    /** Each value is a list of notes serialised as Note.parseNotes reads it. */
    public static ValuedRegionList<Note[]> notes(OrganismInfo organism, Option<GenomeData> data) {
        return regions(organism, data, value -> Note.parseNotes((String) value));
    }

    /** Each value is an ACMG interpretation in the form AcmgInterpretation.parse reads. */
    public static ValuedRegionList<AcmgInterpretation> acmg(OrganismInfo organism, Option<GenomeData> data) {
        return regions(organism, data, value -> AcmgInterpretation.parse((String) value));
    }

    /** Reads the whole stream and closes it. */
    public static ValuedGenome<ChannelVal> chanValProbes(OrganismInfo organism, IvgDataStream probes) {
        ValuedRegionListBuilder<ChannelVal> builder = ValuedRegionLists.create(organism);
        // try-with-resources closes the stream even when a read throws.
        try (IvgDataStream in = probes) {
            // Reads until read returns null, which marks the end of the stream.
            for (IvgDataStream.Probe probe = in.read(); probe != null; probe = in.read()) {
                int chromosome = organism.getChromosomeIndex(probe.chromosome);
                // A negative index means the organism has no such chromosome, so that probe is
                // skipped.
                if (chromosome >= 0) {
                    builder.add(ValuedRegions.create(organism, chromosome, probe.start, probe.end, probe.value));
                }
            }
        } catch (IOException e) {
            // Wraps the checked IOException so callers need no throws clause.
            throw new UncheckedIOException("Could not read probes", e);
        }
        return new ValuedGenome<>(organism, builder.extract());
    }

    private static <T> ValuedRegionList<T> regions(OrganismInfo organism, Option<GenomeData> data,
                                                   Function<Object, T> value) {
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism);
        // With no data nothing is added, and extract returns an empty list for the organism.
        if (data.isDefined()) {
            for (Map.Entry<String, Tbl> chrom : JavaConversions.mapAsJavaMap(data.get().chroms()).entrySet()) {
                int chromosome = organism.getChromosomeIndex(chrom.getKey());
                // Same rule as for probes: chromosomes the organism cannot index are skipped.
                if (chromosome < 0) {
                    continue;
                }
                Tbl rows = chrom.getValue();
                for (int row = 0; row < rows.length(); row++) {
                    // Start and end are read as Numbers and widened to double, so a row (100, 250,
                    // 3) gives the region 100 to 250 with the value 3 passed to the value
                    // function.
                    ChromosomeRegion region = new ChromosomeRegion(organism, chromosome,
                            ((Number) rows.value(row, 0)).doubleValue(), ((Number) rows.value(row, 1)).doubleValue());
                    builder.add(ValuedRegions.create(region, value.apply(rows.value(row, 2))));
                }
            }
        }
        return builder.extract();
    }
}
