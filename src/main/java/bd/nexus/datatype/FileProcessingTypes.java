/*
 * Creates file processing types either from fixed lists of built-in data type names or from JSON
 * in a sample's data store, and writes them back there. fromJson and toJson mirror each other over
 * the "name", "params" and "steps" properties and hand the two arrays to StepAdapterBuilder.
 * getFileProcessingType reads under the same file name that storeFileProcessingType writes.
 */
package bd.nexus.datatype;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;

import scala.Option;

/**
 * The file processing types: the built-in one of each data type, which loads the files with no
 * options, and the one a sample's data was loaded with, kept as file-processing.json in the
 * sample's data folder.
 */
public final class FileProcessingTypes {

    private static final String STORED = "file-processing.json";

    /**
     * builtinType matches data type names exactly, case included; the OGM and array lists reuse
     * the NAME() strings of the file type classes, so a renamed type stays in step.
     */
    private static final List<String> NGS_BUILTIN = List.of("NGS BAM MSR");
    private static final List<String> OGM_BUILTIN = List.of(OgmBamMsrFileType.NAME(), "OGM VCF CN");
    private static final List<String> ARRAY_BUILTIN = List.of("Affymetrix OSCHP", AffyOncoScanFileType.NAME(),
            AffyCytoScanXONFileType.NAME(), "Agilent SNP", ImaGeneFileType.NAME(), IlluminaMethIdatFileType.NAME());

    private FileProcessingTypes() {
    }

    public static Option<FileProcessingType> getFileProcessingType(DNASampleData dnaData) {
        JsonObject stored = dnaData.dataStore().read(STORED, JsonObject.class);
        // A sample with no stored file gives None; a stored object lacking "name" fails in
        // fromJson rather than giving None.
        return stored == null ? Option.empty() : Option.apply(fromJson(stored));
    }

    public static void storeFileProcessingType(Sample sample, FileProcessingType type) {
        sample.dnaData().dataStore().write(STORED, toJson(type));
    }

    /** The data types whose copy-number data comes from sequencing. */
    public static List<String> ngsBuiltinTypesList() {
        return NGS_BUILTIN;
    }

    /** The data types whose copy-number data comes from optical genome mapping. */
    public static List<String> ogmBuiltinTypesList() {
        return OGM_BUILTIN;
    }

    /** The built-in file processing type of that data type, if it has one. */
    public static Option<FileProcessingType> builtinType(String dataType) {
        // Example: "OGM VCF CN" is in the OGM list and gets a type with no params and no steps;
        // "OGM VCF" is in no list and gives None.
        if (!NGS_BUILTIN.contains(dataType) && !OGM_BUILTIN.contains(dataType) && !ARRAY_BUILTIN.contains(dataType)) {
            return Option.empty();
        }
        return Option.apply(new FileProcessingType(dataType, Collections.emptyList(), Collections.emptyList()));
    }

    /** A file processing type in its stored form: {"name" (the data type), "params", "steps"}. */
    public static FileProcessingType fromJson(JsonObject stored) {
        return new FileProcessingType(stored.get("name").getAsString(),
                StepAdapterBuilder.params(stored.getAsJsonArray("params")),
                StepAdapterBuilder.steps(stored.getAsJsonArray("steps")));
    }

    public static JsonObject toJson(FileProcessingType type) {
        JsonObject stored = new JsonObject();
        // fromJson reads this name back as the data type, so a stored built-in type still matches
        // the built-in lists by name.
        stored.addProperty("name", type.getName());
        stored.add("params", StepAdapterBuilder.toJson(type.getParamTableModel(false)));
        stored.add("steps", StepAdapterBuilder.toJson(type));
        return stored;
    }
}
