/*
 * Stores a region list on the server under a base name built from "regions/", the region source,
 * the path parts and the name, joined by slashes. The regions go in a .tsv file and the attributes
 * in a .json file under that base name. loadTabbedData and setAttributes only stage changes in
 * fields. archiveExistingVersion copies the stored files under ".archive/" and a version. edit()
 * then writes whatever is staged and clears it. retrieveAttributes always reads from the server,
 * so it never shows staged attributes.
 */
package bd.domainentities.regions;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

/**
 * A region list to store on the server (where bd.domainentities.newregions.RegionList reads it):
 * its regions as a tab-separated file (a header line, then chromosome, start, end, name and any
 * further columns, 1-based and inclusive) and its attributes (version, reviewed version,
 * timestamp, description, ...). Loaded regions and set attributes are stored by edit().
 */
public class RegionList {

    /**
     * Passed to StandInServer.read so the attributes come back as a LinkedHashMap of strings,
     * keeping their stored order.
     */
    private static final Type ATTRIBUTES_TYPE = new TypeToken<LinkedHashMap<String, String>>() { }.getType();
    /**
     * Written as the first line when the loaded data had no header line of its own.
     */
    private static final String DEFAULT_HEADER = "Chromosome\tStart\tEnd\tName";

    private final String regionSource;
    private final String[] path;
    private final String name;

    /**
     * The three staged fields are null when nothing is staged; edit() writes each non-null one and
     * then resets it to null.
     */
    private String loadedHeader;
    private List<Row> loadedRows;
    private Map<String, String> editedAttributes;

    /**
     * Package-private, so instances come from RegionList$.MODULE$.apply. The path array is cloned,
     * so later changes to the caller's array do not move the files.
     */
    RegionList(String regionSource, String[] path, String name) {
        this.regionSource = regionSource;
        this.path = path.clone();
        this.name = name;
    }

    public static String BDI_REGION() {
        return RegionList$.MODULE$.BDI_REGION();
    }

    public static String VERSION() {
        return RegionList$.MODULE$.VERSION();
    }

    public static String REVIEWED_VERSION() {
        return RegionList$.MODULE$.REVIEWED_VERSION();
    }

    public static String TIMESTAMP() {
        return RegionList$.MODULE$.TIMESTAMP();
    }

    public String name() {
        return name;
    }

    /** The organism, the build, the folders and the name. */
    public List<String> pathList() {
        // A fresh mutable list on each call; for example path {org, build, dir} and name "x" give
        // [org, build, dir, x].
        List<String> result = new ArrayList<>(Arrays.asList(path));
        result.add(name);
        return result;
    }

    public Map<String, String> retrieveAttributes() {
        Map<String, String> stored = StandInServer.read(attributesName(), ATTRIBUTES_TYPE);
        // A null read gives an empty map; either way the caller gets a read-only map.
        return Collections.unmodifiableMap(stored == null ? new LinkedHashMap<>() : stored);
    }

    public void setAttributes(Map<String, String> attributes) {
        // Copied, so later changes to the argument are not stored; a null map throws
        // NullPointerException here.
        editedAttributes = new LinkedHashMap<>(attributes);
    }

    /**
     * Reads the regions; they replace the stored ones on edit(). A line that is not a region is a
     * UserInputException, a region outside the build's chromosomes a DataCheckException.
     */
    public void loadTabbedData(BufferedReader reader) throws DataCheckException {
        // path[0] and path[1] are taken as organism and build, so the path needs at least two
        // parts. The organism checks every chromosome and range below.
        OrganismInfo organism = SimpleOrganismInfo.getOrganismInfo(path[0], path[1],
                NexusUser.user().resourceStore(), true, false);
        String header = null;
        List<Row> rows = new ArrayList<>();
        // Counts every physical line, including blank and comment lines, so error messages point
        // at the line in the user's file.
        int lineNumber = 0;
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNumber++;
                // Blank lines and lines starting with "#" are skipped anywhere in the input, not
                // only at the top.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so the rebuilt line has as many
                // columns as the input.
                String[] fields = line.split("\t", -1);
                // Only the first data-like line can be a header: one with at least three fields
                // whose second field is not a whole number. A later line of that shape fails in
                // parseRow.
                if (header == null && rows.isEmpty() && fields.length >= 3 && !isPosition(fields[1])) {
                    header = line;
                    continue;
                }
                // Any exception stops the load and leaves the previously staged rows untouched,
                // because the fields are assigned only after the loop.
                rows.add(parseRow(organism, fields, lineNumber));
            }
        } catch (IOException e) {
            // Wrapped so the method declares only DataCheckException.
            throw new UncheckedIOException(e);
        }
        // Sorted by region, so the stored file is in region order whatever the input order.
        rows.sort(Comparator.comparing((Row row) -> row.region));
        loadedHeader = header == null ? DEFAULT_HEADER : header;
        loadedRows = rows;
    }

    private static Row parseRow(OrganismInfo organism, String[] fields, int lineNumber) throws DataCheckException {
        // Start and end must be plain digit runs after trimming; "-5", "1.5" or "1,000" make the
        // line a UserInputException.
        if (fields.length < 3 || !isPosition(fields[1]) || !isPosition(fields[2])) {
            throw new UserInputException("Line " + lineNumber + " is not chromosome, start and end separated by tabs");
        }
        String chromosome = fields[0].trim();
        // Adds the chr prefix only when the bare name is unknown and the prefixed one is known:
        // "7" becomes "chr7" if the build lists chr7. Otherwise the name is kept and
        // ChromosomeRegion.create decides whether it is valid.
        if (organism.getChromosomeIndex(chromosome) < 0 && organism.getChromosomeIndex("chr" + chromosome) >= 0) {
            chromosome = "chr" + chromosome;
        }
        try {
            ChromosomeRegion region = ChromosomeRegion.create(organism, chromosome,
                    Long.parseLong(fields[1].trim()), Long.parseLong(fields[2].trim()));
            // The normalized name replaces the first column, so the stored line uses the build's
            // chromosome name. The other columns, start and end included, are kept as typed.
            fields[0] = chromosome;
            return new Row(region, String.join("\t", fields));
        } catch (DataCheckException e) {
            // Rethrown with the line number so the user can find the bad region.
            throw new DataCheckException("Line " + lineNumber + ": " + e.getMessage());
        }
    }

    private static boolean isPosition(String text) {
        // Digits only after trimming: no sign, decimal point or separators, and an empty field is
        // not a position.
        return text.trim().matches("\\d+");
    }

    /** Keeps the stored regions and attributes under the stored version, when there are any. */
    public void archiveExistingVersion() {
        // Must run before edit() to capture the previous state, since edit() writes the same data
        // and attribute files.
        Path data = StandInServer.file(dataName());
        // With no stored data nothing is archived, even if attributes are stored.
        if (!Files.exists(data)) {
            return;
        }
        Map<String, String> attributes = retrieveAttributes();
        // Prefers the version attribute, then the timestamp, then "unversioned". For example,
        // attributes {timestamp=t1} archive to the base name plus ".archive/t1.tsv" and
        // ".archive/t1.json".
        String version = attributes.getOrDefault(VERSION(), attributes.getOrDefault(TIMESTAMP(), "unversioned"));
        String archive = baseName() + ".archive/" + version;
        try {
            Path archivedData = StandInServer.file(archive + ".tsv");
            Files.createDirectories(archivedData.getParent());
            // Archiving the same version again overwrites that archive.
            Files.copy(data, archivedData, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The attributes archived are those read from the server, not those staged by
        // setAttributes.
        StandInServer.write(archive + ".json", attributes);
    }

    /** Stores the loaded regions and the set attributes. */
    public void edit() {
        // Regions and attributes are written independently, so either may be staged alone.
        if (loadedRows != null) {
            Path data = StandInServer.file(dataName());
            try {
                Files.createDirectories(data.getParent());
                // newBufferedWriter truncates an existing file, so the new regions replace the
                // stored ones entirely.
                try (BufferedWriter out = Files.newBufferedWriter(data, StandardCharsets.UTF_8)) {
                    out.write(loadedHeader);
                    out.newLine();
                    for (Row row : loadedRows) {
                        out.write(row.line);
                        out.newLine();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Cleared only after a full write, so a failed write leaves the rows staged for
            // another edit().
            loadedRows = null;
        }
        if (editedAttributes != null) {
            // If the region write threw, this step is not reached and the attributes stay staged.
            StandInServer.write(attributesName(), editedAttributes);
            editedAttributes = null;
        }
    }

    private String baseName() {
        // For example, source s, path {org, build, dir} and name n give
        // "regions/s/org/build/dir/n". The data, attribute and archive names all extend it.
        return "regions/" + regionSource + "/" + String.join("/", path) + "/" + name;
    }

    private String dataName() {
        return baseName() + ".tsv";
    }

    private String attributesName() {
        return baseName() + ".json";
    }

    /**
     * Pairs the checked region, used for sorting, with the text line written back to the file.
     */
    private static final class Row {
        private final ChromosomeRegion region;
        private final String line;

        private Row(ChromosomeRegion region, String line) {
            this.region = region;
            this.line = line;
        }
    }
}
