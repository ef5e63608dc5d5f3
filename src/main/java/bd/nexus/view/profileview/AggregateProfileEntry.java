/*
 * Builds the loaded state of one profile in load(), either from the stored frequency genomes of a
 * KB profile or from a loader's per-type aggregates for any other profile. Both paths fill the
 * same maps for sample counts and for frequencies by call type. updateSimilarity later compares
 * this entry with a reference entry over the call types they share, and stores the result for the
 * getters to return.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.loading.QueryProfileAggregate;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * What the profile view knows of one profile once loaded: the sample count of each event type, the
 * frequency genome of each call type (big loss, loss, gain, high gain, AOH) and its similarity to
 * the reference profile.
 *
 * The similarity is the cosine of the two profiles' frequencies over the base pairs of the genome,
 * summed over the call types both have (AOH only when both have allelic data); 0 when they share
 * nothing, 1 when they are the same. NaN while there is no reference.
 */
public class AggregateProfileEntry {

    /**
     * The copy-number call types in a fixed order. The KB path loads these, and the similarity
     * uses all of them when both sides have CN data.
     */
    static final CallType[] CN_CALL_TYPES = {CallType.bigLoss(), CallType.loss(), CallType.gain(), CallType.highGain()};

    private final ProfileIdentifier identifier;
    private final OrganismInfo organism;
    /**
     * May hold a 0 count for a type whose aggregate was empty, even though no frequencies or
     * aggregate are stored for that type.
     */
    private final Map<ProfileEventType, Integer> sampleCounts = new EnumMap<>(ProfileEventType.class);
    private final Map<CallType, ValuedGenome<Double>> frequencies = new LinkedHashMap<>();
    private final Map<ProfileEventType, QueryProfileAggregate> aggregates = new EnumMap<>(ProfileEventType.class);
    /**
     * Stays NaN until updateSimilarity is given a reference that is present.
     */
    private double similarity = Double.NaN;

    private AggregateProfileEntry(ProfileIdentifier identifier, OrganismInfo organism) {
        this.identifier = identifier;
        this.organism = organism;
    }

    /**
     * Loads the profile: a KB profile's stored frequencies, or the calls of the samples of any
     * other profile, for each event type it has. Runs off the event thread.
     */
    public static AggregateProfileEntry load(ProfileIdentifier identifier, DataStore store, OrganismInfo organism) {
        AggregateProfileEntry entry = new AggregateProfileEntry(identifier, organism);
        // A KB profile reads its stored frequencies. Any other profile runs its loader for each
        // event type that hasType reports.
        if (identifier instanceof KbProfileIdentifier) {
            entry.addKbFrequencies(((KbProfileIdentifier) identifier).getDto(), store);
        } else {
            for (ProfileEventType type : ProfileEventType.values()) {
                if (identifier.hasType(type, store, organism)) {
                    // A loader that returns empty records nothing, so getSampleCount returns 0 for
                    // that type.
                    identifier.getLoader().load(store, organism, type).ifPresent(aggregate -> entry.addAggregate(type, aggregate));
                }
            }
        }
        return entry;
    }

    private void addKbFrequencies(OncologyProfileEntry dto, DataStore store) {
        ProfileService service = new ProfileService();
        // The Profile is addressed on the given store by the KB id string, the same id the
        // settings menu uses.
        Profile profile = new Profile(store, dto.getProfile().getBuild(), dto.getKbId().toIdString());
        Map<EventKind, Integer> counts = dto.getProfile().getKindSampleCounts();
        for (ProfileEventType type : ProfileEventType.values()) {
            // A type whose event kind is missing from the KB counts gets no entry, so its count
            // reads as 0.
            Integer count = counts.get(type.getEventKind());
            if (count != null) {
                sampleCounts.put(type, count);
            }
        }
        // CN frequencies are only loaded when the KB lists a CNV count. A call type that the
        // service cannot load is left out of the map.
        if (counts.containsKey(EventKind.CNV)) {
            for (CallType callType : CN_CALL_TYPES) {
                service.load(profile, organism, Modality.CNV(), callType).ifPresent(f -> frequencies.put(callType, f));
            }
        }
        if (counts.containsKey(EventKind.ZYGOSITY)) {
            service.load(profile, organism, Modality.AOH(), CallType.aoh()).ifPresent(f -> frequencies.put(CallType.aoh(), f));
        }
    }

    private void addAggregate(ProfileEventType type, QueryProfileAggregate aggregate) {
        sampleCounts.put(type, aggregate.count);
        // An empty aggregate records its zero count but no frequencies, so hasCnData and
        // hasSnpData stay false for it.
        if (aggregate.count == 0) {
            return;
        }
        aggregates.put(type, aggregate);
        if (type == ProfileEventType.CNV) {
            // The aggregate's down, lowDown, lowUp and up genomes map to big loss, loss, gain and
            // high gain, in that order.
            frequencies.put(CallType.bigLoss(), aggregate.down);
            frequencies.put(CallType.loss(), aggregate.lowDown);
            frequencies.put(CallType.gain(), aggregate.lowUp);
            frequencies.put(CallType.highGain(), aggregate.up);
        } else {
            // Any event type other than CNV supplies the AOH frequencies from its homozygous
            // genome.
            frequencies.put(CallType.aoh(), aggregate.homozygous);
        }
    }

    public ProfileIdentifier getIdentifier() {
        return identifier;
    }

    public int getSampleCount(ProfileEventType type) {
        return sampleCounts.getOrDefault(type, 0);
    }

    public boolean hasCnData() {
        // Gain stands for the presence of all CN data; the other CN call types are checked one by
        // one in similarityTo.
        return frequencies.containsKey(CallType.gain());
    }

    public boolean hasSnpData() {
        return frequencies.containsKey(CallType.aoh());
    }

    public Optional<ValuedGenome<Double>> getFrequencies(CallType callType) {
        return Optional.ofNullable(frequencies.get(callType));
    }

    /** The loaded samples' aggregate of that type; none for KB profiles. */
    public Optional<QueryProfileAggregate> getAggregate(ProfileEventType type) {
        return Optional.ofNullable(aggregates.get(type));
    }

    /** The names of the loaded samples, of either type. */
    public List<String> getSampleNames() {
        Set<String> names = new LinkedHashSet<>();
        // A LinkedHashSet removes names that appear in both the CNV and SNP aggregates, and keeps
        // the order in which they are first seen.
        aggregates.values().forEach(aggregate -> names.addAll(aggregate.getSampleNames()));
        return new ArrayList<>(names);
    }

    public boolean isSimilarityValid() {
        return !Double.isNaN(similarity);
    }

    public double getSimilarity() {
        return similarity;
    }

    /** Compares with the reference profile; no reference makes the similarity invalid. */
    public void updateSimilarity(Optional<AggregateProfileEntry> reference) {
        similarity = reference.map(this::similarityTo).orElse(Double.NaN);
    }

    private double similarityTo(AggregateProfileEntry reference) {
        // Index 0 is the dot product, 1 is this entry's squared norm and 2 is the reference's
        // squared norm, summed over every shared call type.
        double[] sums = new double[3];
        List<CallType> shared = new ArrayList<>();
        if (hasCnData() && reference.hasCnData()) {
            shared.addAll(List.of(CN_CALL_TYPES));
        }
        if (hasSnpData() && reference.hasSnpData()) {
            shared.add(CallType.aoh());
        }
        for (CallType callType : shared) {
            Optional<ValuedGenome<Double>> mine = getFrequencies(callType);
            Optional<ValuedGenome<Double>> theirs = reference.getFrequencies(callType);
            // A CN call type that is missing on either side is skipped, even when both sides have
            // gain.
            if (mine.isPresent() && theirs.isPresent()) {
                addChannel(sums, mine.get(), theirs.get());
            }
        }
        // Example: both sides have a value of 0.5 over the same 100 bp. The dot is 25 and both
        // norms are 25, so 25/√625 = 1. If either norm is zero, the result is 0 rather than a
        // division by zero.
        return sums[1] > 0 && sums[2] > 0 ? sums[0] / Math.sqrt(sums[1] * sums[2]) : 0;
    }

    /** Adds the shared, own and reference sums of one call type, in inclusive base pairs. */
    private void addChannel(double[] sums, ValuedGenome<Double> mine, ValuedGenome<Double> theirs) {
        // Both genomes are indexed by this organism's chromosome indexes.
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            ValuedRegionList<Double> theirChrom = theirs.get(chrom);
            for (ValuedRegion<Double> region : mine.get(chrom)) {
                sums[1] += length(region) * region.getValue() * region.getValue();
                for (ValuedRegion<Double> other : theirChrom.getOverlapping(region.start(), region.end())) {
                    // Ends are inclusive: [10,20] and [15,30] overlap by 20−15+1 = 6 bp.
                    double overlap = Math.min(region.end(), other.end()) - Math.max(region.start(), other.start()) + 1;
                    // Skips regions that getOverlapping returns without a positive overlap.
                    if (overlap > 0) {
                        sums[0] += overlap * region.getValue() * other.getValue();
                    }
                }
            }
            // The reference norm covers all of the reference's regions on the chromosome, whether
            // or not they overlap this entry's regions.
            for (ValuedRegion<Double> other : theirChrom) {
                sums[2] += length(other) * other.getValue() * other.getValue();
            }
        }
    }

    private static double length(ValuedRegion<Double> region) {
        // Inclusive, so a region [5,5] has a length of 1.
        return region.end() - region.start() + 1;
    }
}
