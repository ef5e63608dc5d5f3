/*
 * Rebuilds the settings menu's profile list from the KB when it is constructed, and keeps a
 * working copy of the selected ids. The check boxes, the bar chart and the placeholder are created
 * only once, when the popup first gets a scene. Each change to the boxes rewrites the working ids
 * and redraws the chart. Each profile's similarity is computed the first time its box is checked
 * and then cached by id. dialogClosed writes the working ids back to the menu only if the set of
 * ids has changed.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;
import bd.kb.RemoteKb;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.loading.ProfileSampleData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

import javafx.geometry.Insets;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.CallConstants;

/**
 * The Global Similarity plot: how much the sample's copy-number and AOH calls look like each chosen
 * approved KB profile. The similarity is the cosine of the sample's calls (1 where a call of a
 * kind is) and the profile's frequencies of that kind, over the base pairs of the genome, the
 * kinds being big loss, loss, gain, high gain and, when both sides have allelic data, AOH. It
 * runs from 0 (nothing shared) to 1.
 *
 * The controls are built on the JavaFX thread once the popup is put in a scene; the profiles
 * checked here become the menu's selection when the dialog closes.
 */
public class GlobalSimilarityPopup extends BorderPane {

    /** The allelic (SNP) call value of AOH, see SNPSegConstants. */
    private static final int AOH_CALL = 1;

    private final ProfileSampleData sampleData;
    private final AbstractGlobalSimilaritySettingMenu settingMenu;
    private final OrganismInfo organism;
    private final DataStore systemDataStore;
    private final ProfileService profileService = new ProfileService();
    private final List<OncologyProfileEntry> profiles;
    /**
     * Stored ids that are still among the current profiles. dialogClosed compares against this to
     * decide whether anything changed.
     */
    private final List<String> initialSelection;
    /**
     * Replaced as a whole by selectionChanged, and copied by dialogClosed.
     */
    private final List<String> selectedIds;
    /**
     * Cached by profile id, so checking a box again does not reload the profile's frequencies. The
     * cache lasts as long as the popup.
     */
    private final Map<String, Similarity> similarities = new HashMap<>();

    private final List<CheckBox> profileBoxes = new ArrayList<>();
    private BarChart<Number, String> chart;
    private Label chartPlaceholder;

    public GlobalSimilarityPopup(ProfileSampleData sampleData,
                                 AbstractGlobalSimilaritySettingMenu settingMenu,
                                 OrganismInfo organism,
                                 RemoteKb remoteKb,
                                 DataStore systemDataStore) {
        this.sampleData = sampleData;
        this.settingMenu = settingMenu;
        this.organism = organism;
        this.systemDataStore = systemDataStore;
        // The KB may have approved profiles since the sample was opened; the menu follows.
        settingMenu.updateProperties(AbstractGlobalSimilaritySettingMenu.queryAllProfiles(organism, remoteKb));
        // In menu order, which is label order, since queryAllProfiles sorted the list.
        this.profiles = settingMenu.getProfiles();
        List<String> known = profiles.stream().map(AbstractGlobalSimilaritySettingMenu::profileId).toList();
        // Drops stored ids that match no current approved profile. Such an id is not in the popup,
        // and it also does not count as a change when the popup closes.
        this.initialSelection = settingMenu.getSelectedProfileIds().stream().filter(known::contains).toList();
        this.selectedIds = new CopyOnWriteArrayList<>(initialSelection);

        setPrefSize(900, 520);
        setPadding(new Insets(8));
        // The listener fires on every scene change. The empty-center check builds the controls
        // only once, and in the no-profiles case too, since that case sets a label as the center.
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null && getCenter() == null) {
                initComponents();
            }
        });
    }

    /** Called once the dialog is closed: the profiles checked in it become the selection. */
    public void dialogClosed() {
        List<String> selection = new ArrayList<>(selectedIds);
        // Compared as sets, so a different order alone applies nothing. For example, [a,b] against
        // [b,a] counts as unchanged.
        if (!new HashSet<>(selection).equals(new HashSet<>(initialSelection))) {
            settingMenu.applySelection(selection);
        }
    }

    private void initComponents() {
        // With no profiles, the chart and placeholder are never created and refreshChart is never
        // called.
        if (profiles.isEmpty()) {
            setCenter(new Label("There are no approved KB profiles for " + organism.build() + "."));
            return;
        }
        VBox boxes = new VBox(4);
        boxes.setPadding(new Insets(4));
        for (OncologyProfileEntry profile : profiles) {
            String id = AbstractGlobalSimilaritySettingMenu.profileId(profile);
            CheckBox box = new CheckBox(AbstractGlobalSimilaritySettingMenu.profileLabel(profile));
            box.setTooltip(new Tooltip(box.getText()));
            // The box carries its profile id, so selectionChanged can collect ids without a
            // lookup.
            box.setUserData(id);
            // The box is checked before its listener is added, so building the boxes triggers no
            // redraws.
            box.setSelected(selectedIds.contains(id));
            box.selectedProperty().addListener((observable, wasSelected, selected) -> selectionChanged());
            profileBoxes.add(box);
            boxes.getChildren().add(box);
        }
        ScrollPane boxScroll = new ScrollPane(boxes);
        boxScroll.setPrefWidth(240);
        boxScroll.setFitToWidth(true);
        VBox.setVgrow(boxScroll, Priority.ALWAYS);
        setLeft(new VBox(4, new Label("KB profiles"), boxScroll));

        // The axis is fixed at 0 to 1 because every similarity falls in that range.
        NumberAxis similarityAxis = new NumberAxis("Similarity", 0, 1, 0.1);
        CategoryAxis profileAxis = new CategoryAxis();
        chart = new BarChart<>(similarityAxis, profileAxis);
        chart.setTitle("Similarity to KB profiles");
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chartPlaceholder = new Label("Check the KB profiles to compare this sample with.");
        // The placeholder lies over the chart, and refreshChart shows it only when no profile is
        // checked.
        setCenter(new StackPane(chart, chartPlaceholder));
        refreshChart();
    }

    private void selectionChanged() {
        List<String> ids = new ArrayList<>();
        // Rebuilt from every box in box order, which is profile order.
        for (CheckBox box : profileBoxes) {
            if (box.isSelected()) {
                ids.add((String) box.getUserData());
            }
        }
        selectedIds.clear();
        selectedIds.addAll(ids);
        refreshChart();
    }

    /** The most similar profile at the top. */
    private void refreshChart() {
        List<Similarity> shown = new ArrayList<>();
        for (OncologyProfileEntry profile : profiles) {
            if (selectedIds.contains(AbstractGlobalSimilaritySettingMenu.profileId(profile))) {
                // computeIfAbsent runs similarity() on this thread only the first time an id is
                // checked, and that call loads every frequency genome of the profile.
                shown.add(similarities.computeIfAbsent(AbstractGlobalSimilaritySettingMenu.profileId(profile),
                        id -> similarity(profile)));
            }
        }
        // Ascending and stable, so profiles with equal values keep their profile order.
        shown.sort(Comparator.comparingDouble(s -> s.value));
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(3);
        XYChart.Series<Number, String> series = new XYChart.Series<>();
        for (Similarity s : shown) {
            // For example "Breast (CNV+AOH: 0.412)". Without AOH the label is just "Breast
            // (0.412)".
            String name = s.label + " (" + (s.withAoh ? "CNV+AOH: " : "") + format.format(s.value) + ")";
            series.getData().add(new XYChart.Data<>(s.value, name));
        }
        // setAll replaces the chart's single series with the new one.
        chart.getData().setAll(List.of(series));
        chartPlaceholder.setVisible(shown.isEmpty());
    }

    private Similarity similarity(OncologyProfileEntry entry) {
        Profile profile = new Profile(systemDataStore, entry.getProfile().getBuild(),
                AbstractGlobalSimilaritySettingMenu.profileId(entry));
        double[] sums = new double[3];
        ValuedGenome<Integer> cnCalls = sampleData.getCnCalls();
        // Each predicate picks which sample call values count as that channel's call, so the
        // sample vector is 1 where such a call lies and 0 elsewhere.
        addChannel(sums, cnCalls, load(profile, Modality.CNV(), CallType.bigLoss()), v -> v <= CallConstants.HOMOZYGOUS_LOSS);
        addChannel(sums, cnCalls, load(profile, Modality.CNV(), CallType.loss()), v -> v == CallConstants.LOSS);
        addChannel(sums, cnCalls, load(profile, Modality.CNV(), CallType.gain()), v -> v == CallConstants.GAIN);
        addChannel(sums, cnCalls, load(profile, Modality.CNV(), CallType.highGain()), v -> v >= CallConstants.AMPLIFICATION);
        Optional<ValuedGenome<Double>> aoh = load(profile, Modality.AOH(), CallType.aoh());
        // AOH joins the score only when the sample has SNP calls and the profile has AOH
        // frequencies. The chart label then reports this as CNV+AOH.
        boolean withAoh = sampleData.getSnpCalls() != null && aoh.isPresent();
        if (withAoh) {
            addChannel(sums, sampleData.getSnpCalls(), aoh, v -> v == AOH_CALL);
        }
        // Example: a loss call over [1,100] and a profile loss frequency of 0.5 over the same 100
        // bp. That gives a dot of 50, a sample norm of 100 and a profile norm of 25, so 50/√2500 =
        // 1. A zero norm on either side gives 0.
        double value = sums[1] > 0 && sums[2] > 0 ? sums[0] / Math.sqrt(sums[1] * sums[2]) : 0;
        return new Similarity(AbstractGlobalSimilaritySettingMenu.profileLabel(entry), value, withAoh);
    }

    private Optional<ValuedGenome<Double>> load(Profile profile, Modality modality, CallType callType) {
        return profileService.load(profile, organism, modality, callType);
    }

    /**
     * Adds the channel's shared, sample and profile sums (inclusive base pairs, weighted by the
     * frequency, squared for the profile). A profile without that modality leaves the channel out.
     */
    private void addChannel(double[] sums, ValuedGenome<Integer> calls, Optional<ValuedGenome<Double>> frequencies,
                            IntPredicate kind) {
        // Returning here adds nothing to any of the three sums, so a missing modality does not
        // lower the score.
        if (frequencies.isEmpty()) {
            return;
        }
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            for (ValuedRegion<Integer> call : calls.get(chrom)) {
                if (kind.test(call.getValue())) {
                    // Each called base pair has a value of 1, so its square adds its plain length
                    // to the sample norm.
                    sums[1] += call.end() - call.start() + 1;
                    for (ValuedRegion<Double> region : frequencies.get().get(chrom).getOverlapping(call.start(), call.end())) {
                        // Inclusive overlap, as in AggregateProfileEntry: [1,100] against [50,200]
                        // gives 51 bp.
                        double shared = Math.min(call.end(), region.end()) - Math.max(call.start(), region.start()) + 1;
                        if (shared > 0) {
                            sums[0] += shared * region.getValue();
                        }
                    }
                }
            }
            // The profile norm covers every region on the chromosome, whether or not the sample
            // has a call there.
            for (ValuedRegion<Double> region : frequencies.get().get(chrom)) {
                sums[2] += (region.end() - region.start() + 1) * region.getValue() * region.getValue();
            }
        }
    }

    private static final class Similarity {
        final String label;
        final double value;
        final boolean withAoh;

        Similarity(String label, double value, boolean withAoh) {
            this.label = label;
            this.value = value;
            this.withAoh = withAoh;
        }
    }
}
