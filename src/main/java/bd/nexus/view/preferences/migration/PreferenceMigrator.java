/*
 * Holds the parsed JSON categories and applies each registered migration to a live preference tree
 * in a fixed sequence. The constructor stores the given map reference, and
 * updateCurrentPreferences passes that same map and tree to every migration. Each migration
 * therefore reads the same parsed input but writes into a tree already changed by the migrations
 * before it.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Sequentially run all migrations.
 */
public class PreferenceMigrator {

    /**
     * Migrations run in list order, each seeing the prefTree as earlier ones left it. Reordering
     * entries can therefore change the outcome.
     */
    private List<PreferenceMigration> migrations = new ArrayList<PreferenceMigration>() {
        {
            // The list is filled in the instance initializer of an anonymous ArrayList subclass,
            // so every PreferenceMigrator builds its own fresh migration instances.
            add(new SimilarityScorePrefMigration_v3());
            add(new ClassificationPrefMigration_v3());
            add(new InterestLevelPrefMigration_v4());
            add(new InterestLevelPrefMigration_v4_1());
            add(new InterestLevelMigration_v_6_0());
            add(new RegionMatchPrefMigration_v5());
            add(new LinkedSeqVarInheritancePrefMigration());
            add(new SimilarCasesQueryPrefMigration());
            add(new WindowSettingsPrefMigration());
            add(new TrackLayoutMigration());
            add(new ProfilesCategoryMigration());
            add(new VcfFilterTagFilterMigration());
            add(new SvSizeFilterMigration());
            add(new SvVafFilterMigration());
            add(new PcntBngFilterMigration());
            add(new StringSearchFilterMigration());
            add(new QuickFilterMigration());
            add(new CnConfScoreFilterMigration());
            add(new InclDupSampleSimilarCasesMigration());
            add(new CircosPrefMigration());
            add(new SvQualityFilterMigration());
            add(new SvSimilarCasesPrefMigration());
            add(new ColumnSortPrefMigration());
            add(new SeqvarSimilarCaseModePrefMigration());
            add(new PanelSelectionPrefPseudoMigration());
        }
    };

    // parsed JSON objects by preference category
    EnumMap<PrefSerializeCategory, JSONObject> parsed;

    public PreferenceMigrator(EnumMap<PrefSerializeCategory, JSONObject> parsed) {
        this.parsed = parsed;
    }

    public void updateCurrentPreferences(PrefTree prefTree) {
        for (PreferenceMigration migration : migrations) {
            // There is no exception handling in this loop, so a migration that throws stops all
            // the migrations after it in the list.
            migration.migrate(parsed, prefTree);
        }
    }
}
