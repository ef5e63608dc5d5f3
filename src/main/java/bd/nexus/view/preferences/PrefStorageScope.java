/*
 * Lists the places preferences can be stored. Each built-in scope creates its one identifier in
 * the enum constructor. Because there is a single instance per scope and BuiltinIdentifier does
 * not override equals, comparing by reference works.
 */
package bd.nexus.view.preferences;

/**
 * Where a set of review preferences is stored: with the sample type (its built-in defaults, set
 * by admins), for the user per sample type, with the sample for all users, or as a view the user
 * named. Every scope but USER_DEFINED has one built-in identifier, handed out by
 * getBuiltinIdentifierForScope; callers compare those by reference.
 */
public enum PrefStorageScope {
    PER_SAMPLE_TYPE("Sample Type Default"),
    PER_SAMPLE_TYPE_PER_USER("Sample Type (My Settings)"),
    PER_SAMPLE("Sample (All Users)"),
    /**
     * No label, so no built-in identifier; user-defined identifiers are created with a name
     * instead.
     */
    USER_DEFINED(null);

    private final PrefStorageIdentifier builtinIdentifier;

    PrefStorageScope(String builtinLabel) {
        // Passing this in the constructor ties the identifier to its own constant.
        builtinIdentifier = builtinLabel == null ? null : new BuiltinIdentifier(this, builtinLabel);
    }

    public static PrefStorageIdentifier getBuiltinIdentifierForScope(PrefStorageScope scope) {
        if (scope.builtinIdentifier == null) {
            // Only USER_DEFINED reaches this.
            throw new IllegalArgumentException("No built-in preference storage for " + scope);
        }
        return scope.builtinIdentifier;
    }

    private static final class BuiltinIdentifier extends PrefStorageIdentifier {
        private final PrefStorageScope scope;
        private final String label;

        BuiltinIdentifier(PrefStorageScope scope, String label) {
            this.scope = scope;
            this.label = label;
        }

        @Override
        public PrefStorageScope getScope() {
            return scope;
        }

        @Override
        public String getName() {
            // The label acts as both the name and the display label.
            return label;
        }
    }
}
