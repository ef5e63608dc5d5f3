/*
 * Saves a frequency genome as rows of chromosome name, start, end and value in the profile's
 * store, and loads them back into a genome for a given organism. Both directions build the entry
 * name from build, id, modality and call type, so a load finds only what a save wrote with the
 * same four values.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.reflect.TypeToken;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Keeps the frequency regions of a profile in the profile's data store, one list for each modality
 * and call type: profiles/<build>/<id>/<modality>/<call type>.json.
 */
public class ProfileService {

    /**
     * The row type is kept as a full generic type because reading the JSON back needs the element
     * type, which List alone loses at runtime.
     */
    private static final Type ROWS = new TypeToken<List<Row>>() { }.getType();

    public void save(Profile profile, ValuedGenome<Double> frequencies, Modality modality, CallType callType) {
        List<Row> rows = new ArrayList<>();
        for (ValuedRegion<Double> region : frequencies.allRegions()) {
            // Chromosomes are saved by name, and load turns each name back into an index of the
            // organism it is given.
            rows.add(new Row(region.getRegion().chromName(), region.start(), region.end(), region.getValue()));
        }
        profile.getStore().write(regionsName(profile, modality, callType), rows);
    }

    /** Empty when the profile was not saved with that modality. */
    Optional<ValuedGenome<Double>> load(Profile profile, OrganismInfo organism, Modality modality, CallType callType) {
        String name = regionsName(profile, modality, callType);
        // A missing entry means nothing was saved for that combination, so the result is empty
        // rather than an error.
        if (!profile.getStore().exists(name)) {
            return Optional.empty();
        }
        List<Row> rows = profile.getStore().read(name, ROWS);
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create(organism, rows.size());
        for (Row row : rows) {
            ChromosomeRegion region = new ChromosomeRegion(organism, organism.getChromosomeIndex(row.chrom), row.start, row.end);
            builder.add(ValuedRegions.create(region, row.value));
        }
        return Optional.of(new ValuedGenome<>(organism, builder.extract()));
    }

    private static String regionsName(Profile profile, Modality modality, CallType callType) {
        // The call type's text is lowercased with spaces turned into dashes, so text reading "High
        // Gain" gives high-gain.json.
        return "profiles/" + profile.getBuild() + "/" + profile.getId() + "/" + modality + "/"
                + callType.toString().toLowerCase().replace(' ', '-') + ".json";
    }

    private static final class Row {
        String chrom;
        double start;
        double end;
        double value;

        Row(String chrom, double start, double end, double value) {
            this.chrom = chrom;
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }
}
