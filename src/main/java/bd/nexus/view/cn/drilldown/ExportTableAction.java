/*
 * Asks for a text file, then writes header lines of tab-separated cells, a blank line, and the
 * events table as the table exporter renders it. actionPerformed runs the save dialog and hands
 * the chosen file to writeTable. writeTable opens one UTF-8 writer that writeHeader and the table
 * exporter share. The header reads everything at export time from the objects given to the
 * constructor. Sample facts come from the sample info, sample and organism, and the gene panel
 * from its controller. The filter lines come from the built-in filter's pipeline nodes for each
 * shown event type, with each step's enabled preferences from the preference tree.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.NamedProperty;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PropertyListPreferenceValue;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.RestrictedTextField;
import bd.uiutil.WYSIWYGTableExporter;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Saves the events table as it is shown (visible columns in their order, the shown rows in their
 * order, each cell as rendered) to a tab separated text file, below a header naming the sample,
 * the filters in effect and the selected gene panel. The lock keeps such a file with the sample.
 * Runs on the event thread.
 */
public class ExportTableAction extends AbstractAction {

    /**
     * The only filter offered, since the accept-all filter is switched off in actionPerformed; it
     * holds no state, so all instances share it.
     */
    private static final FileNameExtensionFilter TEXT_FILTER = new FileNameExtensionFilter("Text (*.txt)", "txt");

    /**
     * References kept for the life of the action; each export reads the state of these objects
     * when it runs, not when the action was built.
     */
    private final SampleInfo sampleInfo;
    private final Sample sample;
    private final SampleTypeModel sampleTypeModel;
    private final SelectableTablePanel tablePanel;
    private final BuiltinFilter builtinFilter;
    private final PrefTree prefs;
    private final GenePanelController panelController;
    private final OrganismInfo organism;
    /**
     * When true the header gets a Linked Samples line and steps that filter on linked samples are
     * listed; when false those steps are left out.
     */
    private final boolean isLinkedProband;

    public ExportTableAction(SampleInfo sampleInfo, Sample sample, SampleTypeModel sampleTypeModel, SelectableTablePanel tablePanel,
                             BuiltinFilter builtinFilter, PrefTree prefs, GenePanelController panelController, OrganismInfo organism,
                             boolean isLinkedProband) {
        // The action's name is the translated label; the tooltip set below is not translated.
        super(I18nNavigationBarLabels.translate("Export Table"));
        this.sampleInfo = sampleInfo;
        this.sample = sample;
        this.sampleTypeModel = sampleTypeModel;
        this.tablePanel = tablePanel;
        this.builtinFilter = builtinFilter;
        this.prefs = prefs;
        this.panelController = panelController;
        this.organism = organism;
        this.isLinkedProband = isLinkedProband;
        putValue(SHORT_DESCRIPTION, "Saves the events table as shown to a text file");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Proposes the sample name plus " events" as the file name, with every restricted
        // character turned into '_' by fileNameOf.
        BdAdvancedFileChooser chooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Export Table", fileNameOf(sampleInfo.getSampleName() + " events"), false);
        chooser.setMultiSelectionEnabled(false);
        // With accept-all off and the text filter selected, the dialog offers only .txt files.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(TEXT_FILTER);
        chooser.setFileFilter(TEXT_FILTER);
        // Null means the user cancelled, so nothing is written.
        File file = chooser.selectOutputFile(tablePanel);
        if (file == null) {
            return;
        }
        try {
            writeTable(file);
        } catch (IOException ex) {
            // Wrapped unchecked because actionPerformed cannot throw IOException; the write is not
            // retried.
            throw new CompletionException(ex);
        }
    }

    /**
     * Can be called without the dialog. Files.newBufferedWriter creates the file or truncates an
     * existing one. Try-with-resources closes it even when writing fails, which may leave a partly
     * written file.
     */
    public void writeTable(File file) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writeHeader(writer);
            // The blank line separates the header lines from the table's first row.
            writer.write("\n");
            new WYSIWYGTableExporter(tablePanel.getTable()).writeTableAsYouSee(writer);
        }
    }

    /**
     * Lines come in a fixed order: sample facts, export time and preference set, gene panel, shown
     * event types, one line per active filter step, then any text search.
     */
    private void writeHeader(Writer writer) throws IOException {
        writeLine(writer, "Sample", sampleInfo.getSampleName());
        // Display Name appears only when it differs from the sample name, so equal names give a
        // single Sample line.
        if (!sample.getDisplayName().equals(sampleInfo.getSampleName())) {
            writeLine(writer, "Display Name", sample.getDisplayName());
        }
        writeLine(writer, "Sample Type", sampleTypeModel.getLabel());
        // Species and build share one cell, joined by a space.
        writeLine(writer, "Genome Build", organism.species() + " " + organism.build());
        writeLine(writer, "Sample Version", String.valueOf(sampleInfo.getSampleVersion()));
        if (isLinkedProband) {
            writeLine(writer, "Linked Samples", "Proband with linked parents");
        }
        // Local time to the second in the JVM's default time zone, then " by " and the current
        // user's name, all in one cell.
        writeLine(writer, "Exported", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " by " + NexusUser.user().name());
        // Names the preference set that the filter lines below are read from.
        writeLine(writer, "Review Preferences", prefs.getCurrentStorageIdentifier().getDisplayLabel());

        GenePanel panel = panelController.getSelectedPanel();
        // With no panel selected neither gene panel line is written. The first line has four
        // cells: label, panel name, whether the table is filtered by the panel, and a count such
        // as "12 of 40 panel events shown".
        if (panel != null) {
            writeLine(writer, "Gene Panel", panel.getName(),
                    panelController.isFilteringByPanel() ? "Showing only events overlapping the panel" : "Not filtering by the panel",
                    panelController.getShownEventsCount() + " of " + panelController.getAllEventsCount() + " panel events shown");
            // Genes in the order the panel returns them, joined by ", ".
            writeLine(writer, "Panel Genes", String.join(", ", panel.getGenes()));
        }

        // An EnumSet iterates in CallType declaration order, so the Show Events list and the
        // filter lines follow that order whatever order the types were switched on in.
        EnumSet<CallDetails.CallType> shown = prefs.getVisibleEventTypes();
        List<String> shownLabels = new ArrayList<>();
        for (CallDetails.CallType type : shown) {
            shownLabels.add(typeLabel(type));
        }
        writeLine(writer, "Show Events", String.join(", ", shownLabels));
        for (CallDetails.CallType type : shown) {
            for (AbstractPipelineNode node : pipelineNodes(type)) {
                // Skipped are bypassed steps, steps that report they cannot filter events, and
                // linked-sample steps when isLinkedProband is false.
                if (node.isBypassed() || !node.mightFilterEvents() || (node instanceof AbstractLinkedSampleFilter && !isLinkedProband)) {
                    continue;
                }
                // One line per step, e.g. "Copy Number Filter", the step's name, and its enabled
                // settings; a step without settings gets an empty third cell.
                writeLine(writer, typeLabel(type) + " Filter", node.getName(), settings(node));
            }
        }
        Object search = prefs.getNamedFilterPreference(EventFilterPref.STRING_SEARCH).getValue();
        // Written only when the search value's text form is non-empty.
        if (!String.valueOf(search).isEmpty()) {
            writeLine(writer, "Text Search", String.valueOf(search));
        }
    }

    private List<AbstractPipelineNode> pipelineNodes(CallDetails.CallType type) {
        // Any type other than CN, SNP and SEQVAR falls through to the structural-variant nodes.
        switch (type) {
            case CN:
                return builtinFilter.getCNPipelineNodes();
            case SNP:
                return builtinFilter.getSNPPipelineNodes();
            case SEQVAR:
                return builtinFilter.getSeqVarPipelineNodes();
            default:
                return builtinFilter.getSvPipelineNodes();
        }
    }

    private static String typeLabel(CallDetails.CallType type) {
        // Uses the same fallthrough as pipelineNodes, so each label stays paired with its node
        // list.
        switch (type) {
            case CN:
                return "Copy Number";
            case SNP:
                return "Allelic Event";
            case SEQVAR:
                return "Sequence Variant";
            default:
                return "Structural Variant";
        }
    }

    /**
     * The settings of the step that are switched on, as the filter panel shows them checked:
     * "Remove events seen more than 3 times; ...".
     */
    private String settings(AbstractPipelineNode node) {
        // A step that is not preference controlled has no settings to list.
        if (!(node instanceof PreferenceControlledNode)) {
            return "";
        }
        List<String> settings = new ArrayList<>();
        for (EventFilterPreference<?> pref : prefs.getNamedFilterPreferences(((PreferenceControlledNode) node).getPreferenceNames())) {
            // Null entries and disabled preferences are left out; when none remain the join gives
            // an empty string.
            if (pref != null && pref.isEnabled()) {
                settings.add(settingText(pref));
            }
        }
        return String.join("; ", settings);
    }

    /**
     * Text of one enabled preference, chosen by its class. A number value gives name, value and an
     * optional unit; display name "Minimum size", value 5.0 and unit "kb" give "Minimum size 5.0
     * kb". A property list gives the names of its true properties. An enum or non-empty string
     * gives "Name: value", and anything else gives only the name.
     */
    private static String settingText(EventFilterPreference<?> pref) {
        Object value = pref.getValue();
        if (pref instanceof DoubleFilterValue) {
            return withUnit(pref.getDisplayName() + " " + value, ((DoubleFilterValue) pref).getUnit());
        }
        if (pref instanceof LongFilterValue) {
            return withUnit(pref.getDisplayName() + " " + value, ((LongFilterValue) pref).getUnit());
        }
        if (pref instanceof PropertyListPreferenceValue) {
            List<String> checked = new ArrayList<>();
            for (NamedProperty<?> property : ((PropertyListPreferenceValue<?>) pref).getValue()) {
                // Only values equal to Boolean.TRUE count; null and non-Boolean values are never
                // listed.
                if (Boolean.TRUE.equals(property.get())) {
                    checked.add(property.getName());
                }
            }
            return pref.getDisplayName() + ": " + String.join(", ", checked);
        }
        // An empty string falls through to the bare display name.
        if (value instanceof Enum || (value instanceof String && !((String) value).isEmpty())) {
            return pref.getDisplayName() + ": " + value;
        }
        return pref.getDisplayName();
    }

    private static String withUnit(String text, String unit) {
        // A null or empty unit adds nothing, so the text never ends in a space.
        return unit == null || unit.isEmpty() ? text : text + " " + unit;
    }

    /**
     * Joins cells with tabs and ends the line with "\n". A null cell becomes empty, and tabs, CR
     * and LF inside a cell become spaces, so cells "Sample" and "A\tB" give "Sample\tA B\n".
     */
    private static void writeLine(Writer writer, String... cells) throws IOException {
        List<String> cleaned = new ArrayList<>(cells.length);
        for (String cell : cells) {
            cleaned.add(cell == null ? "" : cell.replaceAll("[\t\r\n]", " "));
        }
        writer.write(String.join("\t", cleaned));
        writer.write("\n");
    }

    /**
     * Characters that file systems refuse become '_'.
     */
    private static String fileNameOf(String name) {
        // Checks each character alone as a one-character string and maps it to exactly one
        // character, so the result has the input's length.
        StringBuilder result = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            result.append(RestrictedTextField.containsRestrictedCharacters(String.valueOf(c)) ? '_' : c);
        }
        return result.toString();
    }
}
