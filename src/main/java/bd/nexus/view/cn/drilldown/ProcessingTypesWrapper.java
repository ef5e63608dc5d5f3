/*
 * Pairs one sample's file and DNA processing types, either of which may be null, and derives from
 * them whether B-allele frequencies are shown and which zygosity thresholds apply.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;

import java.util.Map;

/**
 * The file and DNA processing settings of one sample, either of which may be missing, and what
 * they imply for its probe plots.
 */
public class ProcessingTypesWrapper {
    private final FileProcessingType fileProcessingType;
    private final DNAProcessingType dnaProcessingType;

    public ProcessingTypesWrapper(FileProcessingType fileProcessingType, DNAProcessingType dnaProcessingType) {
        this.fileProcessingType = fileProcessingType;
        this.dnaProcessingType = dnaProcessingType;
    }

    /**
     * Optical mapping data has no B-allele frequencies; a DNA setting that makes no allelic calls
     * has none to show either.
     */
    public boolean shouldShowBaf() {
        // The file type is checked first: an optical mapping type hides BAF whatever the DNA
        // setting says.
        if (fileProcessingType != null
                && FileProcessingTypes.ogmBuiltinTypesList().contains(fileProcessingType.getName())) {
            return false;
        }
        // With no DNA setting BAF is shown; with one, only when it has zygosity thresholds. For
        // example, a null file type and a DNA type with null thresholds gives false.
        return dnaProcessingType == null || dnaProcessingType.getZygosityThresholds() != null;
    }

    /** The B-allele frequency thresholds by name; null without a DNA setting or allelic calls. */
    public Map<String, String> getZygosityThresholds() {
        return dnaProcessingType == null ? null : dnaProcessingType.getZygosityThresholds();
    }

    FileProcessingType getFileProcessingType() {
        return fileProcessingType;
    }

    DNAProcessingType getDnaProcessingType() {
        return dnaProcessingType;
    }
}
