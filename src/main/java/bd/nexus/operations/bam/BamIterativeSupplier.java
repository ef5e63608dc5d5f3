/*
 * Reads the validation stringency for BAM and CRAM readers from a JVM system property, and falls
 * back to the caller's default when the property is unset.
 */
package bd.nexus.operations.bam;

import java.util.Locale;

import htsjdk.samtools.ValidationStringency;

/**
 * Settings shared by the readers of BAM and CRAM files.
 */
public final class BamIterativeSupplier {

    /** STRICT, LENIENT or SILENT: how BAM and CRAM readers treat records that fail validation. */
    private static final String VALIDATION_STRINGENCY_PROPERTY = "nexus.bam.validationStringency";

    private BamIterativeSupplier() {
    }

    public static ValidationStringency getValidationStringencyFromSystemProperty(ValidationStringency defaultStringency) {
        String value = System.getProperty(VALIDATION_STRINGENCY_PROPERTY);
        // The value is trimmed and upper-cased, so " lenient " gives LENIENT; a name that is not a
        // constant of the enum makes valueOf throw IllegalArgumentException.
        return value == null ? defaultStringency : ValidationStringency.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
