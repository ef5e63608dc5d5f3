package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterAction;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SimilarCasesQueryPref;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The review preferences of a sample type as stored: written and read back, and read from older versions. */
class PrefTreeSerializingTest {

    /**
     * Circos settings that differ from the defaults: they make the CIRCOS text change in the first
     * test and, in the second, show that a missing CIRCOS category resets them.
     */
    private static final String CUSTOM_CIRCOS = "{\"chromVisPref\":{\"visMode\":\"CUSTOM_RANGE\",\"customRangeText\":\"1-5\"}}";

    /** Not a @TempDir: the resource check started by the login may still be writing when a test ends. */
    private final File dataDir = new File(System.getProperty("java.io.tmpdir"), "pref-tree-" + UUID.randomUUID());
    private NexusMainFrame frame;
    private SampleTypeModel stm;

    @BeforeEach
    void login() throws Exception {
        // Set before the frame exists so the server keeps this test's data in its own directory;
        // being a JVM-wide property, each test overwrites the previous value.
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        // invokeAndWait blocks until the login on the event thread is done, so the sample-type
        // lookup below sees a logged-in session.
        SwingUtilities.invokeAndWait(() -> {
            frame = new NexusMainFrame(new NexusPreferences());
            new NexusLoginPane(frame).login("user", "user123".toCharArray(), false);
        });
        stm = SampleTypeModel.getLoadedSampleType("Constitutional Array");
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
        // deleteQuietly returns false while files are still held; this retries every 100 ms up to
        // 50 times, about five seconds, then leaves the directory behind.
        for (int attempt = 0; attempt < 50 && !FileUtils.deleteQuietly(dataDir); attempt++) {
            Thread.sleep(100);
        }
    }

    @Test
    void changedSettingsOfEveryCategorySurviveSerialising() throws Exception {
        PrefTree tree = PrefTree.deserializeTemp(Collections.emptyMap(), stm);
        Map<PrefSerializeCategory, String> defaults = tree.serializeAll();

        tree.getCircosPreferences().setPrefsFromDeserializedJsonObj((JSONObject) JSONValue.parse(CUSTOM_CIRCOS));
        tree.setGenomeViewRainbowColoring(false);
        List<ColumnPreference> columns = new ArrayList<>(tree.getColumnLayout());
        // Takes the first column out of the list and hides it, so the layout written below has the
        // remaining columns reversed plus one hidden column.
        columns.remove(0).setIsShowing(false);
        Collections.reverse(columns);
        tree.setColumnLayout(columns);
        ((EventFilterPreferenceValue<?>) tree.getNamedFilterPreference("Remove One Copy Gains")).setEnabled(true);
        tree.getResultLimitCountPrefValue().setValue(7L);
        tree.setTableWindowState(new PrefTree.WindowState(true, 300, 0, 10, 20, 800, 600,
                PrefTree.TabSelection.TRACKS, PrefTree.BotTabSelection.EVENTS_TABLE, true));
        tree.setSelectedGlobalSimilarityProfiles(List.of("Profile A"));
        Map<PrefSerializeCategory, String> changed = tree.serializeAll();
        // Every category must have changed, so a category added to the enum without a change above
        // fails here, named by the message.
        for (PrefSerializeCategory category : PrefSerializeCategory.values()) {
            assertNotEquals(defaults.get(category), changed.get(category), category.name());
        }

        PrefTree copy = PrefTree.deserializeTemp(changed, stm);
        Map<PrefSerializeCategory, String> copied = copy.serializeAll();
        // Hidden columns leave the layout when read back: the shown ones keep their order, the rest stay hidden.
        assertEquals(names(columns.stream().filter(ColumnPreference::isShowing)), names(copy.getColumnLayout().stream()));
        assertEquals(names(tree.getColumnPreferences().stream().filter(c -> !c.isShowing())),
                names(copy.getColumnPreferences().stream().filter(c -> !c.isShowing())));
        // COLUMNS is left out of the map comparison because the hidden column is gone from the
        // read-back layout, which the two checks above cover instead.
        changed.remove(PrefSerializeCategory.COLUMNS);
        copied.remove(PrefSerializeCategory.COLUMNS);
        assertEquals(changed, copied);
    }

    @Test
    void preferencesSavedWithoutNewerSettingsTakeTheirDefaults() throws Exception {
        PrefTree defaults = PrefTree.deserializeTemp(Collections.emptyMap(), stm);
        Map<PrefSerializeCategory, String> old = new EnumMap<>(defaults.serializeAll());
        old.keySet().removeAll(List.of(PrefSerializeCategory.PROFILES, PrefSerializeCategory.CIRCOS));
        // Removes the confidence filter's entry and gives "Classified Events" a plain string
        // value.
        edit(old, PrefSerializeCategory.FILTERS, filters -> {
            JSONArray list = (JSONArray) filters.get("filters");
            list.removeIf(f -> EventFilterPref.CN_CONFIDENCE_SCORE_ID.equals(((JSONObject) f).get("name")));
            list.stream().filter(f -> "Classified Events".equals(((JSONObject) f).get("name"))).forEach(f -> ((JSONObject) f).put("value", "Pathogenic"));
        });
        // Removes resultLimit and writes the score and the profile list as keys of the query
        // object itself.
        edit(old, PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY, query -> {
            query.remove("resultLimit");
            query.put("similarityScore", JSONValue.parse("{\"value\":0.4,\"enabled\":true}"));
            query.put("globalSimilarityProfiles", JSONValue.parse("[\"Old Profile\"]"));
        });

        // A second tree, changed in each of these settings before the old map is read, so each
        // assertion fails if a change survives.
        PrefTree tree = PrefTree.deserializeTemp(Collections.emptyMap(), stm);
        DoubleFilterValue confidence = (DoubleFilterValue) tree.getNamedFilterPreference(EventFilterPref.CN_CONFIDENCE_SCORE_ID);
        confidence.setValue(0.5);
        confidence.setEnabled(true);
        ClassificationPrefValue classified = (ClassificationPrefValue) tree.getNamedFilterPreference("Classified Events");
        classified.setFilterAction("Benign", FilterAction.REMOVE);
        tree.getResultLimitCountPrefValue().setValue(7L);
        tree.getCircosPreferences().setPrefsFromDeserializedJsonObj((JSONObject) JSONValue.parse(CUSTOM_CIRCOS));

        // Reads into the existing tree; the confidence and classified references taken above are
        // checked afterwards, so they must be the objects that deserializeAll updates.
        tree.deserializeAll(old);

        // a missing filter, an old-style filter value, an old numeric value, a missing key, a moved list, a missing category
        assertEquals(List.of(0.00001, false), List.of(confidence.getValue(), confidence.isEnabled()));
        // Benign was set to REMOVE, yet every action is PASS after reading the plain-string value.
        assertTrue(classified.getFilterActions().values().stream().allMatch(FilterAction.PASS::equals));
        assertEquals(List.of(0.4, true), List.of(tree.getSimilarityScorePrefFilterValue().getValue(), tree.getSimilarityScorePrefFilterValue().isEnabled()));
        assertEquals(SimilarCasesQueryPref.DEFAULT_RESULT_LIMIT_COUNT, tree.getResultLimitCountPrefValue().getValue());
        assertEquals(List.of("Old Profile"), tree.getCurrentGlobalSimilaritySelection());
        assertEquals(defaults.getCircosPreferences().asSerializedJsonText(), tree.getCircosPreferences().asSerializedJsonText());
    }

    /**
     * Parses one category's JSON, lets the consumer change it in place and writes the new text
     * back under the same category.
     */
    private static void edit(Map<PrefSerializeCategory, String> map, PrefSerializeCategory category, Consumer<JSONObject> change) {
        JSONObject json = (JSONObject) JSONValue.parse(map.get(category));
        change.accept(json);
        map.put(category, json.toJSONString());
    }

    /**
     * Trees are compared by column full name, since each tree has its own ColumnPreference
     * objects.
     */
    private static List<String> names(Stream<ColumnPreference> columns) {
        return columns.map(ColumnPreference::getFullName).collect(toList());
    }
}
