/*
 * Loads the GRCh38 build from a class-path resource and checks which chromosomes ChromVisManager
 * shows, both by default and after choosing short names. grch38 is package-visible and static, so
 * other tests in the package can use the same build.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChromVisManagerTest {

    static OrganismInfo grch38() throws Exception {
        try (InputStream in = ChromVisManagerTest.class.getClassLoader().getResourceAsStream("stubdata/builds/GRCh38.tsv")) {
            return OrganismInfo.read("Human", "NCBI Build 38", false, in);
        }
    }

    @Test
    void visibleChromosomesFollowTheBuildAndTheChosenNames() throws Exception {
        OrganismInfo organism = grch38();
        ChromVisManager manager = ChromVisManager.newInstance(organism, false);
        // The default visible size equals the genome size minus chrY, so chrY starts hidden.
        assertEquals(23, manager.getAvailableChromosomes().length);
        assertEquals(organism.genomeSize() - organism.getChromosome("chrY").size,
                manager.getChromVisState().getVisibleGenomeSize(), 1e-6);

        // With the true flag, X, 1, Y and chr2 leave only chr1 and chrX visible, in build order
        // rather than set order.
        manager.setVisChromShortNames(Set.of("X", "1", "Y", "chr2"), true);
        ChromVisState state = manager.getChromVisState();
        assertArrayEquals(new String[] {"chr1", "chrX"},
                Arrays.stream(state.getVisibleChromosomes()).map(c -> c.name).toArray());
        // 248956422 + 156040895 are the chr1 and chrX sizes, the only visible ones.
        assertEquals(248956422 + 156040895, state.getVisibleGenomeSize(), 1e-6);
        // Absolute chrX maps to visible index 1 after chr1, while the hidden chr2 gets
        // UNDEFINED_INDEX.
        assertEquals(1, state.absToVisChromIndex(organism.getChromosomeIndex("chrX")));
        assertEquals(ChromVisState.UNDEFINED_INDEX, state.absToVisChromIndex(organism.getChromosomeIndex("chr2")));

        // With the false flag, "Y" alone makes chrY visible, and its size 57227415 is the first
        // visible entry.
        manager.setVisChromShortNames(Set.of("Y"), false);
        assertTrue(manager.isVisChromName("chrY"));
        assertFalse(manager.isVisChromName("chr1"));
        ChromosomeInfo[] visible = manager.getChromVisState().getVisibleChromosomes();
        assertEquals(57227415, visible[0].size);
    }
}
