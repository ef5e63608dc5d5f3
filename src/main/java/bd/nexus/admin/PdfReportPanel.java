/*
 * Supplies the PDF-specific pieces ReportPanel asks for: a model built from a typed name, a
 * PdfReportDetails view per model, and a model restored from its stored string. serialize is the
 * other half of deserializeModel and produces a map from report name to option JSON.
 */
package bd.nexus.admin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.JOptionPane;

/**
 * The PDF reports of a sample type, each with the contents chosen in its PdfReportDetails.
 */
class PdfReportPanel extends ReportPanel<ReportSelectionModel, PdfReportDetails> {

    PdfReportPanel(SampleTypeModel sampleType) {
        super(sampleType);
        // ReportPanel reads the sample type's column and track preferences from its prefs field.
        sampleType.getAdminPrefTree();
        checkButtons();
    }

    @Override
    Optional<ReportSelectionModel> createNewModel() {
        String name = JOptionPane.showInputDialog(this, "Name:", "New PDF Report", JOptionPane.PLAIN_MESSAGE);
        // A cancelled prompt returns null, and a blank name is handled the same way; a name that
        // passes is kept untrimmed.
        if (name == null || name.trim().isEmpty()) {
            return Optional.empty();
        }
        if (reportNameAlreadyExists(name)) {
            displayInvalidNameDialog(name);
            return Optional.empty();
        }
        return Optional.of(newModel(name));
    }

    /**
     * Every model starts from the sample type's current classifications, factors, columns and
     * tracks, so a restored model only takes stored options that still match; new ones keep their
     * defaults and stale ones are ignored.
     */
    private ReportSelectionModel newModel(String name) {
        return new ReportSelectionModel(name, getSampleTypeClassifications(), getSampleTypeFactors(),
                getSampleTypeColumnPrefs(), getSampleTypeTrackPrefs());
    }

    /** Each report's chosen options, serialized, by report name. */
    Map<String, String> serialize() {
        Map<String, String> result = new LinkedHashMap<>();
        for (ReportSelectionModel model : getAllReports()) {
            result.put(model.getName(), model.serialize());
        }
        return result;
    }

    @Override
    PdfReportDetails createDetails(ReportSelectionModel model) {
        return new PdfReportDetails(this, model);
    }

    @Override
    ReportSelectionModel deserializeModel(String key, String serializedModel) {
        ReportSelectionModel model = newModel(key);
        model.deserialize(serializedModel);
        return model;
    }

    @Override
    void updateContent(boolean editable) {
        for (PdfReportDetails details : getAllDetails()) {
            details.setEditable(editable);
        }
    }
}
