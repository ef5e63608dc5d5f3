/*
 * Tells Gson which fields to skip by matching each field's declaring class and field name against
 * a fixed set; classes are never skipped.
 */
package bd.dbentities.io.iae.gson;

import java.util.Set;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * The fields left out when variants and positions are written: by default the link from a
 * variant back to its position, which reading restores.
 */
public class IAEExclusionStrategy implements ExclusionStrategy {

    private final Set<String> excludedFields;

    private IAEExclusionStrategy(Set<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public static IAEExclusionStrategy newDefaultExclusionStrategy() {
        // Skipping parent stops a written position from looping through its variants back to
        // itself.
        return new IAEExclusionStrategy(Set.of(IAEVariant.class.getName() + ".parent"));
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Keys take the form "class.field", so a field of the same name in another class does not
        // match.
        return excludedFields.contains(field.getDeclaringClass().getName() + "." + field.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
