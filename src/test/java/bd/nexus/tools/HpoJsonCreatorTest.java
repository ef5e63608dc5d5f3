/*
 * Runs HpoJsonCreator as a separate Java process on a stub HPO OWL file. It checks that the
 * gzipped JSON output loads back with the same release, root and set of term ids as parsing the
 * OWL directly. It then checks that a run without "--in" exits with 1, logs "Incorrect arguments"
 * and writes no output file. Child runs use this JVM's own java binary and class path, and send
 * merged stdout and stderr to a log file in the temporary directory.
 */
package bd.nexus.tools;

import bd.nexus.hpo.HpOwlLoader;
import bd.nexus.hpo.HpoData;
import bd.nexus.hpo.Phenotype;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HpoJsonCreatorTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final String OWL = "stubs/data/hpo/Human/hp.owl";

    @TempDir
    Path dir;

    /**
     * The command is "java -cp <class path> <main class>" followed by the arguments, hence four
     * fixed slots plus args.length. waitFor blocks until the child exits, so exitValue can be read
     * at once.
     */
    private Process run(Path log, String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = HpoJsonCreator.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        process.waitFor();
        return process;
    }

    @Test
    void owlBecomesGzippedJsonWithTheSameTermsAndAMissingInIsRefused() throws Exception {
        Path out = dir.resolve("hpo.json.gz");
        // The log text is the assertion message, so a failed run shows the tool's own output.
        assertEquals(0, run(dir.resolve("ok.log"), "--in", OWL, "--out", out.toString()).exitValue(),
                Files.readString(dir.resolve("ok.log")));

        HpoData owl;
        try (var in = Files.newInputStream(Path.of(OWL))) {
            owl = new HpOwlLoader().loadOwl(in);
        }
        HpoData json;
        try (var in = new InputStreamReader(new GZIPInputStream(Files.newInputStream(out)), StandardCharsets.UTF_8)) {
            json = new HpOwlLoader().loadJson(in);
        }
        assertEquals(owl.getRelease(), json.getRelease());
        assertEquals("HP:0000001", json.getRoot().getId());
        assertTrue(ids(json.getRoot()).contains("HP:0001249"));
        // Comparing the complete id sets, not just the root and one sample term, shows that no
        // term was dropped or added in conversion.
        assertEquals(ids(owl.getRoot()), ids(json.getRoot()));

        Path refused = dir.resolve("refused.log");
        assertEquals(1, run(refused, "--out", dir.resolve("other.json.gz").toString()).exitValue());
        assertTrue(Files.readString(refused).contains("Incorrect arguments"));
        assertTrue(Files.notExists(dir.resolve("other.json.gz")));
    }

    /**
     * Gathers every id reachable through getSubtypes. pop takes from the front while addAll
     * appends to the back, so terms are visited breadth-first. A failed add on an id already seen
     * skips that term's children, so a term with several parents is expanded once. The TreeSet
     * makes the result independent of visiting order.
     */
    private static java.util.Set<String> ids(Phenotype root) {
        java.util.Set<String> ids = new java.util.TreeSet<>();
        Deque<Phenotype> todo = new ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            Phenotype p = todo.pop();
            if (ids.add(p.getId())) {
                todo.addAll(p.getSubtypes());
            }
        }
        return ids;
    }
}
