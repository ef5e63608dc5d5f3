/*
 * Fills Word document runs with values for one event row of a report table model, picked by the
 * template tag. A tag maps either to a base column identifier, including an older ISCN tag
 * spelling, or to a dynamic column index from the column manager. Either way the cell is read from
 * the model, turned into text, and replaced by N/A when it is null or empty. Notes become lines
 * separated by breaks, variant interpretation is left blank, and tags that match no column throw
 * CompletionException. styleRunFromHtmlTags separately copies a parsed HtmlStyle onto a run.
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.ReportTableModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.uiutil.ColorUtil;

import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.CompletionException;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jdesktop.swingx.renderer.StringValues;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

class EventRenderer {

    /**
     * Placeholder used whenever a cell is null or formats to an empty string, so a run never ends
     * up without text.
     */
    private static final String VALUE_NOT_AVAILABLE = "N/A";
    /**
     * Older tag spelling still accepted: it is not looked up by name but mapped directly to
     * ISCN_NOMENCLATURE.
     */
    private static final String OUTDATED_ISCN_TAG = "ISCN Nomenclature";
    
    private final ReportTableModel model;
    private final SampleCallModelColumnManager columnManager;

    EventRenderer(ReportTableModel model, SampleCallModelColumnManager columnManager) {
        this.model = model;
        this.columnManager = columnManager;
    }

    /**
     * Base columns win: a tag known to ColumnIdentifier is rendered through it even if the column
     * manager also has a dynamic index for it. setText at position 0 replaces the run's first text
     * instead of appending to the placeholder tag text.
     */
    void updateRunWithValue(String tag, XWPFRun run, int eventRowIndex) {
        Optional<Integer> optDynamicColIndex = columnManager.getDynamicDelegatedColumnIndex(tag);
        if (isBaseColumn(tag)) {
            ColumnIdentifier col = getColumnIdentifier(tag);
            String reportValue = getModelValue(eventRowIndex, col);
            setRunText(col, run, reportValue);
        } else if (optDynamicColIndex.isPresent()) {
            int dynamicColIndex = optDynamicColIndex.get();
            String reportValue = getModelValue(eventRowIndex, dynamicColIndex);
            // Dynamic columns skip the notes and variant-interpretation handling and are always
            // written as one plain text.
            run.setText(reportValue, 0);
        } else {
            throw new CompletionException("Event tag: " + tag + " is not an event column");
        }
    }

    ChromosomeRegion[] getEventRegions(int eventIndex) {
        return model.getEventRegions(eventIndex);
    }

    String getModelValue(int eventRowIndex, ColumnIdentifier columnId) {
        return getOptModelValue(eventRowIndex, columnId).orElse(VALUE_NOT_AVAILABLE);
    }

    private String getModelValue(int eventRowIndex, int columnIndex) {
        return getOptModelValue(eventRowIndex, columnIndex).orElse(VALUE_NOT_AVAILABLE);
    }

    /**
     * Base columns are addressed by enum ordinal, so the order of ColumnIdentifier constants must
     * match the model's column order.
     */
    Optional<String> getOptModelValue(int eventRowIndex, ColumnIdentifier columnId) {
        return getOptModelValue(eventRowIndex, columnId.ordinal());
    }

    private Optional<String> getOptModelValue(int eventRowIndex, int columnIndex) {
        Object modelValue = model.getValueAt(eventRowIndex, columnIndex);
        // Null becomes empty so that null and empty both give Optional.empty below;
        // whitespace-only text is not empty and is kept.
        String textValue = modelValue != null ? formatModelValue(modelValue) : "";
        return textValue.isEmpty() ? Optional.empty() : Optional.of(textValue);
    }

    private boolean isBaseColumn(String tag) {
        Optional<ColumnIdentifier> columnIdentifier = ColumnIdentifier.getColumnIdentifierFromName(tag);
        return columnIdentifier.isPresent() || isOutdatedBaseColumnTag(tag);
    }

    private ColumnIdentifier getColumnIdentifier(String tag) {
        Optional<ColumnIdentifier> columnIdentifier = ColumnIdentifier.getColumnIdentifierFromName(tag);
        if (columnIdentifier.isPresent()) {
            return columnIdentifier.get();
        } else if (tag.equals(OUTDATED_ISCN_TAG)) {
            return ColumnIdentifier.ISCN_NOMENCLATURE;
        } else {
            throw new CompletionException("Event tag: " + tag + " is not an event column");
        }
    }

    private boolean isOutdatedBaseColumnTag(String tag) {
        return tag.equals(OUTDATED_ISCN_TAG);
    }

    private String formatModelValue(Object modelValue) {
        String formattedValue;
        // Numbers go through the SwingX number converter instead of toString, so they print as
        // that converter formats them.
        if (modelValue instanceof Number) {
            formattedValue = StringValues.NUMBER_TO_STRING.getString(modelValue);
        } else {
            formattedValue = modelValue.toString();
        }
        return formattedValue;
    }

    private void setRunText(ColumnIdentifier col, XWPFRun run, String reportValue) {
        if (col.equals(ColumnIdentifier.NOTES)) {
            convertNotesToRun(run, reportValue);
        } else if (col.equals(ColumnIdentifier.VARIANT_INTERPRETATION)) {
            run.setText("", 0); // variant interpretation gets added separately
        } else {
            run.setText(reportValue, 0);
        }
    }

    private void convertNotesToRun(XWPFRun run, String value) {
        run.setText("", 0); //remove running empty string
        // Each newline-separated piece is appended as its own text, with breaks only between
        // pieces: "a\nb" gives a, break, b. split drops trailing empty pieces, so "a\n" gives just
        // "a" with no break.
        String[] subNotes = value.split("\n");
        for (int i = 0; i < subNotes.length; i++) {
            run.setText(subNotes[i]);
            if (i != (subNotes.length - 1)) {
                run.addBreak();
            }
        }
    }

    /**
     * Flags only switch styles on; a false flag leaves the run's existing bold, italic or
     * underline alone. Colors come from ColorUtil's hex string with its first character removed,
     * and the font size is applied on every call, even when it is zero.
     */
    void styleRunFromHtmlTags(XWPFRun run, HtmlStyle htmlStyle) {
        if (htmlStyle.isBold()) {
            run.setBold(true);
        }
        if (htmlStyle.isItalic()) {
            run.setItalic(true);
        }
        if (htmlStyle.isUnderline()) {
            run.setUnderline(UnderlinePatterns.SINGLE);
        }
        if (htmlStyle.getTextColor() != null) {
            String hex = ColorUtil.getHexColorString(htmlStyle.getTextColor()).substring(1);
            run.setColor(hex);
        }
        if (htmlStyle.getBgColor() != null) {
            String hex = ColorUtil.getHexColorString(htmlStyle.getBgColor()).substring(1);
            // Reuses the run properties when they exist, otherwise creates them, then adds a
            // shading element. A CLEAR pattern with the fill set paints a plain background in the
            // given color.
            CTShd cTShd = (run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr()).addNewShd();
            cTShd.setVal(STShd.CLEAR);
            cTShd.setColor("auto");
            cTShd.setFill(hex);
        }
        String fontFamily = htmlStyle.getFontFamily();
        if (fontFamily != null) {
            run.setFontFamily(fontFamily);
        }
        int fontSize = htmlStyle.getFontSizePt();
        run.setFontSize(fontSize);
    }
}
