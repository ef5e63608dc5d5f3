/*
 * Shows a sample's info in a modal dialog: an HTML summary of identity, quality, BAM, HRD and
 * processing details, then editors for factors, weighted phenotypes and ISCN text. Each factor
 * editor is kept as a supplier keyed by factor name. On save, collectEdits pushes the suppliers'
 * values, the ISCN text and the phenotype table into SampleInfoPanelModel. changedFactors diffs
 * that model against the SampleInfo, and only the differences and the weights are written to the
 * Sample. Only after the Sample accepts them is the SampleInfo updated and the saved flag set.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.common.util.Fun;
import bd.domainentities.core.HRDData;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.DecisionTreePreClassification;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.HpoUiHelper;
import bd.nexus.hpo.Phenotype;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.OgmQualityRenderer;
import bd.nexus.view.cn.drilldown.PhenotypeChooser;
import bd.nexus.view.cn.drilldown.ProcTypeContentRenderer;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.iscn.SampleInfoISCNView;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.uiutil.DefaultFont;
import bd.uiutil.I18nSampleInfoLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;

/**
 * The sample info: the sample's processing results and settings, read-only, and its factors,
 * phenotypes with their weights and ISCN, which can be edited while the sample is neither locked
 * nor open for review elsewhere. Edits stay in the panel until they are saved to the sample.
 */
public class SampleInfoPanel extends JPanel {

    public static final Font LABEL_FONT = new DefaultFont(Font.PLAIN, 12);
    private static final Font SECTION_FONT = new DefaultFont(Font.BOLD, 13);

    /**
     * The index of the weight column, which is the only editable column and the only one typed
     * Integer, so the table renders and edits it as a number.
     */
    private static final int WEIGHT_COLUMN = 2;
    /**
     * The weight given to a newly chosen phenotype and to a weight cell left empty.
     */
    private static final int DEFAULT_WEIGHT = 1;

    private final SampleInfo info;
    private final SampleInfoPanelModel model;
    private final SampleTypeModel sampleType;
    private final HPOAccessor hpoAccessor;
    private final boolean editable;
    /**
     * Maps each factor name to a supplier that reads its widget's current value. Filled by
     * addFactorEditors in layout order and drained by collectEdits at save time.
     */
    private final Map<String, Supplier<String>> factorEditors = new LinkedHashMap<>();
    private final DefaultTableModel phenotypeTable;
    /**
     * Null when the phenotype section is not shown; the table model itself always exists, so
     * collectEdits can read it either way.
     */
    private JTable phenotypeJTable;
    private SampleInfoISCNView iscnView;
    /**
     * Set only by save after the sample accepted the write; showAsDialog reads it once the modal
     * dialog has closed.
     */
    private boolean saved;

    private SampleInfoPanel(SampleInfo info, OrganismInfo organism, SampleTypeModel sampleType,
                            HPOAccessor hpoAccessor, boolean editable) {
        // Two columns, right-aligned labels and a growing field, with wrap 2, so each label and
        // editor pair fills one row. Full-width parts span both columns.
        super(new MigLayout("wrap 2, fillx, insets 10", "[right][grow, fill]"));
        this.info = info;
        this.model = new SampleInfoPanelModel(info);
        this.sampleType = sampleType;
        this.hpoAccessor = hpoAccessor;
        this.editable = editable;
        this.phenotypeTable = createPhenotypeTableModel();
        setBackground(Color.WHITE);

        add(createSummaryPane(organism), "span 2, growx, wrap");
        addSection("Factors");
        addFactorEditors();
        // The section also appears when the sample already holds phenotypes its type does not
        // define, so an existing value is never hidden from the user.
        if (Arrays.asList(sampleType.getFactorNames()).contains(Sample.PHENOTYPES())
                || present(info.getFactor(Sample.PHENOTYPES()))) {
            addSection("Phenotypes");
            addPhenotypeEditor();
        }
        addSection("ISCN");
        addIscnEditor();
    }

    public static String i18nTranslate(String text) {
        return I18nSampleInfoLabels.translate(text);
    }

    /**
     * Shows the sample info as a modal dialog. It can be edited while the review of the sample is
     * in edit mode here, or, without an open review tab, while the sample is not locked. A saved
     * change of the sample's gender on a processed sample offers to process it again through
     * reprocess. Returns whether anything was saved, so views of the sample can be refreshed.
     */
    public static boolean showAsDialog(Component parent, DomainQueryClient domainQueryClient, Project project,
                                       HPOAccessor hpoAccessor, Map<String, LinkedRelationship> relationshipMeanings,
                                       OrganismInfo organism, SampleInfo info, SampleTypeModel sampleType,
                                       SampleReviewPrivilegesState lockEditPrivs, boolean sampleTabOpen,
                                       Fun<Void, Void> reprocess) {
        final Sample sample = info.getSample();
        // The user holding the review's edit lock may always edit. Otherwise editing needs both no
        // open review tab and a sample the project does not lock. This is decided once, when the
        // dialog opens.
        final boolean editable = lockEditPrivs.isLockedForEditByMe()
                || (!sampleTabOpen && !project.isSampleLocked(sample));
        final SampleInfoPanel panel = new SampleInfoPanel(info, organism, sampleType, hpoAccessor, editable);

        // A null parent gives a dialog without an owner window, centred with no owner.
        final Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, i18nTranslate("Sample Info") + " - " + sample.getDisplayName(),
                Dialog.ModalityType.APPLICATION_MODAL);

        final JPanel buttons = new JPanel(new MigLayout("insets 5", "[grow][][]"));
        // Save closes the dialog only when save returns true, so refused edits remain on screen
        // for another try or for Cancel.
        if (editable) {
            final JButton save = new JButton(i18nTranslate("Save"));
            save.addActionListener(e -> {
                if (panel.save(dialog, lockEditPrivs, reprocess)) {
                    dialog.dispose();
                }
            });
            // In the [grow][][] layout, skipping the growing first cell pushes Save and Cancel to
            // the right; the read-only layout puts the reason label in that cell instead.
            buttons.add(save, "skip 1");
            buttons.add(createCloseButton(dialog, i18nTranslate("Cancel")));
        } else {
            final String reason = sampleTabOpen ? "The sample is open for review; its info can be edited there."
                    : "The sample is locked.";
            buttons.add(new JLabel(i18nTranslate(reason)));
            buttons.add(createCloseButton(dialog, i18nTranslate("Close")), "skip 1");
        }

        final JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        dialog.getContentPane().add(scroll, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(DialogUtil.getProportionalScreenDimension(0.45, 0.8));
        DialogUtil.center(owner, dialog);
        // Posted before setVisible, because setVisible blocks on a modal dialog; the reset then
        // runs inside the dialog's event loop after layout has sized the scroll bar.
        SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
        dialog.setVisible(true);
        // Read only after the user closed the dialog, since the modal setVisible call returns only
        // then.
        return panel.saved;
    }

    private static JButton createCloseButton(JDialog dialog, String text) {
        final JButton close = new JButton(text);
        close.addActionListener(e -> dialog.dispose());
        return close;
    }

    private void addSection(String title) {
        final JLabel label = new JLabel(i18nTranslate(title));
        label.setFont(SECTION_FONT);
        add(label, "span 2, left, gaptop 12, wrap");
    }

    private static String row(String label, String value) {
        // The label is translated and the value escaped; value must not be null, as escape calls
        // replace on it.
        return "<tr><td valign='top'>" + i18nTranslate(label) + ":</td><td>" + escape(value) + "</td></tr>";
    }

    private static String header(String title) {
        return "<tr><th colspan='2' align='left'>" + i18nTranslate(title) + "</th></tr>";
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean present(String value) {
        // Whitespace-only text counts as absent, the same as null.
        return value != null && !value.trim().isEmpty();
    }

    private JComponent createSummaryPane(OrganismInfo organism) {
        final Sample sample = info.getSample();
        // All sections share one HTML table: each adds a header row and then label and value rows,
        // and a renderer with nothing to show returns an empty string.
        final StringBuilder html = new StringBuilder("<html><body style='font-family:sans-serif; font-size:11pt'><table>");
        html.append(header("Sample"));
        html.append(row("Sample Name", info.getSampleName()));
        html.append(row("Display Name", sample.getDisplayName()));
        html.append(row("Sample Type", info.getSampleType()));
        // Uses the organism model when one is given, else the organism and build names stored with
        // the info.
        html.append(row("Build", organism == null ? info.getOrganism() + " " + info.getBuild()
                : organism.species() + " " + organism.build()));
        html.append(row("Status", info.getStatus()));
        if (present(info.getEstimatedGender())) {
            html.append(row("Estimated Gender", info.getEstimatedGender()));
        }
        if (present(info.getArrayFileName())) {
            html.append(row(SampleInfo.FILE_NAME, info.getArrayFileName()));
        }
        if (present(sample.loadGuidelineVariantsName())) {
            html.append(row(SampleInfo.GUIDELINES_FILE_NAME, sample.loadGuidelineVariantsName()));
        }
        if (present(info.getAttributes().get(SampleInfo.CNV_PROC_SERVER_VERSION))) {
            html.append(row(SampleInfo.CNV_PROC_SERVER_VERSION, info.getAttributes().get(SampleInfo.CNV_PROC_SERVER_VERSION)));
        }
        if (present(info.getSeqVarProcServerVersion())) {
            html.append(row(SampleInfo.SEQVAR_PROC_SERVER_VERSION, info.getSeqVarProcServerVersion()));
        }
        // The lock details appear only for a locked sample. LOCKED_BY is an optional attribute,
        // shown as blank when it is undefined.
        if (sample.isLocked()) {
            html.append(row("Locked By", sample.attributes().get(Sample.LOCKED_BY()).isDefined()
                    ? sample.attributes().get(Sample.LOCKED_BY()).get() : ""));
            html.append(row("Locked Client Version", info.getLockedClientVersion()));
            html.append(row("Locked Server Version", info.getLockedServerVersion()));
            if (present(info.getLockedPhenotypeOntologyRelease())) {
                html.append(row("Locked Phenotype Ontology Release", info.getLockedPhenotypeOntologyRelease()));
            }
        }
        html.append(renderQuality());
        html.append(renderBamStats());
        html.append(renderGenomicScars(sample));
        html.append(renderProcessing(sample));
        html.append("</table></body></html>");

        final JEditorPane pane = new JEditorPane("text/html", html.toString());
        pane.setEditable(false);
        // Non-opaque so the panel's white background shows through the read-only pane.
        pane.setOpaque(false);
        pane.setFont(LABEL_FONT);
        return pane;
    }

    private String renderQuality() {
        final StringBuilder html = new StringBuilder();
        // The CN quality rows appear only for samples with CN calls or CN probes. Counts and
        // percentages that are negative are left out, as the checks below show.
        if (info.hasCNCalls() || info.hasCNProbes()) {
            html.append(header("Quality"));
            if (info.getQuality() != null) {
                html.append(row("CN Quality", String.format("%.5f", info.getQuality())));
            }
            if (info.getSnpQuality() != null) {
                html.append(row("BAF Quality", String.format("%.5f", info.getSnpQuality())));
            }
            if (present(info.getCaptureBias())) {
                // Capture bias is stored as text and reformatted to two decimals; text that is not
                // a number makes parseDouble throw NumberFormatException.
                html.append(row("Capture Bias", String.format("%.2f", Double.parseDouble(info.getCaptureBias()))));
            }
            html.append(row("Gains", info.getOneCopyGain() + " (" + i18nTranslate("High Copy Gains") + " " + info.getTwoOrMoreCopyGain() + ")"));
            html.append(row("Losses", info.getOneCopyLoss() + " (" + i18nTranslate("Homozygous Losses") + " " + info.getTwoOrMoreCopyLoss() + ")"));
            if (info.getCNVPercent() >= 0) {
                html.append(row("%CNV", String.format("%.5f", info.getCNVPercent())));
            }
            if (info.getAOH() >= 0) {
                html.append(row("AOH", Integer.toString(info.getAOH())));
            }
            if (info.getAOHPercent() >= 0) {
                html.append(row("%AOH", String.format("%.3f", info.getAOHPercent())));
            }
            html.append(row("%Discarded", String.format("%.5f", info.getDiscardedPercent())));
            if (present(info.getDiploidRegions())) {
                html.append(row("Diploid Regions", info.getDiploidRegions()));
            }
        }
        // OGM quality values are appended whatever the CN data, under the preceding header, and
        // each only when the attributes hold it.
        final OgmQualityRenderer ogm = new OgmQualityRenderer(info.getAttributes());
        for (String attribute : new String[] {OgmAttributes.N50(), OgmAttributes.TOTAL_LENGTH(), OgmAttributes.MAP_RATE(),
                OgmAttributes.AVG_LABEL_DENSITY(), OgmAttributes.EFFECTIVE_COVERAGE()}) {
            if (ogm.isOgmQualityAttributeFound(attribute)) {
                html.append(row(attribute, ogm.getOgmQualityValue(attribute)));
            }
        }
        return html.toString();
    }

    private String renderBamStats() {
        final Map<String, String> stats = info.getBamProcessingStats();
        final List<BamProcessingStat> formatted = BamProcessingStat.mapToFormattedList(stats);
        // Both parts come from the same statistics map; the section is left out only when neither
        // the raw rows nor the percentages have anything to show.
        final Map<String, String> qc = new BamQCStats(stats).getDefinedFormattedNameValueStrings("%.2f");
        if (formatted.isEmpty() && qc.isEmpty()) {
            return "";
        }
        final StringBuilder html = new StringBuilder(header("BAM Processing"));
        for (BamProcessingStat stat : formatted) {
            html.append(row(stat.name, stat.value));
        }
        qc.forEach((name, value) -> html.append(row(name, value)));
        return html.toString();
    }

    private String renderGenomicScars(Sample sample) {
        final HrdRegionsAndBreakpoints regions = info.getHrdRegionsAndBreakpoints();
        // With no HRD regions nothing is rendered, and the sample's HRD scores are not read at
        // all.
        if (regions == null || !regions.exists()) {
            return "";
        }
        final HRDData hrd = sample.dnaData().hrdData();
        final StringBuilder html = new StringBuilder(header(SampleInfo.GENOMIC_SCARS_TITLE));
        appendScore(html, SampleInfo.HRD_LOH_DESCRIPTION, hrd.lohData().score());
        appendScore(html, SampleInfo.HRD_TAI_DESCRIPTION, hrd.taiData().score());
        appendScore(html, SampleInfo.HRD_LST_DESCRIPTION, hrd.lstData().score());
        // The gLOH percentage is shown only when it is a number.
        if (!Double.isNaN(regions.getPercentGLOH())) {
            html.append(row("%gLOH", String.format("%.3f", regions.getPercentGLOH())));
        }
        return html.toString();
    }

    private static void appendScore(StringBuilder html, String label, double score) {
        // NaN scores are skipped; the others are rounded to the nearest whole number, with halves
        // rounding up, so 41.5 shows as 42.
        if (!Double.isNaN(score)) {
            html.append(row(label, Long.toString(Math.round(score))));
        }
    }

    private String renderProcessing(Sample sample) {
        final ProcTypeContentRenderer renderer = new ProcTypeContentRenderer(sampleType, info);
        final StringBuilder html = new StringBuilder();
        // The DNA block needs both processing types, and its preclassification is built only then.
        // The NCN and SNV blocks are added independently of it and of each other.
        if (info.getProcessingType() != null && info.getFileProcType() != null) {
            final DecisionTreePreClassification preClassification = new DecisionTreePreClassification(sample);
            html.append(renderer.renderDnaProcTypePanelHtmlContent(info, info.getEstimatedGender(), info.getProcessingType(),
                    info.getFileProcType(),
                    preClassification.getPreClassificationName(DecisionTreePreClassification.preClassType.preClassCnv),
                    preClassification.getArrayDT()));
        }
        if (info.getNcnProcessingType() != null) {
            html.append(renderer.renderNcNProcessingTypePanelHtmlContent(info.getNcnProcessingType()));
        }
        if (info.getSnvProcessingType() != null) {
            html.append(renderer.renderSvProcTypePanelHtmlContent(info, info.getSnvProcessingType()));
        }
        return html.toString();
    }

    /** The sample type's factors, then any other factor the sample has; phenotypes and ISCN have their own editors. */
    private void addFactorEditors() {
        // The sample type's factors come first, then any extra factor the sample holds. The
        // LinkedHashSet keeps first-seen order and drops duplicates.
        final Set<String> names = new LinkedHashSet<>(Arrays.asList(sampleType.getFactorNames()));
        names.addAll(info.getFactors().keySet());
        // Removed here so collectEdits writes phenotypes and ISCN once, from their own editors.
        names.remove(Sample.PHENOTYPES());
        names.remove(Sample.ISCN());
        for (String name : names) {
            final String value = valueOf(model.getFactor(name));
            final String[] labels = sampleType.getFactorLabels(name);
            final JLabel label = new JLabel(i18nTranslate(name) + ":");
            label.setFont(LABEL_FONT);
            add(label);
            // With choice labels, a blank first item lets the value be cleared. A current value
            // outside the labels is appended so it stays selected instead of being lost: labels
            // Male and Female with value Unknown give "", Male, Female, Unknown.
            if (labels.length > 0) {
                final JComboBox<String> combo = new JComboBox<>();
                combo.addItem("");
                for (String choice : labels) {
                    combo.addItem(choice);
                }
                if (!value.isEmpty() && !Arrays.asList(labels).contains(value)) {
                    combo.addItem(value);
                }
                combo.setSelectedItem(value);
                combo.setEnabled(editable);
                combo.setFont(LABEL_FONT);
                add(combo);
                // The supplier reads the selection when saving; a null selection becomes an empty
                // string.
                factorEditors.put(name, () -> valueOf((String) combo.getSelectedItem()));
            } else {
                final JTextField field = new JTextField(value);
                field.setEditable(editable);
                field.setFont(LABEL_FONT);
                add(field);
                factorEditors.put(name, field::getText);
            }
        }
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    private DefaultTableModel createPhenotypeTableModel() {
        final DefaultTableModel tableModel = new DefaultTableModel(new Object[] {"Id", "Phenotype", HpoUiHelper.EXPRESSIVITY_NAME}, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return column == WEIGHT_COLUMN ? Integer.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return editable && column == WEIGHT_COLUMN;
            }
        };
        // Each stored id becomes a row. Its weight comes from the info's expressivity map, or from
        // the sample's stored expressivity when the map lacks the id.
        final Map<String, Integer> weights = info.getExpressivityMap();
        for (String id : HPO.deserializePhenotypeIds(info.getFactor(Sample.PHENOTYPES()))) {
            final Integer weight = weights == null ? null : weights.get(id);
            tableModel.addRow(new Object[] {id, phenotypeLabel(id), weight == null ? info.getSample().getPhenotypeExpressivity(id) : weight});
        }
        return tableModel;
    }

    private String phenotypeLabel(String id) {
        // Without an accessor the label is blank; an id the accessor does not know is marked as
        // unrecognized rather than dropped.
        if (hpoAccessor == null) {
            return "";
        }
        final Phenotype phenotype = hpoAccessor.get(id);
        return phenotype == null ? "UNRECOGNIZED ID: " + id : phenotype.getLabel();
    }

    private void addPhenotypeEditor() {
        final JTable table = new JTable(phenotypeTable);
        phenotypeJTable = table;
        table.setFont(LABEL_FONT);
        table.getColumnModel().getColumn(0).setPreferredWidth(90);
        table.getColumnModel().getColumn(1).setPreferredWidth(260);
        table.getColumnModel().getColumn(WEIGHT_COLUMN).setPreferredWidth(60);
        final JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(420, 120));
        add(scroll, "span 2, growx, wrap");
        // The Edit button needs the accessor because the chooser looks phenotypes up through it.
        if (editable && hpoAccessor != null) {
            final JButton edit = new JButton(i18nTranslate("Edit Phenotypes..."));
            edit.setFont(LABEL_FONT);
            edit.addActionListener(e -> choosePhenotypes());
            add(edit, "span 2, left, wrap");
        }
    }

    private void choosePhenotypes() {
        final Window owner = SwingUtilities.getWindowAncestor(this);
        final JDialog dialog = new JDialog(owner, i18nTranslate("Phenotypes"), Dialog.ModalityType.APPLICATION_MODAL);
        // Saving in the chooser replaces the table rows and closes it; cancelling closes it with
        // the table unchanged.
        final PhenotypeChooser chooser = new PhenotypeChooser(hpoAccessor) {
            @Override
            protected void onSave(List<Phenotype> selection) {
                setPhenotypes(selection);
                dialog.dispose();
            }

            @Override
            protected void onCancel() {
                dialog.dispose();
            }
        };
        chooser.setSelection(phenotypeIds().stream().map(hpoAccessor::get).collect(Collectors.toList()));
        dialog.getContentPane().add(chooser);
        dialog.setSize(DialogUtil.getProportionalScreenDimension(0.6, 0.6));
        DialogUtil.center(owner, dialog);
        dialog.setVisible(true);
    }

    /** Phenotypes kept keep their weights; new ones weigh 1. */
    private void setPhenotypes(List<Phenotype> selection) {
        // The weights are read before the rows are cleared, or they would be lost. A table of A:3
        // and B:2 with selection B, C becomes B:2 and C:1, and A is gone.
        final Map<String, Integer> weights = phenotypeWeights();
        phenotypeTable.setRowCount(0);
        for (Phenotype phenotype : selection) {
            phenotypeTable.addRow(new Object[] {phenotype.getId(), phenotype.getLabel(),
                    weights.getOrDefault(phenotype.getId(), DEFAULT_WEIGHT)});
        }
    }

    private List<String> phenotypeIds() {
        final List<String> ids = new ArrayList<>();
        for (int row = 0; row < phenotypeTable.getRowCount(); row++) {
            ids.add((String) phenotypeTable.getValueAt(row, 0));
        }
        return ids;
    }

    private Map<String, Integer> phenotypeWeights() {
        final Map<String, Integer> weights = new LinkedHashMap<>();
        for (int row = 0; row < phenotypeTable.getRowCount(); row++) {
            final Object weight = phenotypeTable.getValueAt(row, WEIGHT_COLUMN);
            // An empty weight cell counts as 1; if an id appears twice, the later row's weight
            // wins.
            weights.put((String) phenotypeTable.getValueAt(row, 0), weight == null ? DEFAULT_WEIGHT : (Integer) weight);
        }
        return weights;
    }

    private void addIscnEditor() {
        // The ISCN text starts from the model's factor, blank when absent, and editing is switched
        // on or off both for the view and for its text area.
        iscnView = new SampleInfoISCNView(model, editable);
        iscnView.getTextArea().setText(valueOf(model.getFactor(Sample.ISCN())));
        iscnView.getTextArea().setEditable(editable);
        add(iscnView, "span 2, growx, wrap");
    }

    /** Lays the editors' values over the panel's model; the sample itself is not touched. */
    private void collectEdits() {
        factorEditors.forEach((name, editor) -> model.updateFactor(name, editor.get()));
        // ISCN is written every time; changedFactors later drops it when it equals the stored
        // value.
        model.updateFactor(Sample.ISCN(), iscnView.getTextArea().getText());
        // Phenotypes are written when the table has rows or the sample already had a value, so
        // removing every phenotype from an existing list is still recorded.
        if (phenotypeTable.getRowCount() > 0 || present(info.getFactor(Sample.PHENOTYPES()))) {
            model.updateFactor(Sample.PHENOTYPES(), HPO.serializePhenotypeIds(phenotypeIds()));
        }
        model.setPhenotypeExpressivity(phenotypeWeights());
    }

    private Map<String, String> changedFactors() {
        final Map<String, String> changes = new LinkedHashMap<>();
        model.getFactors().forEach((name, value) -> {
            // A null value and an empty string count as equal on both sides, so blank fields left
            // unchanged are not reported as changes.
            if (!valueOf(value).equals(valueOf(info.getFactor(name)))) {
                changes.put(name, value);
            }
        });
        return changes;
    }

    private boolean expressivityChanged(Map<String, Integer> weights) {
        final Sample sample = info.getSample();
        // Only ids still in the table are compared; a removed phenotype shows up instead as a
        // PHENOTYPES change, which save also counts as a weight change.
        for (Map.Entry<String, Integer> entry : weights.entrySet()) {
            if (entry.getValue() != sample.getPhenotypeExpressivity(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the changed factors and phenotype weights to the sample, then to the sample info.
     * Returns false when the sample refused them (changed or being edited elsewhere); the user is
     * told why and the edits stay in the panel.
     */
    private boolean save(Window parent, SampleReviewPrivilegesState lockEditPrivs, Fun<Void, Void> reprocess) {
        // An open cell editor holds the typed weight outside the model until stopped; without this
        // the last edit would be missed.
        if (phenotypeJTable != null && phenotypeJTable.isEditing()) {
            phenotypeJTable.getCellEditor().stopCellEditing();
        }
        collectEdits();
        final Map<String, String> changes = changedFactors();
        final Map<String, Integer> weights = phenotypeWeights();
        final boolean weightsChanged = changes.containsKey(Sample.PHENOTYPES()) || expressivityChanged(weights);
        if (changes.isEmpty() && !weightsChanged) {
            // With nothing to write, the dirty state is reset and success returned so the dialog
            // closes; saved stays false, so callers do not refresh.
            model.resetDirtiedInfo();
            return true;
        }
        final Sample sample = info.getSample();
        // Read before writing, so it reflects whether the sample was processed before this save.
        final boolean processed = sample.dnaData().isProcessed();
        try {
            if (!changes.isEmpty()) {
                // Factors are written before weights, each converted to a Scala map as the
                // sample's API expects.
                sample.updateFactors(JavaConversions.mapAsScalaMap(changes));
            }
            if (weightsChanged) {
                sample.storePhenotypeExpressivity(JavaConversions.mapAsScalaMap(weights));
            }
        } catch (CompletionException e) {
            // The model's dirty state is reset, but the widgets keep the edits, so the next save
            // collects them again from scratch.
            model.resetDirtiedInfo();
            DialogUtil.displayMessageDialog(parent, i18nTranslate("The sample info could not be saved."),
                    e.getMessage(), i18nTranslate("Save Failed"));
            return false;
        }
        saved = true;
        // The info is updated only with the factors that changed, and only after the sample
        // accepted them.
        changes.forEach(info::updateFactor);
        if (weightsChanged) {
            info.setPhenotypeExpressivity(weights);
        }
        model.resetDirtiedInfo();
        // For the holder of the review's edit lock, the lock state takes the sample's new version
        // from this save.
        if (lockEditPrivs.isLockedForEditByMe()) {
            lockEditPrivs.updateVersion(sample.getVersion());
        }
        // The prompt appears only when gender or control gender changed on a sample that was
        // processed before this save; declining leaves the change saved without reprocessing.
        if (genderChanged(changes) && processed) {
            final int choice = JOptionPane.showConfirmDialog(parent,
                    i18nTranslate("The sample's gender is used when it is processed. Process the sample again now?"),
                    i18nTranslate("Gender Changed"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                reprocess.eval(null);
            }
        }
        return true;
    }

    private static boolean genderChanged(Map<String, String> changes) {
        // Objects.equals compares the factor names by value and tolerates a null name.
        return changes.keySet().stream().anyMatch(name -> Objects.equals(name, Sample.GENDER())
                || Objects.equals(name, Sample.CONTROL_GENDER()));
    }
}
