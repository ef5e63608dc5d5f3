/*
 * Converts an HPO OWL file into gzipped JSON, publishing it only after a read-back check succeeds.
 * main runs the steps in a fixed order: parse options, load the OWL tree, write the JSON to a
 * ".candidate" path next to the requested output, reload that file and compare its phenotype tree
 * with the input tree, then rename the candidate onto the requested path. Errors in option
 * parsing, reading and writing are raised as CompletionException, which main prints before exiting
 * with status 1. A failed comparison or rename also exits with 1, and only a successful rename
 * exits with 0.
 */
package bd.nexus.tools;

import bd.nexus.hpo.HpOwlLoader;
import bd.nexus.hpo.HpoAdjacencyList;
import bd.nexus.hpo.HpoData;
import bd.nexus.hpo.Phenotype;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import legacy.bd.util.CompletionException;

import lombok.Value;

/** Given an HPO OWL input file, produces a gzipped JSON file representation. */
public class HpoJsonCreator {

    private static final String IN_FLAG = "in";

    private static final String OUT_FLAG = "out";

    private static final String IN_FILE_EXAMPLE = "hp.owl";

    private static final String OUT_FILE_EXAMPLE = "hpo.json.gz";

    private static final String CANDIDATE_SUFFIX = ".candidate";

    private static final String IN_DESC = "Input HPO OWL file path";

    private static final String OUT_DESC = "Output JSON file path";

    @Value
    private static class ParsedOptions {

        private String hpoInputFile;

        private String jsonOutputFile;

        /**
         * Appends the suffix, so "hpo.json.gz" becomes "hpo.json.gz.candidate". Writing and
         * validating there means a failed run never overwrites the requested output path.
         */
        private String outputFileCandidatePath() {
            return jsonOutputFile + CANDIDATE_SUFFIX;
        }
    }

    public static void main(String[] args) {
        try {
            ParsedOptions options = parseOptions(args);
            HpoData hpoData = loadHpoInputData(options.getHpoInputFile());
            writeHpoDataToJson(hpoData, options.outputFileCandidatePath());
            // The candidate must already be fully written and closed, because validation
            // decompresses and parses it from disk.
            Optional<String> err = validateOutput(options.outputFileCandidatePath(), hpoData);
            if (err.isPresent()) {
                System.err.println(err.get());
                System.exit(1);
            } else {
                System.out.println("Validation complete.");
                File f = new File(options.outputFileCandidatePath());
                // renameTo reports failure by returning false rather than throwing, so the else
                // branch keeps the validated file at the candidate path and tells the user where
                // it is.
                boolean renamed = f.renameTo(new File(options.jsonOutputFile));
                if (renamed) {
                    System.out.println("HPO JSON has been created at " + options.getJsonOutputFile());
                    System.exit(0);
                } else {
                    System.out.println("WARNING rename failed. JSON file at " + options.outputFileCandidatePath());
                    System.exit(1);
                }
            }
        } catch (CompletionException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Builds the adjacency list from the release and the root phenotype, then writes it gzipped to
     * the given path. That path is taken as is, with no candidate suffix added.
     */
    public static void writeHpoDataToJson(HpoData hpoData, String outFilePath) {
        HpoAdjacencyList adjacencyList = HpoAdjacencyList.fromMem(hpoData.getRelease(), hpoData.getRoot());
        writeAdjacencyListToJson(adjacencyList, outFilePath);
    }

    /**
     * Both flags require a value. Syntax errors from the parser and failures of the later
     * completeness check both become a CompletionException with the generated help text appended.
     */
    private static ParsedOptions parseOptions(String[] args) {
        OptionParser parser = new OptionParser();
        parser.accepts(IN_FLAG, IN_DESC).withRequiredArg().describedAs(IN_FILE_EXAMPLE);
        parser.accepts(OUT_FLAG, OUT_DESC).withRequiredArg().describedAs(OUT_FILE_EXAMPLE);
        OptionSet optionSet;
        try {
            optionSet = parser.parse(args);
        } catch (OptionException e) {
            String msg = "Argument error: " + e.getMessage() + "\n" + helpMessage(parser);
            throw new CompletionException(msg);
        }
        // The parser does not treat either flag as mandatory, so this check is what rejects a
        // missing flag or any stray positional argument.
        if (!checkParsedArgs(optionSet)) {
            String msg = "Incorrect arguments\n" + helpMessage(parser);
            throw new CompletionException(msg);
        }
        return new ParsedOptions(
                optionSet.argumentOf(IN_FLAG),
                optionSet.argumentOf(OUT_FLAG)
        );
    }

    private static HpoData loadHpoInputData(String hpoInputFile) {
        HpOwlLoader loader = new HpOwlLoader();
        try (BufferedInputStream in = newHpoInputStream(hpoInputFile)) {
            return loader.loadOwl(in);
        } catch (IOException e) {
            String msg = "Unable to read HPO input file: " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    /**
     * Returns empty when the reloaded tree matches the input tree, and an error message otherwise.
     * Any exception, including a corrupt gzip stream or bad JSON, becomes a message instead of
     * propagating, so main still exits with status 1.
     */
    private static Optional<String> validateOutput(String jsonFile, HpoData indata) {
        System.out.println("Validating output file against input file...");
        HpOwlLoader loader = new HpOwlLoader();
        try (Reader in = newJsonReader(jsonFile);) {
            HpoData outdata = loader.loadJson(in);
            if (! treesEqualRecursive(outdata.getRoot(), indata.getRoot())) {
                return Optional.of("Tree comparison validation failed.");
            }
        } catch (Exception e) {
            return Optional.of("WARNING: Failed to validate output json file. " + e.getMessage());
        }
        return Optional.empty();
    }

    private static boolean checkParsedArgs(OptionSet opts) {
        return opts.nonOptionArguments().isEmpty() &&
                opts.has(IN_FLAG) &&
                opts.has(OUT_FLAG);
    }

    /**
     * Closing the BufferedWriter through try-with-resources flushes the chain and closes the gzip
     * stream, which writes its trailer. Without that close, validation would read a truncated
     * file.
     */
    private static void writeAdjacencyListToJson(HpoAdjacencyList adjacencyList, String jsonOutputFile){
        try (BufferedWriter out = newOutputWriter(jsonOutputFile)) {
            Gson gson = new GsonBuilder().create();
            gson.toJson(adjacencyList, out);
        } catch (IOException e) {
            String msg = "Unable to write JSON output file: " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    /**
     * Mirrors newOutputWriter in reverse: gzip decompression and then UTF-8 decoding. The two must
     * stay in step or validation fails.
     */
    private static Reader newJsonReader(String jsonFile) throws IOException {
        FileInputStream fis = new FileInputStream(jsonFile);
        return new InputStreamReader(new GZIPInputStream(fis), StandardCharsets.UTF_8);
    }

    private static BufferedInputStream newHpoInputStream(String hpoInputFile) throws IOException {
        FileInputStream fis = new FileInputStream(hpoInputFile);
        return new BufferedInputStream(fis);
    }

    /**
     * Bytes pass from the buffer through UTF-8 encoding and gzip into the file. With no open
     * options, Files.newOutputStream creates the file or truncates an existing one.
     */
    private static BufferedWriter newOutputWriter(String outputFile) throws IOException {
        OutputStream outputStream = Files.newOutputStream(Paths.get(outputFile));
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        OutputStreamWriter writer = new OutputStreamWriter(gzipOutputStream, StandardCharsets.UTF_8);
        return new BufferedWriter(writer);
    }

    /**
     * Renders the parser's help into memory. The IOException can only come from the writer, so it
     * is wrapped unchecked.
     */
    private static String helpMessage(OptionParser parser) {
        StringWriter helpMessage = new StringWriter();
        try {
            parser.printHelpOn(helpMessage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return helpMessage.toString();
    }

    /**
     * Compares the ids first and then the child counts. It then sorts copies of both child lists
     * by id, so subtype order does not matter and the Phenotype lists themselves are left
     * unchanged. Finally it recurses pairwise. For example, A{B,C} against A{C,B} sorts both to
     * [B,C] and matches.
     */
    private static boolean treesEqualRecursive(Phenotype left, Phenotype right) {
        if (! left.getId().equals(right.getId())) {
            return false;
        }
        List<Phenotype> leftChildren = new ArrayList<>(left.getSubtypes());
        List<Phenotype> rightChildren = new ArrayList<>(right.getSubtypes());
        if (leftChildren.size() != rightChildren.size()) {
            return false;
        }
        leftChildren.sort(Comparator.comparing(Phenotype::getId));
        rightChildren.sort(Comparator.comparing(Phenotype::getId));
        for (int i=0; i<leftChildren.size(); i++) {
            Phenotype leftChild = leftChildren.get(i);
            Phenotype rightChild = rightChildren.get(i);
            if (! treesEqualRecursive(leftChild, rightChild)) {
                return false;
            }
        }
        return true;
    }


}
