/*
 * Checks checkCustomRange against the chromosomes of the GRCh38 build read from the test
 * resources: an empty string means the range passed, and each kind of bad input gets its own
 * message naming the offending entry where there is one.
 */
package bd.nexus.view.cn.preftree.circos;

import java.io.InputStream;

import legacy.bd.cgh.model.OrganismInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChromVisPrefCheckTest {

    @Test
    void customRangesNameKnownChromosomesByLongOrShortName() throws Exception {
        OrganismInfo organism;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("stubdata/builds/GRCh38.tsv")) {
            organism = OrganismInfo.read("Human", "NCBI Build 38", false, in);
        }
        ChromVisPrefCheck check = new ChromVisPrefCheck(organism.chromosomes());

        // Mixed forms pass together: bare numbers, a chr prefix, spaces after a comma, and letters
        // in either case at the two ends of a range.
        assertEquals("", check.checkCustomRange("1-5, chr7,x-Y"));
        assertEquals("Unrecognized chromosome (23).", check.checkCustomRange("1-23"));
        assertEquals("Unrecognized chromosome (M).", check.checkCustomRange("M"));
        // The trailing comma leaves an empty last entry, which gets its own message instead of
        // being skipped.
        assertEquals("Please add missing chromosome.", check.checkCustomRange("1,5,"));
        assertEquals("Expected 1 or 2 chromosomes in range (1-2-3).", check.checkCustomRange("1-2-3"));
        assertEquals("Range may not be empty.", check.checkCustomRange(""));
    }
}
