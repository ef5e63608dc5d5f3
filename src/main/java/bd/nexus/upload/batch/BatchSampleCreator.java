/*
 * Runs a batch import in two passes over the rows. validate marks rows as failed, checking names,
 * types, factors, files, settings and usage allowance. create then handles every row that is still
 * applicable: it creates the sample or reuses an existing one, sets factors and settings, the gene
 * panel and the BAM file, and submits processing. Each row's BatchUploadModel holds its status and
 * message, and the dialog shows these. Read-depth warnings build up under this object's lock, so
 * readDepthWarnings collects them. validate must run before create.
 */
package bd.nexus.upload.batch;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.process.ProcessSamplesDialog;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.upload.SampleDataLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;

import scala.Option;
import scala.util.Try;

/**
 * Creates the samples of a batch file: new samples with their data file, or existing ones
 * written over (unless skipped, locked, edited or under review), then their factors, settings,
 * gene panel and BAM file, and their processing when asked for.
 */
class BatchSampleCreator extends AbstractBatchSampleCreator {

    /**
     * Batch column for the gene panel. It is taken out of the factors and handed to the special
     * setup instead.
     */
    private static final String PANEL = "Panel";

    private final List<BatchUploadModel> models;
    private final HPOAccessor hpoAccessor;
    /**
     * Guarded by this object's monitor. It is appended to in uploadBam and drained by
     * readDepthWarnings.
     */
    private final List<String> readDepthWarnings = new ArrayList<>();

    BatchSampleCreator(Project project, UploadFileResolver fileResolver, ProcessingMonitor procMon, boolean skipExisting,
            List<BatchUploadModel> models, HPOAccessor hpoAccessor) {
        super(project, fileResolver, procMon, skipExisting);
        this.models = models;
        this.hpoAccessor = hpoAccessor;
    }

    @Override
    List<String> getErrorMessage() {
        List<String> errors = new ArrayList<>();
        for (BatchUploadModel model : models) {
            if (model.isFailed()) {
                errors.add(model.basicData.sampleName() + ": " + model.getMessage());
            }
        }
        return errors;
    }

    @Override
    boolean canCreate() {
        // True while at least one row has not failed validation.
        return models.stream().anyMatch(BatchUploadModel::isApplicable);
    }

    @Override
    protected BatchUploadModel getModelByName(String sampleName) {
        // Returns the first row with that exact sample name, or null when none matches.
        for (BatchUploadModel model : models) {
            if (model.basicData.sampleName().equals(sampleName)) {
                return model;
            }
        }
        return null;
    }

    @Override
    synchronized List<String> readDepthWarnings(boolean clearReadDepth) {
        // Returns a copy, so the caller can use it after the list is cleared.
        List<String> warnings = new ArrayList<>(readDepthWarnings);
        if (clearReadDepth) {
            readDepthWarnings.clear();
        }
        return warnings;
    }

    @Override
    void cancel() {
        canceled = true;
    }

    @Override
    boolean validate(UsagePerClassControl usageLimits) {
        // Names already seen in this batch. The first row with a name passes this check and later
        // rows with the same name fail. Empty names and names containing "/" are rejected before
        // they are added.
        Set<String> names = new HashSet<>();
        for (BatchUploadModel model : models) {
            BatchUploadModel.BasicData data = model.basicData;
            SampleTypeModel st = SampleTypeModel.getSampleType(data.sampleType());
            if (data.sampleName().isEmpty() || data.sampleName().contains("/")) {
                model.setFailed("Not a valid sample name: " + data.sampleName());
            } else if (!names.add(data.sampleName())) {
                model.setFailed("The sample is listed twice");
            } else if (st == null) {
                model.setFailed("Unknown sample type: " + data.sampleType());
            } else if (st.isExternal()) {
                model.setFailed("Samples of the imported type " + data.sampleType() + " cannot be uploaded");
            } else if (factorsAreValid(model)) {
                validateFiles(model, st);
                if (model.isApplicable() && processing.isEnabled()) {
                    Option<Sample> existing = project.existingSample(data.sampleName());
                    String usageClass = UsagePerClassControl.usageClass(st);
                    // An allowance is reserved only when processing is enabled, and only for a new
                    // sample or for an existing one that needs an allowance. Reservations are made
                    // row by row in batch order, so rows late in the batch are the first to be
                    // refused.
                    if ((existing.isEmpty() || UsagePerClassControl.needsAllowance(existing.get()))
                            && !usageLimits.reserve(usageClass)) {
                        model.setFailed(usageLimits.refusal(usageClass));
                    }
                }
            }
        }
        return canCreate();
    }

    private void validateFiles(BatchUploadModel model, SampleTypeModel st) {
        BatchUploadModel.BasicData data = model.basicData;
        String phenotypes = model.factorValues.get(Sample.PHENOTYPES());
        try {
            if (phenotypes != null) {
                hpoAccessor.validateIdsThrowException(HPO.parsePhenotypeExpressivityFactor(phenotypes).keySet());
            }
        } catch (CompletionException e) {
            model.setFailed(e.getMessage());
            return;
        }
        boolean exists = project.existingSample(data.sampleName()).isDefined();
        // An existing sample can be updated without a data file, but a new sample cannot. The
        // checks stop at the first failure, so each row shows one message.
        if (data.dataFile().isEmpty() && !exists) {
            model.setFailed("A new sample needs a data file");
        } else if (!data.dataFile().isEmpty() && !fileResolver.exists(data.dataFile())) {
            model.setFailed(NOT_EXISTING_FILE + ": " + data.dataFile());
        } else if (!data.bamFile().isEmpty() && !fileResolver.exists(data.bamFile())) {
            model.setFailed("BAM file doesn't exist: " + data.bamFile());
        } else if (!data.arraySetting().isEmpty() && !ProcessSamplesDialog.arraySettingNames(st).contains(data.arraySetting())) {
            model.setFailed("Unknown array setting: " + data.arraySetting());
        } else if (!data.snvSetting().isEmpty() && !ProcessSamplesDialog.snvSettingNames(st).contains(data.snvSetting())) {
            model.setFailed("Unknown sequence variant setting: " + data.snvSetting());
        }
    }

    @Override
    void create(ResourceStore rs, boolean align, boolean calculateReadDepth) {
        for (BatchUploadModel model : models) {
            // After a cancel the loop still visits every row and marks the rows that were still
            // READY as canceled. Rows already handled keep their status.
            if (canceled) {
                if (model.getStatus() == BatchUploadModel.Status.READY) {
                    model.setWarning("Canceled");
                }
                continue;
            }
            if (model.isApplicable()) {
                try {
                    createOne(model, rs, align, calculateReadDepth);
                } catch (RuntimeException e) {
                    model.setFailed(e.getMessage());
                }
            }
        }
    }

    private void createOne(BatchUploadModel model, ResourceStore rs, boolean align, boolean calculateReadDepth) {
        BatchUploadModel.BasicData data = model.basicData;
        SampleTypeModel st = SampleTypeModel.getSampleType(data.sampleType());
        Map<String, String> factors = new LinkedHashMap<>(model.factorValues);
        // Panel is removed so that it is never stored as a factor. Gender is added only when
        // getGender derives one.
        String panel = factors.remove(PANEL);
        String gender = getGender(st, factors);
        if (gender != null) {
            factors.put(Sample.GENDER(), gender);
        }
        DNAProcessingType arraySetting = null;
        if (!data.arraySetting().isEmpty()) {
            String platformPath = NexusResources.pathToPlatform(st.getOrganism(), st.getBuild(), st.getManufacturer(), st.getPlatform());
            arraySetting = DNAProcessingTypes.getSavedProcessingType(platformPath, data.arraySetting());
            // Fails with a message when files of the sample type cannot be loaded with that setting.
            DNAProcessingTypes.getSavedFileProcessingTypeOrDefaultOrThrow(st.getDataType(), platformPath, data.arraySetting(), arraySetting, rs);
        }

        Sample sample;
        Option<Sample> existing = project.existingSample(data.sampleName());
        if (existing.isDefined()) {
            // When overwriteExisting refuses, the row is left as it is, with no factors, BAM file
            // or processing.
            if (!(Boolean) overwriteExisting.apply(existing.get())) {
                return;
            }
            sample = existing.get();
        } else {
            // A remote data file is not copied, so the sample is created without files. New
            // samples start with no factors, and populateFactorsAndSettings below stores them the
            // same way as for existing samples.
            List<File> files = data.dataFile().isEmpty() || fileResolver.isRemote(data.dataFile())
                    ? Collections.emptyList() : Collections.singletonList(fileResolver.resolve(data.dataFile()));
            sample = SampleDataLoader.createSample(project, data.sampleName(), st, Collections.emptyMap(), files, NexusUser.user().name());
            model.setCreated();
        }

        String problem = populateFactorsAndSettings(sample, factors, arraySetting,
                data.snvSetting().isEmpty() ? "" : st.getSNVDataType(), data.snvSetting(), "");
        if (!problem.isEmpty()) {
            model.setFailed(problem);
            return;
        }
        if (panel != null) {
            // A panel problem is only a warning. The sample keeps its factors and can still get
            // its BAM file and processing.
            problem = performSpecialSetup(sample, st, Collections.singletonMap(PANEL, panel));
            if (!problem.isEmpty()) {
                model.setWarning(problem);
            }
        }
        if (!data.bamFile().isEmpty()) {
            uploadBam(model, sample, align, calculateReadDepth);
        }
        // Processing is submitted only when the row is still applicable after the steps above. The
        // sample is refreshed first, so processing sees the factors and files just stored.
        if (processing.isEnabled() && model.isApplicable()) {
            sample.refresh();
            processing.submit(model, sample, st);
        }
    }

    private void uploadBam(BatchUploadModel model, Sample sample, boolean align, boolean calculateReadDepth) {
        String bam = model.basicData.bamFile();
        // The aligned-reads check runs only when the user asked for aligned BAM files only. A
        // failure skips the BAM file alone, not the sample.
        String problem = align ? fileResolver.bamProblem(bam) : "";
        if (!problem.isEmpty()) {
            model.setWarning(SKIPPED_BAM_UPLOAD + " " + sample.name() + ": " + problem);
            return;
        }
        // The store runs inside a sample transaction. IOException is wrapped so the lambda can
        // throw it, and any failure comes back as a failed Try, which becomes a warning.
        Try<Boolean> stored = project.transactSample(sample, () -> {
            try {
                if (fileResolver.isRemote(bam)) {
                    // A remote BAM file is only recorded by its URI. A local one is copied into
                    // the sample's data first.
                    SampleDataLoader.recordBam(sample, bam);
                } else {
                    SampleDataLoader.storeBamFile(sample, fileResolver.resolve(bam));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return true;
        }, NexusUser.user().name(), NexusUser.host());
        if (stored.isFailure()) {
            model.setWarning(SKIPPED_BAM_UPLOAD + " " + sample.name() + ": " + stored.failed().get().getMessage());
        } else if (sample.dnaData().isProcessed()) {
            // A processed sample gets no new processing for its BAM file; its read depth is a task of its own.
            String refused = calculateReadDepth ? submitReadDepthTask(sample.name(), project) : "";
            // A warning is added when read depth was not requested or the task was refused.
            // Example: for sample "S1", a refusal "limit" gives CALC_R_D + "S1: limit".
            if (!calculateReadDepth || !refused.isEmpty()) {
                synchronized (this) {
                    readDepthWarnings.add(CALC_R_D + sample.name() + (refused.isEmpty() ? "" : ": " + refused));
                }
            }
        }
    }
}
