/*
 * Both methods match the trimmed name against one case-insensitive pattern whose lazy first group
 * takes the shortest prefix that is followed by whitespace and then AF, Allele Freq or Allele
 * Frequency.
 */
package bd.nexus.view.seqvarallelefreqtree;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits allele frequency parameter names such as "gnomAD Exomes AF Maximum" into the population
 * database they refer to ("gnomAD Exomes") and the rest ("AF Maximum"), so that parameters can be
 * listed under their database.
 */
public class SeqVarFreqNameShortener {

    /**
     * The word boundary keeps a code such as AFR from counting as AF, so "gnomAD AFR" does not
     * match; a name that starts with AF has no prefix and does not match either.
     */
    private static final Pattern ALLELE_FREQ_NAME =
            Pattern.compile("^(.+?)\\s+((?:AF|Allele Freq(?:uency|\\.)?)\\b.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * @return the population database part of an allele frequency parameter name, or null when
     *         the name is not one of an allele frequency parameter
     */
    public String alleleFrequencyPrefix(String displayName) {
        Matcher matcher = ALLELE_FREQ_NAME.matcher(displayName.trim());
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * @return the name without its population database part; other names unchanged
     */
    public String streamlineName(String displayName) {
        Matcher matcher = ALLELE_FREQ_NAME.matcher(displayName.trim());
        // A name that does not match is returned as given, without trimming.
        return matcher.matches() ? matcher.group(2) : displayName;
    }
}
