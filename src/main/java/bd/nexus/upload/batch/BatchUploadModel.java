/*
 * Tracks one row of a batch upload while it is checked and written: the fixed columns in
 * BasicData, a private copy of the factor values, and a status with a message. Each set method
 * replaces the status and the message together. Both fields are volatile, so a change made on one
 * thread is seen by any other thread that reads the row. Later steps use isFailed and isApplicable
 * to decide which rows they still act on.
 */
package bd.nexus.upload.batch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a batch upload: the sample it names, its factor values (as given, corrected to the
 * sample type's spelling once valid) and what became of it.
 */
class BatchUploadModel {

    /**
     * toString gives the label, so any text built from a status reads "Overwritten" rather than
     * the constant's name.
     */
    enum Status {
        READY("Ready"), CREATED("Created"), OVERWRITTEN("Overwritten"), SKIPPED("Skipped"), WARNING("Warning"), FAILED("Failed");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    final BasicData basicData;
    final Map<String, String> factorValues;
    /**
     * Every row starts READY. Only the set methods move it, and none of them moves it back to
     * READY.
     */
    private volatile Status status = Status.READY;
    private volatile String message = "";

    BatchUploadModel(BasicData basicData, Map<String, String> factorValues) {
        this.basicData = basicData;
        // Copied into a LinkedHashMap, so later changes to the caller's map do not reach the row,
        // and the source map's iteration order is kept.
        this.factorValues = new LinkedHashMap<>(factorValues);
    }

    void setFailed(String problem) {
        status = Status.FAILED;
        message = problem;
    }

    void setWarning(String warning) {
        status = Status.WARNING;
        message = warning;
    }

    void setSkipped() {
        status = Status.SKIPPED;
        // The message is fixed text, since a skip here always means the sample already exists.
        message = "Sample exists already";
    }

    void setOverwritten() {
        status = Status.OVERWRITTEN;
        // An earlier warning or failure message is cleared once the row is written.
        message = "";
    }

    void setCreated() {
        status = Status.CREATED;
        message = "";
    }

    boolean isFailed() {
        return status == Status.FAILED;
    }

    /** Whether the row still is to be created or written: neither failed, skipped nor refused. */
    boolean isApplicable() {
        // CREATED and OVERWRITTEN still count, so a row stays applicable after it has been
        // written; WARNING does not.
        return status == Status.READY || status == Status.CREATED || status == Status.OVERWRITTEN;
    }

    Status getStatus() {
        return status;
    }

    String getMessage() {
        return message;
    }

    /** The fixed columns of a row; empty text where the batch file gives nothing. */
    static final class BasicData {
        private final String sampleName;
        private final String sampleType;
        private final String dataFile;
        private final String bamFile;
        private final String arraySetting;
        private final String snvSetting;

        BasicData(String sampleName, String sampleType, String dataFile, String bamFile, String arraySetting, String snvSetting) {
            this.sampleName = sampleName;
            this.sampleType = sampleType;
            this.dataFile = dataFile;
            this.bamFile = bamFile;
            this.arraySetting = arraySetting;
            this.snvSetting = snvSetting;
        }

        String sampleName() {
            return sampleName;
        }

        String sampleType() {
            return sampleType;
        }

        String dataFile() {
            return dataFile;
        }

        String bamFile() {
            return bamFile;
        }

        String arraySetting() {
            return arraySetting;
        }

        String snvSetting() {
            return snvSetting;
        }
    }
}
