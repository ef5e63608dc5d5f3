/*
 * Turns a sample's stored optical-mapping events into SvEvent objects. Gson fills the private
 * Stored classes, whose fields mirror the JSON keys, and readOgm then converts each one. It builds
 * SvFusion and SvBreakEnd objects from the breakends, SvGenotypeInfo from the genotype text and
 * BnSvInfo from the ogm block. Absent optional values become the model's own markers: empty
 * filters, NaN vaf, and null quality and genotype.
 */
package bd.nexus.io.bionano;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvGenotypeInfo;

import htsjdk.variant.variantcontext.StructuralVariantType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import legacy.bd.cgh.model.OrganismInfo;

import com.google.gson.Gson;

/**
 * Reads the structural-variant events of a sample from optical genome mapping, stored as a JSON
 * array of events:
 * <pre>
 * {"uid": "...", "svType": "DEL", "svLen": -52000, "quality": 31.5, "filters": "PASS",
 *  "genotype": "0/1", "vaf": 0.48,
 *  "fusions": [{"breakEnd1": {"contig": 9, "pos": 21960000, "confidenceStart": 21959512.3,
 *                             "confidenceEnd": 21960488.1, "direction": "LEFT"},
 *               "breakEnd2": {...}}],
 *  "ogm": {"smapId": "118", "type": "DELETION", "molCount": 42, "pcntBng": 0.0}}
 * </pre>
 * Breakends name their chromosome by the mapping's contig number, the chromosome's place in the
 * build counted from 1 (23 is X and 24 Y on a human build). Quality, genotype, vaf, direction,
 * molCount and pcntBng may be left out; an insertion's fusion has no breakEnd2.
 */
public final class SvEventsCodec {

    private static final Gson GSON = new Gson();

    private SvEventsCodec() {
    }

    public static List<SvEvent> readOgm(OrganismInfo organism, InputStream in) {
        // The whole array is parsed at once; an exception from parsing or from converting any
        // event ends the read with no events returned.
        StoredEvent[] stored = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), StoredEvent[].class);
        List<SvEvent> events = new ArrayList<>(stored.length);
        for (StoredEvent e : stored) {
            List<SvFusion> fusions = new ArrayList<>(e.fusions.size());
            for (StoredFusion f : e.fusions) {
                fusions.add(new SvFusion(breakEnd(organism, f.breakEnd1), breakEnd(organism, f.breakEnd2)));
            }
            // UUID.fromString and the two valueOf calls throw IllegalArgumentException on a uid or
            // type name that does not parse, such as a svType that is not a StructuralVariantType
            // constant.
            events.add(new SvEvent(UUID.fromString(e.uid),
                    StructuralVariantType.valueOf(e.svType),
                    e.svLen,
                    e.quality,
                    e.filters == null ? "" : e.filters,
                    e.genotype == null ? null : genotypeInfo(e.genotype),
                    e.vaf == null ? Double.NaN : e.vaf,
                    fusions,
                    new BnSvInfo(e.ogm.smapId, BngType.valueOf(e.ogm.type), e.ogm.molCount, e.ogm.pcntBng)));
        }
        return events;
    }

    private static SvBreakEnd breakEnd(OrganismInfo organism, StoredBreakEnd b) {
        if (b == null) {
            return null;
        }
        // The contig number counts from 1, so it is lowered by one before the lookup: contig 23 is
        // passed as 22.
        return new SvBreakEnd(organism.getChromosomeByNumber(b.contig - 1), b.pos, b.confidenceStart,
                b.confidenceEnd, b.direction == null ? null : SvBreakEnd.Direction.valueOf(b.direction));
    }

    /** Counts the alleles of a VCF genotype such as "0/1", "1|1" or "./1". */
    private static SvGenotypeInfo genotypeInfo(String genotype) {
        int ref = 0;
        int alt = 0;
        int missing = 0;
        // Splits on both the unphased "/" and the phased "|" separator. Any allele other than "."
        // or "0" counts as alternate, so "1|2" gives two alternate alleles and "./." two missing
        // ones.
        for (String allele : genotype.split("[/|]")) {
            if (allele.equals(".")) {
                missing++;
            } else if (allele.equals("0")) {
                ref++;
            } else {
                alt++;
            }
        }
        return new SvGenotypeInfo(ref, alt, missing);
    }

    /**
     * Wrapper types stay null when Gson finds no key, which is how optional values are told apart;
     * the primitive svLen reads 0 when absent.
     */
    private static final class StoredEvent {
        String uid;
        String svType;
        int svLen;
        Double quality;
        String filters;
        String genotype;
        Double vaf;
        List<StoredFusion> fusions;
        StoredOgmInfo ogm;
    }

    private static final class StoredFusion {
        StoredBreakEnd breakEnd1;
        StoredBreakEnd breakEnd2;
    }

    /**
     * The confidence bounds are doubles because the stored values carry fractions, while pos is a
     * whole number.
     */
    private static final class StoredBreakEnd {
        int contig;
        int pos;
        double confidenceStart;
        double confidenceEnd;
        String direction;
    }

    private static final class StoredOgmInfo {
        String smapId;
        String type;
        Integer molCount;
        Double pcntBng;
    }
}
