/*
 * Holds, per storage identifier, the category settings stored in that scope. Scopes are looked up
 * through find, which matches by identity or by scope and name rather than by equals. Settings
 * read from the server come in through add, saves merge into a scope with mergeNewSettings, and
 * resets drop categories with resetSpecialSettings. getEffectiveMap layers a scope's own settings
 * over the sample type's and over defaults computed once from an empty tree. The initial scope is
 * the one named by setLoadedPrevScope when it matches, otherwise it depends on which scopes hold
 * settings.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The stored review preferences of one sample, per storage scope: the user's settings for the
 * sample type, the settings of the sample for all users, and the user's named views. Each scope
 * holds only the categories saved in it; the effective settings of a scope are those categories
 * over the sample type's own settings, over the defaults of the sample type.
 */
public class PrefTreeStorageMatrix {

    /**
     * The order in which getInitialPrevPrefScopeKey tries the built-in names; the first match
     * wins.
     */
    private static final PrefStorageScope[] BUILTIN_SCOPES = {
            PrefStorageScope.PER_SAMPLE,
            PrefStorageScope.PER_SAMPLE_TYPE_PER_USER,
            PrefStorageScope.PER_SAMPLE_TYPE
    };

    private final SampleTypeModel sampleType;
    /**
     * Insertion order is kept and gives the order of the named views; a scope found again by find
     * keeps its first position.
     */
    private final Map<PrefStorageIdentifier, EnumMap<PrefSerializeCategory, String>> stored = new LinkedHashMap<>();
    private EnumMap<PrefSerializeCategory, String> defaults;
    private String loadedPrevScope;
    private boolean warnSetting = true;

    public PrefTreeStorageMatrix(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
    }

    /** Adds the settings of a scope as read from the server, keyed by category save keys. */
    public void add(PrefStorageIdentifier identifier, Map<String, String> serializedByKey) {
        PrefStorageIdentifier key = find(identifier);
        // A scope already present keeps its original identifier object and its position and only
        // gets the new settings.
        stored.put(key == null ? identifier : key, PrefSerializeCategory.deserializeKeys(serializedByKey));
    }

    public void remove(PrefStorageIdentifier identifier) {
        // When the scope is absent, find returns null and nothing is removed.
        stored.remove(find(identifier));
    }

    /** The name or display label of the scope last selected for the sample. */
    public void setLoadedPrevScope(String scopeName) {
        this.loadedPrevScope = scopeName;
    }

    /**
     * The sample's own settings when it has any, else the user's settings for the sample type when
     * there are any, else the sample type's settings.
     */
    public PrefStorageIdentifier getBestInitialSetting() {
        if (hasPrefsForScope(PrefStorageScope.PER_SAMPLE)) {
            return PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE);
        }
        if (hasPrefsForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER)) {
            return PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER);
        }
        return PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE);
    }

    /** The scope named by setLoadedPrevScope, or the best initial one when it names none. */
    PrefStorageIdentifier getInitialPrevPrefScopeKey() {
        // Built-in scopes are tried before named views, each by exact name or display label, so a
        // built-in wins over a named view with the same text.
        if (loadedPrevScope != null) {
            for (PrefStorageScope scope : BUILTIN_SCOPES) {
                PrefStorageIdentifier identifier = PrefStorageScope.getBuiltinIdentifierForScope(scope);
                if (names(identifier, loadedPrevScope)) {
                    return identifier;
                }
            }
            for (PrefStorageIdentifier identifier : getCustomIdentifiers()) {
                if (names(identifier, loadedPrevScope)) {
                    return identifier;
                }
            }
        }
        return getBestInitialSetting();
    }

    public void setWarnSetting(boolean warn) {
        this.warnSetting = warn;
    }

    public boolean getWarnSetting() {
        return warnSetting;
    }

    boolean hasPrefsForScope(PrefStorageScope scope) {
        if (scope == PrefStorageScope.PER_SAMPLE_TYPE) {
            // The sample type's own settings live in the sample type model, not in this map.
            return !sampleType.getSerializedPreferences().isEmpty();
        }
        for (Map.Entry<PrefStorageIdentifier, EnumMap<PrefSerializeCategory, String>> entry : stored.entrySet()) {
            // True when any identifier of the scope holds at least one category; for named views,
            // any single view is enough. A scope emptied by resetSpecialSettings counts as having
            // none.
            if (entry.getKey().getScope() == scope && !entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The user's named views, in the order they were added. */
    List<PrefStorageIdentifier> getCustomIdentifiers() {
        List<PrefStorageIdentifier> result = new ArrayList<>();
        for (PrefStorageIdentifier identifier : stored.keySet()) {
            if (identifier.getScope() == PrefStorageScope.USER_DEFINED) {
                result.add(identifier);
            }
        }
        return result;
    }

    /**
     * Puts the given categories into the scope's settings, adding the scope when it is new, and
     * returns all its settings, ready to be stored.
     */
    Map<PrefSerializeCategory, String> mergeNewSettings(Map<PrefSerializeCategory, String> serialized, PrefStorageIdentifier identifier) {
        PrefStorageIdentifier key = find(identifier);
        if (key == null) {
            key = identifier;
            // A new scope is stored empty before the merge.
            stored.put(key, new EnumMap<>(PrefSerializeCategory.class));
        }
        EnumMap<PrefSerializeCategory, String> settings = stored.get(key);
        // New values replace those of the same category and the others stay. For example, stored A
        // and B merged with B and C give A, the new B and C. A copy is returned, so callers cannot
        // change the stored map.
        settings.putAll(serialized);
        return new EnumMap<>(settings);
    }

    /** Drops the scope's own settings of these categories, so they fall back to the sample type's. */
    void resetSpecialSettings(PrefStorageIdentifier identifier, Set<PrefSerializeCategory> categories) {
        PrefStorageIdentifier key = find(identifier);
        if (key != null) {
            // The scope stays in the map, possibly empty, so a named view remains listed after a
            // reset.
            stored.get(key).keySet().removeAll(categories);
        }
    }

    /** The settings saved in the scope itself. */
    Map<PrefSerializeCategory, String> getSerializeMapFor(PrefStorageIdentifier identifier) {
        PrefStorageIdentifier key = find(identifier);
        // Always a fresh copy, which is empty for an unknown scope.
        return key == null ? new EnumMap<>(PrefSerializeCategory.class) : new EnumMap<>(stored.get(key));
    }

    Map<PrefSerializeCategory, String> getEffectiveMap(PrefStorageIdentifier identifier) {
        return getEffectiveMap(identifier, EnumSet.allOf(PrefSerializeCategory.class));
    }

    Map<PrefSerializeCategory, String> getEffectiveMap(PrefStorageIdentifier identifier, Set<PrefSerializeCategory> categories) {
        // Layers from weakest to strongest: defaults, then the sample type's settings, then the
        // scope's own unless it is the sample type scope. Example: defaults for A, B and C, the
        // sample type setting B and the scope setting C give default A, type B and scope C; asking
        // only for B and C returns just those two.
        EnumMap<PrefSerializeCategory, String> effective = new EnumMap<>(getDefaults());
        effective.putAll(sampleType.getSerializedPreferences());
        PrefStorageIdentifier key = find(identifier);
        if (key != null && identifier.getScope() != PrefStorageScope.PER_SAMPLE_TYPE) {
            effective.putAll(stored.get(key));
        }
        effective.keySet().retainAll(categories);
        return effective;
    }

    /** The settings of a new tree of the sample type, for categories nothing stored holds. */
    private EnumMap<PrefSerializeCategory, String> getDefaults() {
        // Built on first use and cached for the life of this object.
        if (defaults == null) {
            PrefTree defaultTree = PrefTree.deserializeTemp(Collections.emptyMap(), sampleType);
            defaults = new EnumMap<>(defaultTree.serializeAll());
        }
        return defaults;
    }

    private PrefStorageIdentifier find(PrefStorageIdentifier identifier) {
        for (PrefStorageIdentifier key : stored.keySet()) {
            // A linear scan that returns the first stored key with the same identity, or with the
            // same scope and an equal name, null names included.
            if (key == identifier || (key.getScope() == identifier.getScope() && Objects.equals(key.getName(), identifier.getName()))) {
                return key;
            }
        }
        return null;
    }

    private static boolean names(PrefStorageIdentifier identifier, String scopeName) {
        // An exact, case-sensitive comparison.
        return scopeName.equals(identifier.getName()) || scopeName.equals(identifier.getDisplayLabel());
    }
}
