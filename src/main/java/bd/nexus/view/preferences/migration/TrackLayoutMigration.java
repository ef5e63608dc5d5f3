/*
 * Maps three obsolete Knowledge Base track paths found in a parsed track layout onto their current
 * live track preferences. It then rebuilds the live layout so each migrated track is shown at the
 * position its obsolete path held. The static table links obsolete paths to current ones, and
 * findLiveMigrationPrefs resolves the current paths to live preferences. migrate walks the parsed
 * layout in order while keeping an insert position in a new copy of the live layout, and
 * migrateTrackState copies the open state and height from a matching parsed allTracks entry. The
 * rebuilt list is written back to the tree once, at the end.
 */
package bd.nexus.view.preferences.migration;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.nexus.view.track.TrackState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrates obsolete Knowledge Base track paths in the parsed track layout to the current
 * Knowledge Base track preferences, including their track state. The obsolete paths are:
 * <ul>
 *     <li>Knowledge Base/CNV/To be reviewed[CNV]</li>
 *     <li>Knowledge Base/ZYGOSITY/Approved[ZYGOSITY]</li>
 *     <li>Knowledge Base/ZYGOSITY/To be reviewed[ZYGOSITY]</li>
 * </ul>
 */
public class TrackLayoutMigration implements PreferenceMigration {

    private static final String CURRENT_CNV_KEY = KbRegionTrackPreference.eventKindSerializedName(EventKind.CNV);
    private static final String CURRENT_SNP_KEY = KbRegionTrackPreference.eventKindSerializedName(EventKind.ZYGOSITY);
    private static final String CURRENT_PENDING_KEY = ApprovalStatus.TO_BE_REVIEWED.displayName;
    private static final String APPROVED_KEY = ApprovalStatus.APPROVED.displayName;

    /**
     * Keys are obsolete paths exactly as stored in parsed layouts. Values are built from current
     * event kind serialized names and approval status display names, so the CNV and ZYGOSITY
     * pending targets share the same status key.
     */
    private static final HashMap<String, String> MIGRATION_TARGETS = new HashMap<>();

    static {
        // obsolete path -> current path
        MIGRATION_TARGETS.put("Knowledge Base/CNV/To be reviewed[CNV]", KbRegionTrackPreference.getTrackPath(CURRENT_CNV_KEY, CURRENT_PENDING_KEY));
        MIGRATION_TARGETS.put("Knowledge Base/ZYGOSITY/Approved[ZYGOSITY]", KbRegionTrackPreference.getTrackPath(CURRENT_SNP_KEY, APPROVED_KEY));
        MIGRATION_TARGETS.put("Knowledge Base/ZYGOSITY/To be reviewed[ZYGOSITY]", KbRegionTrackPreference.getTrackPath(CURRENT_SNP_KEY, CURRENT_PENDING_KEY));
    }

    private Map<String, TrackPreference> findLiveMigrationPrefs(PrefTree prefTree) {
        // Targets with no live preference are dropped. Their obsolete names in the parsed layout
        // are then treated like any other unmatched name.
        Map<String, TrackPreference> migrationTargets = new HashMap<>(MIGRATION_TARGETS.size());
        for (Map.Entry<String, String> entry : MIGRATION_TARGETS.entrySet()) {
            String obsoletePath = entry.getKey();
            String newPath = entry.getValue();

            TrackPreference livePref = (TrackPreference) prefTree.getTrackPreferencesByFullName().get(newPath);
            if (livePref != null) {
                migrationTargets.put(obsoletePath, livePref);
            }
        }
        return migrationTargets;
    }

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> allPrefsJson, PrefTree prefTree) {
        JSONObject parsedTracksCategory = allPrefsJson.get(PrefSerializeCategory.TRACKS);
        if (parsedTracksCategory == null) {
            return;
        }

        // Without a tracks layout array there is no order to migrate into, so track states are not
        // migrated either.
        String layoutKey = "tracks";
        if (!parsedTracksCategory.containsKey(layoutKey)) {
            return;
        }

        Map<String, TrackPreference> migrationTargets = findLiveMigrationPrefs(prefTree);

        JSONArray parsedLayout = (JSONArray) parsedTracksCategory.get(layoutKey);

        // The layout is edited in a new list and handed back through setTrackLayout only after the
        // whole parsed layout has been walked.
        List<TrackPreference> liveLayout = new ArrayList<>(prefTree.getTrackLayout());
        // insertIndex counts the live layout entries already matched or inserted in parsed order,
        // and it only moves forward.
        int insertIndex = 0;
        for (int parsedIndex = 0; parsedIndex < parsedLayout.size(); parsedIndex++) {
            String parsedName = (String) parsedLayout.get(parsedIndex);
            TrackPreference livePref = migrationTargets.get(parsedName);
            // Example: parsed [A, Knowledge Base/CNV/To be reviewed[CNV], B] with live [A, B]. A
            // matches, moving insertIndex to 1; the current CNV pending track is inserted at 1; B
            // then matches at 2, giving [A, CNV pending, B].
            if (livePref != null) {
                migrateTrackState(parsedName, parsedTracksCategory, livePref);
                insertInLayout(livePref, liveLayout, insertIndex);
                insertIndex++;
            } else {
                // Only the live entry at insertIndex is compared. A parsed name that is out of
                // order or absent from the live layout does not advance the index, so the next
                // migrated track lands right after the last match.
                if (insertIndex < liveLayout.size()) {
                    // advance past live tracks matching the parsed order
                    TrackPreference layoutPref = liveLayout.get(insertIndex);
                    String layoutFullName = layoutPref.getFullName();
                    if (layoutFullName.equals(parsedName)) {
                        insertIndex++;
                    }
                }
            }
        }
        prefTree.setTrackLayout(liveLayout);
    }

    private void insertInLayout(TrackPreference livePref, List<TrackPreference> liveLayout, int insertIndex) {
        // Inserted tracks are marked showing regardless of what was parsed.
        livePref.setIsShowing(true);
        // An index at or past the end of the list appends the track instead.
        if (insertIndex < liveLayout.size()) {
            liveLayout.add(insertIndex, livePref);
        } else {
            liveLayout.add(livePref);
        }
    }

    private void migrateTrackState(String parsedName, JSONObject parsedTracksCategory, TrackPreference livePref) {
        Optional<TrackState> parsedState = parseObsoleteTrackState(parsedName, parsedTracksCategory);
        // When no allTracks entry has the obsolete path, the live track keeps its current state.
        parsedState.ifPresent(livePref::setTrackState);
    }

    private Optional<TrackState> parseObsoleteTrackState(String expectedPath, JSONObject trackBlob) {
        Optional<JSONObject> serializedTrackPref = findSerializedTrack(expectedPath, trackBlob);
        return serializedTrackPref.map(trackJsonObject -> {
            // Not all track preference JSON blobs have all values
            Boolean open = (Boolean) trackJsonObject.get("open");
            // A missing open flag defaults to closed and a missing height to -1. Height is read as
            // a Number because json-simple yields Long for integers and Double for decimals.
            if (open == null) {
                open = false;
            }

            Number height = (Number) trackJsonObject.get("height");
            if (height == null) {
                height = -1;
            }
            // The second TrackState argument is always true for migrated tracks.
            return new TrackState(open, true, height.doubleValue());
        });
    }

    private Optional<JSONObject> findSerializedTrack(String expectedPath, JSONObject fullTracksJson) {
        String allTracksKey = "allTracks";
        // The first allTracks entry whose path equals the obsolete path wins. Later duplicates are
        // ignored, and a missing allTracks array yields an empty result.
        if (fullTracksJson.containsKey(allTracksKey)) {
            JSONArray allTracks = (JSONArray) fullTracksJson.get(allTracksKey);
            for (Object allTrack : allTracks) {
                JSONObject trackObj = (JSONObject) allTrack;
                String path = (String) trackObj.get("path");
                if (expectedPath.equals(path)) {
                    return Optional.of(trackObj);
                }
            }
        }
        return Optional.empty();
    }
}
