/*
 * Holds one PDF report's on/off choices as boolean properties. Some are single options; others are
 * arrays with one named property per classification, sample factor, event table column or track.
 * The constructor sizes those arrays from the sample type's lists. serialize and deserialize turn
 * every option into JSON through options, which finds the options by reflection over this class's
 * fields, so a restored model keeps only the choices whose keys still exist.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.preferences.track.TrackPreference;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents chosen for one PDF report of a sample type: which sections it has, which events,
 * sample attributes, event table columns and tracks.
 */
public class ReportSelectionModel extends BasicReport {

    private final CNEventClassificationModel[] classifications;

    final Property<Boolean> includeISCNNomenclature = new Property<>(true);
    final Property<Boolean> includeSampleAttributes = new Property<>(true);
    final Property<Boolean> includeOverviewIdeogram = new Property<>(true);
    final Property<Boolean> includeWholeGenomePlot = new Property<>(true);
    final Property<Boolean> includeEventTable = new Property<>(true);
    final Property<Boolean> eventTableColumns = new Property<>(false);
    final Property<Boolean> includeSelectedTracks = new Property<>(false);
    final Property<Boolean> includeIndividualChromosomePlots = new Property<>(false);
    final Property<Boolean> allChromosomes = new Property<>(false);
    final NamedProperty<Boolean> onlyChromosomesWithSelectedEvents =
            new NamedProperty<>("Only Chromosomes with Selected Events", true);
    final Property<Boolean> eventInformationWithEachChromosome = new Property<>(false);
    final Property<Boolean> chromEventTableColumns = new Property<>(false);
    final Property<Boolean> includeSelectedChromTracks = new Property<>(false);

    final NamedProperty<Boolean>[] classifiers;
    final NamedProperty<Boolean>[] classifierOptions;
    final NamedProperty<Boolean>[] chromClassifiers;
    final NamedProperty<Boolean>[] chromTableClassifiers;
    final NamedProperty<Boolean>[] sampleAttributes;
    final NamedProperty<Boolean>[] includedColumns;
    final NamedProperty<Boolean>[] includedTracks;
    final NamedProperty<Boolean>[] includedChromColumns;
    final NamedProperty<Boolean>[] includedChromTracks;

    ReportSelectionModel(String name, CNEventClassificationModel[] classifications, String[] factors,
                         List<ColumnPreference> columns, List<TrackPreference> tracks) {
        super(name);
        this.classifications = classifications;
        // classifications is kept for getClassifications, while only its names feed the four
        // per-classification option arrays.
        String[] classNames = new String[classifications.length];
        for (int i = 0; i < classifications.length; i++) {
            classNames[i] = classifications[i].name();
        }
        String[] columnNames = columns.stream().map(ColumnPreference::getColumnName).toArray(String[]::new);
        String[] trackNames = tracks.stream().map(TrackPreference::getFullName).toArray(String[]::new);
        // Per-name defaults: classifications, factors and columns start selected, and tracks start
        // unselected. Of the three classifierOptions, only Selected Events starts on.
        classifiers = props(classNames, true);
        classifierOptions = new NamedProperty[] {
                new NamedProperty<>("All Events", false),
                new NamedProperty<>("Selected Events", true),
                new NamedProperty<>("No Events", false)};
        chromClassifiers = props(classNames, true);
        chromTableClassifiers = props(classNames, true);
        sampleAttributes = props(factors, true);
        includedColumns = props(columnNames, true);
        includedTracks = props(trackNames, false);
        includedChromColumns = props(columnNames, true);
        includedChromTracks = props(trackNames, false);
    }

    @SuppressWarnings("unchecked")
    private static NamedProperty<Boolean>[] props(String[] names, boolean value) {
        // Generic arrays can't be created directly, so a raw array is made and cast, which is why
        // the unchecked warning is suppressed.
        NamedProperty<Boolean>[] result = new NamedProperty[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new NamedProperty<>(names[i], value);
        }
        return result;
    }

    CNEventClassificationModel[] getClassifications() {
        return classifications;
    }

    /** The chosen options, as JSON of option keys and values. */
    String serialize() {
        // Values are read at the time of the call, so the JSON reflects the current choices; the
        // LinkedHashMap keeps the order of options() in the output.
        Map<String, Boolean> values = new LinkedHashMap<>();
        options().forEach((key, option) -> values.put(key, option.get()));
        return new Gson().toJson(values);
    }

    /** Takes the options stored by serialize; an option not stored (a newer choice) keeps its default. */
    void deserialize(String serialized) {
        Map<String, Boolean> values = new Gson().fromJson(serialized, new TypeToken<Map<String, Boolean>>() { }.getType());
        // Keys come from the current options, so a stored key with no matching option is ignored.
        // For a classification named A, a stored false for "classifiers/A" turns that box off,
        // while a new classification missing from the JSON keeps its default of true.
        options().forEach((key, option) -> option.set(values.getOrDefault(key, option.get())));
    }

    /** Each option by its field's name, followed by "/" and the choice's name for a list of choices. */
    @SuppressWarnings("unchecked")
    private Map<String, Property<Boolean>> options() {
        Map<String, Property<Boolean>> options = new LinkedHashMap<>();
        // The JSON keys are field names, so renaming an option field loses its stored value on the
        // next load, which then falls back to the default. Fields that are neither a Property nor
        // a NamedProperty array, such as classifications, are skipped.
        for (Field field : ReportSelectionModel.class.getDeclaredFields()) {
            Object value;
            try {
                // This class may read its own private fields, so the IllegalAccessException branch
                // is not expected to run.
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // NamedProperty values count as Property here, so onlyChromosomesWithSelectedEvents is
            // keyed by its field name alone, unlike the choices held in arrays.
            if (value instanceof Property) {
                options.put(field.getName(), (Property<Boolean>) value);
            } else if (value instanceof NamedProperty[]) {
                for (NamedProperty<Boolean> choice : (NamedProperty<Boolean>[]) value) {
                    // Two choices in one array with the same name produce one key, and the later
                    // one replaces the earlier in the map.
                    options.put(field.getName() + "/" + choice.getName(), choice);
                }
            }
        }
        return options;
    }
}
