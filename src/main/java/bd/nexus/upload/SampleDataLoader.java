/*
 * Validates and stores uploaded samples on the server. factorProblem and bamProblem check user
 * input and return an empty string or a message, without throwing. createSample builds a new
 * sample and copies its data files, and deletes the sample again if any step fails. storeBamFile
 * copies a BAM file and its index into an existing sample's data store, then calls recordBam,
 * which writes the bam.json record. That record is all that links a sample to its BAM file,
 * wherever the file lives.
 */
package bd.nexus.upload;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.seekablestream.SeekableStream;

import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

/**
 * Stores uploaded samples on the server: a new sample with its factors and data files (kept in
 * its files/ folder, with the data types of its sample type), and the BAM file of a sample.
 */
public final class SampleDataLoader {

    /**
     * Subfolder of a sample's folder in the project data that holds the copied data files.
     */
    private static final String FILES = "files";
    /**
     * Name of the record in the sample's DNA data store that points at its BAM file.
     */
    private static final String BAM_RECORD = "bam.json";

    private SampleDataLoader() {
    }

    /**
     * Empty when the factors fit the sample type: known names, values among the labels of
     * restricted factors and phenotype ids of the ontology; otherwise the problem for the user.
     */
    public static String factorProblem(SampleTypeModel st, Map<String, String> factors, HPOAccessor hpo) {
        // The checks run per factor, in map order, and the first failing factor decides the
        // message. A factor with no labels, or an empty label array, accepts any value.
        List<String> names = Arrays.asList(st.getFactorNames());
        for (Map.Entry<String, String> factor : factors.entrySet()) {
            if (!names.contains(factor.getKey())) {
                return "Unknown factor: " + factor.getKey();
            }
            String[] labels = st.getFactorLabels(factor.getKey());
            if (labels != null && labels.length > 0 && !Arrays.asList(labels).contains(factor.getValue())) {
                return "Wrong value " + factor.getValue() + " for " + factor.getKey();
            }
            // Phenotype values can carry weights, so only the parsed ids are passed to the
            // ontology check. Its error message goes back to the user unchanged.
            if (factor.getKey().equals(Sample.PHENOTYPES())) {
                try {
                    hpo.validateIdsThrowException(HPO.parsePhenotypeExpressivityFactor(factor.getValue()).keySet());
                } catch (CompletionException e) {
                    return e.getMessage();
                }
            }
        }
        return "";
    }

    /**
     * Creates the sample, unprocessed, with its data files. Phenotypes may carry weights
     * ("HP:0001249=2"), which are kept apart from the factor. When storing fails, the sample is
     * removed again.
     */
    public static Sample createSample(Project project, String name, SampleTypeModel st, Map<String, String> factors,
            List<File> dataFiles, String user) {
        long start = System.currentTimeMillis();
        // A copy, so the caller's map keeps the weighted phenotype text. The factor stored on the
        // sample holds only the serialized ids, and the weights are stored separately through
        // storePhenotypeExpressivity.
        Map<String, String> stored = new LinkedHashMap<>(factors);
        Map<String, Integer> expressivity = null;
        if (stored.containsKey(Sample.PHENOTYPES())) {
            expressivity = HPO.parsePhenotypeExpressivityFactor(stored.get(Sample.PHENOTYPES()));
            stored.put(Sample.PHENOTYPES(), HPO.serializePhenotypeIds(expressivity.keySet()));
        }
        Sample sample = Sample.createSample(project.data(), name, st.getLabel(), stored);
        try {
            if (expressivity != null) {
                sample.storePhenotypeExpressivity(JavaConversions.mapAsScalaMap(expressivity));
            }
            DNASampleData dna = sample.dnaData();
            // The status stays LOADING while files are copied and attributes set. It becomes
            // UNPROCESSED only after storeCreation succeeds.
            dna.setAttribute(DNASampleData.STATUS(), DNASampleData.LOADING());
            dna.setAttribute(DNASampleData.ORG(), st.getOrganism());
            dna.setAttribute(DNASampleData.BUILD(), st.getBuild());
            DataStore files = project.data().sub(name).sub(FILES);
            List<String> names = new ArrayList<>();
            boolean hasVcf = false;
            for (File file : dataFiles) {
                // The destination keeps the file's own name, so two files with the same name
                // overwrite each other under REPLACE_EXISTING. The last one wins, but both names
                // are added to the list.
                java.nio.file.Path target = files.file(file.getName());
                Files.createDirectories(target.getParent());
                Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                names.add(file.getName());
                String lower = file.getName().toLowerCase();
                // Matched case-insensitively, so both "x.VCF" and "x.vcf.gz" count. The SNV data
                // type is set only when a VCF was among the files.
                hasVcf |= lower.endsWith(".vcf") || lower.endsWith(".vcf.gz");
            }
            if (st.getHasCNV()) {
                dna.setAttribute(DNASampleData.DATATYPE(), st.getDataType());
            }
            if (st.getHasSNV() && hasVcf) {
                dna.seqvarData().updateDataTypeName(st.getSNVDataType());
            }
            dna.storeCreation(user, start, System.currentTimeMillis(), names);
            dna.setAttribute(DNASampleData.STATUS(), DNASampleData.UNPROCESSED());
            return sample;
        } catch (IOException | RuntimeException e) {
            sample.delete();
            throw new CompletionException(e, "Sample " + name + " could not be stored: " + e.getMessage());
        }
    }

    /**
     * Empty when the stream is a BAM file whose reads are aligned (its header lists reference
     * sequences); otherwise the problem for the user.
     */
    public static String bamProblem(SeekableStream bam) {
        // SILENT validation keeps malformed header or record details from failing the check. Only
        // the file type and the sequence dictionary decide the result.
        try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
                .open(SamInputResource.of(bam))) {
            if (reader.type() != SamReader.Type.BAM_TYPE) {
                return bam.getSource() + " is not a BAM file.";
            }
            SAMFileHeader header = reader.getFileHeader();
            // An empty sequence dictionary means the header names no reference sequences, which is
            // how unaligned reads are recognised here.
            if (header.getSequenceDictionary().isEmpty()) {
                return bam.getSource() + " holds unaligned reads.";
            }
            return "";
        } catch (IOException | RuntimeException e) {
            return bam.getSource() + " cannot be read as a BAM file: " + e.getMessage();
        }
    }

    /**
     * Copies the BAM file and its index (name.bai or name.bam.bai beside it) into the sample's
     * data and records it as the sample's BAM file, its read depth not computed yet.
     */
    public static void storeBamFile(Sample sample, File bam) throws IOException {
        DataStore data = sample.dnaData().dataStore();
        copyInto(data, bam, bam.getName());
        // For "/d/x.bam" the candidates are "/d/x.bam.bai", then "/d/x.bai". When the name does
        // not end in .bam, the second candidate equals the BAM path itself and is skipped by the
        // equals check. The first existing index is copied under the name "x.bam.bai", whichever
        // form it had.
        for (File index : new File[]{new File(bam.getPath() + ".bai"), new File(bam.getPath().replaceAll("\\.bam$", ".bai"))}) {
            if (index.isFile() && !index.equals(bam)) {
                copyInto(data, index, bam.getName() + ".bai");
                break;
            }
        }
        // The record points at the copy inside the sample's data folder, not at the uploaded file.
        recordBam(sample, data.folder() + "/" + bam.getName());
    }

    /** Records the file at that URI (a data store path, or a file:, http(s):, ftp: or s3: URI) as the sample's BAM file. */
    public static void recordBam(Sample sample, String fileDbUri) {
        JsonObject record = new JsonObject();
        record.addProperty("fileDbURI", fileDbUri);
        // Read depth starts as false and processing stats as an empty object, so a newly recorded
        // BAM file shows no computed results.
        record.addProperty("readDepth", false);
        record.add("processingStats", new JsonObject());
        sample.dnaData().dataStore().write(BAM_RECORD, record);
    }

    private static void copyInto(DataStore data, File file, String name) throws IOException {
        java.nio.file.Path target = data.file(name);
        Files.createDirectories(target.getParent());
        Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
