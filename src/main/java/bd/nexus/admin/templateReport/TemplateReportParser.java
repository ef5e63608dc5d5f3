/*
 * Recognizes and splits template merge fields held in Word runs. A field counts only when one
 * run's whole text starts with « and ends with », and its first two characters after « give its
 * kind. The paragraph-level tests report whether any run is a repeat, table, image or variant
 * interpretation field, and extractTag then breaks a field into prefix and tag.
 */
package bd.nexus.admin.templateReport;

import static bd.nexus.admin.templateReport.TemplateReportConstants.IMAGE_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateReportConstants.MERGE_FIELD_END;
import static bd.nexus.admin.templateReport.TemplateReportConstants.MERGE_FIELD_START;
import static bd.nexus.admin.templateReport.TemplateReportConstants.REPEAT_TAG;
import static bd.nexus.admin.templateReport.TemplateReportConstants.TABLE_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateReportConstants.TAG_LENGTH;
import static bd.nexus.admin.templateReport.TemplateReportConstants.VARIANT_INTERPRETATION_TAG;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

class TemplateReportParser {
    /**
     * Expects text already accepted by isMergeField. For example, «S:Name» gives prefix "S:" and
     * tag "Name". Fewer than TAG_LENGTH characters between the delimiters give a short prefix and an empty tag.
     */
    TemplateTag extractTag(final String text) {
        String tagWithPrefix = text.substring(
                MERGE_FIELD_START.length(),
                text.length() - MERGE_FIELD_END.length());
        final int prefixLength = Math.min(TAG_LENGTH, tagWithPrefix.length());
        final String prefix = tagWithPrefix.substring(0, prefixLength);
        final String tag = tagWithPrefix.substring(prefixLength);

        return new TemplateTag(tagWithPrefix, prefix, tag);
    }

    /**
     * True when some run's whole text equals «Repeat» in any letter case; a marker sharing its run
     * with other text is not found.
     */
    boolean containsRepeatTag(final List<XWPFRun> allRuns) {
        return allRuns.stream().anyMatch(x -> isRepeatTag(x.text()));
    }

    boolean isRepeatTag(String text) {
        return text.equalsIgnoreCase(REPEAT_TAG);
    }

    boolean isTableTagParagraph(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream().anyMatch(x -> isTableTag(x.text()));
    }

    /**
     * Needs the «T: start and the closing » within the same run.
     */
    private boolean isTableTag(String text) {
        return text.startsWith(MERGE_FIELD_START + TABLE_TAG_PREFIX) && text.endsWith(MERGE_FIELD_END);
    }

    boolean isVariantInterpretationParagraph(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream().anyMatch(x -> isVariantInterpretationTag(x.text()));
    }

    /**
     * Compared ignoring case, so «e:variant interpretation» also matches.
     */
    boolean isVariantInterpretationTag(String text) {
        return text.equalsIgnoreCase(VARIANT_INTERPRETATION_TAG);
    }

    boolean isImageTagParagraph(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream().anyMatch(x -> isImageTag(x.text()));
    }

    private boolean isImageTag(String text) {
        return text.startsWith(MERGE_FIELD_START + IMAGE_TAG_PREFIX) && text.endsWith(MERGE_FIELD_END);
    }

    /**
     * Only the two ends are checked, so a run such as «a» b» also passes as one field.
     */
    boolean isMergeField(final String text) {
        return (text.startsWith(MERGE_FIELD_START) && text.endsWith(MERGE_FIELD_END));
    }
}
