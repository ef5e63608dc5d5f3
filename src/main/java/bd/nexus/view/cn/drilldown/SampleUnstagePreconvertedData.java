/*
 * Carries several pieces of sample data, created through the Lombok-generated builder and read
 * back through package-private getters; any field not set on the builder stays null.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.CircosAnnotationsDbData;
import bd.domainentities.core.GuidelineVariantDbRow;
import bd.domainentities.core.Note;
import bd.domainentities.core.SvData;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import scala.collection.Iterator;

@Builder
public class SampleUnstagePreconvertedData {
    private Path seqVarTempFile;
    private GenomeData seqVarNotesAndClassification;

    /**
     * A Scala Iterator is single-pass and the getter hands out this same instance, so every caller
     * shares its position.
     */
    private Iterator<SvData.SvTuple> svExtensions;
    private String guidelineVariantsName;
    private List<GuidelineVariantDbRow> guidelineVariantsRows;
    private Note[] guidelineVariantsAudits;

    private CircosAnnotationsDbData circosAnnotationsDbData;

    /**
     * Only the temp file getter wraps its value in an Optional; the other getters return null
     * directly when unset.
     */
    Optional<Path> getSeqVarTempFile() { return Optional.ofNullable(seqVarTempFile); }
    GenomeData getSeqVarNotesAndClassification() { return seqVarNotesAndClassification; }

    Iterator<SvData.SvTuple> getSvExtensions() { return svExtensions; }
    String getGuidelineVariantsName() { return guidelineVariantsName; }
    List<GuidelineVariantDbRow> getGuidelineVariantsRows() { return guidelineVariantsRows; }
    Note[] getGuidelineVariantsAudits() { return guidelineVariantsAudits; }

    CircosAnnotationsDbData getCircosAnnotationsDbData() { return circosAnnotationsDbData; }
}
