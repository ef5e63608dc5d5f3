/*
 * Builds the "Template Report" button with a drop-down arrow for the sample drill-down view, and
 * turns a chosen Word template into a saved .docx report. createTemplateReportButton creates the
 * action and calls createButtonDropdown, which preselects the first template model, disables the
 * action and makes each menu item select its template and fire the action. The action checks
 * guideline completeness and marked events, asks for an output file, collects sample values,
 * images and the marked rows into a TemplateReportGenerator, and runs it in a BdProgresslessWorker
 * behind a progress monitor. The action and the arrow stay disabled until
 * signalProbeLoadingFinished is called and a template model is set.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.FileUtil;
import bd.common.util.StringUtil;
import bd.domainentities.core.MissingReportException;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.TemplateReportModel;
import bd.nexus.admin.templateReport.SampleTags;
import bd.nexus.admin.templateReport.TemplateImages;
import bd.nexus.admin.templateReport.TemplateReportGenerator;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.sampleinfo.BamProcessingStat;
import bd.nexus.view.cn.drilldown.sampleinfo.BamQCStats;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.UIResources;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.ui.BrowserControl;
import legacy.bd.util.CompletionException;

import lombok.Value;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;
import org.jdesktop.swingx.renderer.StringValues;

class TemplateReportSelector {

    /**
     * Shown only when the chosen template contains event tags and no table row is marked.
     */
    private static final String MISSING_EVENTS_MESSAGE =
            "Please select one or more events before generating the Word Report.";

    private final SampleTypeModel sampleType;
    private final SampleDrillDownWindow sampleDrillDownWindow;
    private final SampleInfo sampleInfo;
    private final Sample sample;
    /**
     * Set in createTemplateReportButton; the menu listeners built in createButtonDropdown read
     * this field and templateReportAction, so the button must be created before the menu.
     */
    private NavigationButton templateReportButton;
    private Action templateReportAction;
    /**
     * The template currently chosen in the drop-down. It stays null when the sample type has no
     * template models, and the action dereferences it without a check, so the action is only
     * enabled when it is non-null.
     */
    private TemplateReportModel templateReportModel;

    TemplateReportSelector(
            SampleInfo sampleInfo,
            Sample sample,
            SampleTypeModel sampleType,
            SampleDrillDownWindow sampleDrillDownWindow
    ) {
        this.sampleInfo = sampleInfo;
        this.sample = sample;
        this.sampleType = sampleType;
        this.sampleDrillDownWindow = sampleDrillDownWindow;
    }

    JPanel createTemplateReportButton(SelectableTablePanel tableView) {

        JPanel containerPanel = new JPanel();
        containerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        // Fired by a button click or by choosing a menu item, and in both cases it uses whatever
        // templateReportModel holds at that moment.
        templateReportAction = new AbstractAction(I18nNavigationBarLabels.translate("Template Report")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // check for guideline selection
                if (templateReportModel.hasGuidelineVariantsTag() && !guidelinesReadyForExport()) {
                    // The dialog is parented to the window that contains the drill-down view. Any
                    // answer other than OK, including closing the dialog, aborts the report.
                    int selection = JOptionPane.showConfirmDialog(
                            SwingUtilities.getWindowAncestor(sampleDrillDownWindow),
                            "Detected/Not Detected Guideline selection is incomplete for this report. Continue to generate report?",
                            "Guideline Selection Incomplete",
                            JOptionPane.OK_CANCEL_OPTION
                    );
                    if (selection != JOptionPane.OK_OPTION) {
                        return;
                    }
                }
                List<Integer> selectedEvents = getSelectedEvents(tableView);
                // An empty selection blocks only templates that have event tags; other templates
                // go ahead with an empty event list.
                if (selectedEvents.isEmpty() && templateReportModel.hasEventTags()) {
                    JOptionPane.showMessageDialog(sampleDrillDownWindow, MISSING_EVENTS_MESSAGE);
                } else {
                    createTemplateReport(tableView, sampleType.getFactorNames(), selectedEvents);
                }
            }
        };

        templateReportButton = new NavigationButton(templateReportAction, "template_report");
        containerPanel.add(templateReportButton);
        // The arrow is added after the button, so the centred FlowLayout places it directly to the
        // right of the button.
        createButtonDropdown(containerPanel);

        return containerPanel;
    }

    private void createTemplateReport(
            SelectableTablePanel tableView,
            String[] sampleTypeFactorNames,
            List<Integer> selectedEvents
    ) {
        SelectedReportOutput selectedReportOutput = getSelectedOutputFile();
        // A null file means the chooser was cancelled, and then nothing else happens.
        if (selectedReportOutput.getReportOutputFile() != null) {
            // Images are rendered here, before the worker starts, and only for templates that ask
            // for them.
            TemplateImages templateImages = createTemplateImages();
            SampleCallModel tableModel = tableView.sampleCallModel;
            TemplateReportGenerator generator = new TemplateReportGenerator(
                    tableModel,
                    tableModel.getColumnManager(),
                    selectedEvents,
                    getSampleLevelMap(sampleTypeFactorNames),
                    sampleDrillDownWindow.getOrganism(),
                    sampleDrillDownWindow.getGuidelineVariants(),
                    templateImages
            );

            exportReport(generator, selectedReportOutput.getReportOutputFile(), selectedReportOutput.isOpeningAfterGeneration());
        }
    }

    /**
     * Each image is rendered only when its tag occurs in the template; images for missing tags are
     * left unset in the builder.
     */
    private TemplateImages createTemplateImages() {
        TemplateImages.TemplateImagesBuilder builder = TemplateImages.builder();

        if (templateReportModel.hasCircosTag()) {
            builder.circosImage(sampleDrillDownWindow.createCircosImage());
        }

        if (templateReportModel.hasGenomicScarsTag()) {
            builder.genomicScarsImage(sampleDrillDownWindow.createGenomicScarsImage());
        }

        if (templateReportModel.hasIdeogramTag()) {
            builder.ideogramImage(sampleDrillDownWindow.createIdeogramImage());
        }

        if (templateReportModel.hasWholeGenomeTag()) {
            builder.wholeGenomeImage(sampleDrillDownWindow.createWholeGenomeImage());
        }

        return builder.build();
    }

    private void exportReport(TemplateReportGenerator generator, File reportOutputFile, boolean shouldOpenFile) {

        // The monitor uses 0 delays so it pops up at once, and it is switched to indeterminate
        // once the worker has started.
        ProgressMonitor monitor = new ProgressMonitor(sampleDrillDownWindow, "Creating report", "", 1, 1);
        monitor.setMillisToDecideToPopup(0);
        monitor.setMillisToPopup(0);
        // build produces the document from the template stream, use writes it or skips it when
        // cancelled, and failed only closes the monitor.
        BdProgresslessWorker<XWPFDocument> reportWorker = new BdProgresslessWorker<>() {

            @Override
            protected XWPFDocument build() {
                // try-with-resources closes the template stream once generation ends, whether it
                // succeeded or threw.
                try (InputStream input = getTemplateStream()) {
                    return generator.createReport(input);

                } catch (IOException | XmlException e) {
                    // Checked IO and XML errors are rethrown as CompletionException with their
                    // message attached.
                    throw new CompletionException("Error creating the report: " + e.getMessage());
                }
            }

            @Override
            protected void use(XWPFDocument reportDocx) {
                // The cancel flag is read before close() so that a cancel pressed during
                // generation still stops the file from being written.
                boolean canceled = monitor.isCanceled();
                monitor.close();

                if (!canceled) {
                    try (FileOutputStream outputStream = new FileOutputStream(reportOutputFile)) {
                        reportDocx.write(outputStream);
                        // The document is closed only after its bytes are written to the output
                        // file.
                        reportDocx.close();

                        // open the newly created file
                        if (shouldOpenFile) {
                            // The canonical path is turned into a file URI so BrowserControl can
                            // open the saved report with the system handler.
                            BrowserControl.displayURL(new File(reportOutputFile.getCanonicalPath()).toURI().toString());
                        } else {
                            JOptionPane.showMessageDialog(
                                    sampleDrillDownWindow,
                                    "Report has been successfully generated."
                            );
                        }
                    } catch (IOException ioe) {
                        throw new CompletionException("Error saving the report: " + ioe.getMessage());
                    }
                }
            }
            @Override
            protected void failed(RuntimeException exception) {
                monitor.close(); // only close the monitor; super.failed() is not called
            }
        };
        reportWorker.start();
        monitor.setIndeterminate(true);
    }

    private InputStream getTemplateStream() {
        InputStream templateInput;
        try {
            // The template is looked up by the model id as a string, through the sample type's
            // store.
            templateInput = sampleType.getSt().streamReportTemplate(templateReportModel.getId().toString())
                    .toStreamable().inputStream();
            return templateInput;
        } catch (MissingReportException e) {
            String errorMessage = "The selected report template "
                    + "\"" + templateReportModel.getName() + "\""
                    + " is no longer associated with the sample type, "
                    + "check with your VIA administrator or select a different template.";
            throw new CompletionException(errorMessage);
        }
    }

    /**
     * Walks the rows in view order and converts each one to its model index, so sorting or
     * filtering the table does not change which events are found. For example, if view row 0 maps
     * to model row 5 and that row is marked, the result is [5]. SV rows are checked through
     * SvEventDetails and all other rows through the CallDetails eventMarked flag.
     */
    private List<Integer> getSelectedEvents(SelectableTablePanel tableView) {
        List<Integer> selectedEvents = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < tableView.getTable().getRowCount(); rowIndex++) {
            int modelIndex = tableView.getTable().convertRowIndexToModel(rowIndex);

            if (tableView.sampleCallModel.isSvEvent(modelIndex)) {
                SvEventDetails svEventDetails = tableView.sampleCallModel.getSvEvent(modelIndex);
                if (svEventDetails.isEventMarked()) {
                    selectedEvents.add(modelIndex);
                }
            } else {
                CallDetails det = tableView.sampleCallModel.getDetail(modelIndex);
                if (det.eventMarked) {
                    selectedEvents.add(modelIndex);
                }
            }
        }
        return selectedEvents;
    }

    private SelectedReportOutput getSelectedOutputFile() {
        // The default file name comes from the sample's Word Report File Name factor. An empty or
        // missing value falls back to the sample name silently, while an invalid one falls back
        // after a warning dialog.
        String defaultReportName = sampleInfo.getFactor(Sample.WORD_REPORT_FILE_NAME());
        if (StringUtil.emptyOrNull(defaultReportName)) {
            defaultReportName = sample.name();
        }

        else if (!FileUtil.isValidFilePath(defaultReportName, "docx")) {
            displayInvalidReportNameDialog();
            defaultReportName = sample.name();
        }

        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle("Select Output file");
        // The extension is added here, so a factor value of "Report_A" is offered as
        // "Report_A.docx".
        chooser.setSelectedFile(new File(defaultReportName + "." + "docx"));
        FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("Word (docx)", "docx");
        chooser.addChoosableFileFilter(defaultFilter);
        chooser.setFileFilter(defaultFilter);
        // The chooser allows only a single .docx file and no "all files" filter. It sanitizes the
        // name and shows an open-after-save checkbox that starts ticked.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setShouldSanitize(true);
        chooser.attachOpenAfterSaveAccessory();
        chooser.setOpenAfterSaveCb(true);

        // selectOutputFile may give null on cancel, and createTemplateReport checks for that.
        return new SelectedReportOutput(chooser.selectOutputFile(sampleDrillDownWindow), chooser.shouldOpenAfterSave());
    }

    @Value
    private static class SelectedReportOutput {
        File reportOutputFile;
        boolean openingAfterGeneration;
    }

    private void displayInvalidReportNameDialog() {
        JOptionPane.showMessageDialog(
                sampleDrillDownWindow,
                "'Word Report File Name' attribute contains a " +
                        "character that cannot be used in a file name. \n" +
                        "The sample name will be used as the default report name."
        );
    }

    /**
     * An empty guideline table counts as not ready, so a template with a guideline tag still
     * prompts the user when there are no guideline rows.
     */
    private boolean guidelinesReadyForExport() {
        GuidelineVarsTableData data = sampleDrillDownWindow.getGuidelineVariants();

        if (!data.getRows().isEmpty()) {
            return !data.hasIncompleteValues();
        }
        return false;
    }

    /**
     * Sample-type factors are written first and the fixed keys after them. A factor that shares a
     * name with a fixed key, such as "Build", is therefore replaced by the fixed value.
     */
    private Map<String, String> getSampleLevelMap(String[] sampleTypeFactorNames) {
        Map<String, String> sampleValuesMap = new HashMap<>();
        for (String factor : sampleTypeFactorNames) {
            String factorValue = sampleInfo.getFactor(factor);
            sampleValuesMap.put(factor, factorValue);
        }

        // Sample-level information to make available to Word template
        sampleValuesMap.put("SampleId", sample.name());
        sampleValuesMap.put("Build", sampleInfo.getBuild());
        sampleValuesMap.put("Platform", sampleType.getPlatform());
        sampleValuesMap.put("Test Type", sampleType.getTestType().stringValue);
        sampleValuesMap.put("Selected Panel", sampleDrillDownWindow.getSelectedGenePanel());

        // add HRD metrics
        addHrdValuesToMap(sampleValuesMap);
        addProcessingSettingsToMap(sampleValuesMap);

        // Additional NGS/OGM metrics
        if (sampleType.isNGSSampleClass() || sampleType.isOgmType()) {
            addNgsOgmProcSettingsToMap(sampleValuesMap);
        }

        return sampleValuesMap;
    }

    /**
     * Each of the four HRD keys is always written, with an empty string when the data is missing,
     * so every template placeholder gets a value. A NaN %gLOH counts as missing, and region and
     * breakpoint lists are joined with ", ".
     */
    private void addHrdValuesToMap(Map<String, String> sampleValuesMap) {
        HrdRegionsAndBreakpoints hrdInfo = sampleInfo.getHrdRegionsAndBreakpoints();
        double percentGLoh = hrdInfo.getPercentGLOH();

        if (!Double.isNaN(percentGLoh)) {
            sampleValuesMap.put("%gLOH", StringValues.NUMBER_TO_STRING.getString(hrdInfo.getPercentGLOH()));
        } else {
            sampleValuesMap.put("%gLOH", "");
        }

        if (hrdInfo.hasLstInfo()) {
            sampleValuesMap.put("LST breakpoints", hrdInfo.getLstBreakpointsView(", "));
        } else {
            sampleValuesMap.put("LST breakpoints", "");
        }

        if (hrdInfo.hasLohInfo()) {
            sampleValuesMap.put("HRD-LOH regions", hrdInfo.getLohRegionsView(", "));
        } else {
            sampleValuesMap.put("HRD-LOH regions", "");
        }

        if (hrdInfo.hasTaiInfo()) {
            sampleValuesMap.put("TAI regions", hrdInfo.getTaiRegionsView(", "));
        } else {
            sampleValuesMap.put("TAI regions", "");
        }
    }

    /**
     * A null quality becomes an empty string. For the percentages, a negative value means
     * unavailable, so -1 gives "" while 0 is formatted as "0".
     */
    private void addProcessingSettingsToMap(Map<String, String> sampleValuesMap) {
        Float quality = sampleInfo.getQuality();
        if (quality != null) {
            sampleValuesMap.put("CN Quality", StringValues.NUMBER_TO_STRING.getString(quality));
        } else {
            sampleValuesMap.put("CN Quality", "");
        }

        Float snpQuality = sampleInfo.getSnpQuality();
        if (snpQuality != null) {
            sampleValuesMap.put("BAF Quality", StringValues.NUMBER_TO_STRING.getString(snpQuality));
        } else {
            sampleValuesMap.put("BAF Quality", "");
        }

        float cnvPercent = sampleInfo.getCNVPercent();
        if (cnvPercent >= 0) {
            sampleValuesMap.put("%CNV", StringValues.NUMBER_TO_STRING.getString(cnvPercent));
        } else {
            sampleValuesMap.put("%CNV", "");
        }

        float aohPercent = sampleInfo.getAOHPercent();
        if (aohPercent >= 0) {
            sampleValuesMap.put("%AOH", StringValues.NUMBER_TO_STRING.getString(aohPercent));
        } else {
            sampleValuesMap.put("%AOH", "");
        }
    }

    private void addNgsOgmProcSettingsToMap(Map<String, String> sampleValuesMap) {
        BamQCStats bamQCProcStatus = new BamQCStats(sampleInfo.getBamProcessingStats());

        // put BAM existing QC metrics
        Map<String, String> bamQCMap = bamQCProcStatus.getDefinedFormattedNameValueStrings("%.2f");
        sampleValuesMap.put("%Nonusable Reads", bamQCMap.getOrDefault("%Nonusable Reads", ""));
        sampleValuesMap.put("%Invalid Reads", bamQCMap.getOrDefault("%Invalid Reads", ""));
        sampleValuesMap.put("%Low Quality Reads", bamQCMap.getOrDefault("%Low Quality Reads", ""));
        sampleValuesMap.put("%Low Quality Bases", bamQCMap.getOrDefault("%Low Quality Bases", ""));

        // put BAM processing stats
        Map<String, String> bamProcessingStats = new HashMap<>();
        List<BamProcessingStat> bamProcessingStatList =
                BamProcessingStat.mapToFormattedList(sampleInfo.getBamProcessingStats());
        // The stats are keyed by name, and a later stat with the same name replaces an earlier
        // one.
        for (BamProcessingStat stat : bamProcessingStatList) {
            bamProcessingStats.put(stat.name, stat.value);
        }

        // Every tag in BAM_PROCESSING_STAT_TAGS gets an entry, with "" for each stat this sample
        // lacks.
        for (String bamProcessingStat : SampleTags.BAM_PROCESSING_STAT_TAGS) {
            sampleValuesMap.put(
                    bamProcessingStat, bamProcessingStats.getOrDefault(bamProcessingStat, "")
            );
        }
    }

    /**
     * Builds a radio menu with one item per template model; the ButtonGroup keeps only one item
     * checked. Choosing an item switches the template, updates the button tooltip and fires the
     * action at once, so the choice also starts generating the report.
     */
    private void createButtonDropdown(JPanel containerPanel) {

        // use a single element array to allow it to be mutated in lambda
        //
        // the clicked boolean starts true allowing the first click, however
        // when the popup menu appears, a mouse event is delivered which would
        // dismiss the menu.  This boolean is then set to false so the user event
        // from the last click to create the menu would not be processed before
        // the PopupMenuListener#popupMenuWillBecomeInvisible is fired. When
        // the menu becomes invisible the clicked boolean is set back to true
        // on the Swing event thread
        final boolean[] clicked = {true};

        JPopupMenu reportMenu = new JPopupMenu();
        ButtonGroup buttonGroup = new ButtonGroup();

        for (TemplateReportModel m : sampleType.getTemplateReportModels()) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(m.getName());
            buttonGroup.add(menuItem);
            menuItem.addActionListener(actionEvent -> {
                templateReportModel = m;
                templateReportButton.setToolTipText(templateReportModel.getName());
                templateReportAction.actionPerformed(actionEvent);
            });
            reportMenu.add(menuItem);
        }

        // Select first item in the list
        if (reportMenu.getComponentCount() > 0) {
            JRadioButtonMenuItem item0 = (JRadioButtonMenuItem) reportMenu.getComponent(0);
            item0.setSelected(true);
            templateReportModel = sampleType.getTemplateReportModels().get(0);
        }

        createReportMenuListeners(clicked, reportMenu, containerPanel, templateReportAction, templateReportButton);

    }

    /**
     * Adds a clickable arrow label that opens the template menu just below and left of the button
     * (offset -20, 20). The arrow also follows the action's enabled state.
     */
    private void createReportMenuListeners(
            boolean[] clicked,
            JPopupMenu reportMenu,
            JPanel containerPanel,
            Action action,
            NavigationButton btn
    ) {
        Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
        JLabel arrowDisplay = new JLabel(arrow);

        MouseListener click = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The menu opens only while the action is enabled and no earlier menu is still
                // closing.
                if (action.isEnabled() && clicked[0]) {
                    // The flag is cleared before show() so the mouse event that dismisses the menu
                    // cannot reopen it right away.
                    clicked[0] = false;
                    reportMenu.show(btn, -20, 20);
                }
            }
        };

        // set label as disabled till the action is enabled
        action.setEnabled(false);
        reportMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // The flag is reset with invokeLater so that the dismissing click is processed
                // first, while the flag is still false.
                SwingUtilities.invokeLater(() -> clicked[0] = true);
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                SwingUtilities.invokeLater(() -> clicked[0] = true);
            }
        });
        arrowDisplay.addMouseListener(click);
        arrowDisplay.setSize(new Dimension(16, 16));
        arrowDisplay.setBorder(new EmptyBorder(0, -3, 0, 0));
        // The arrow starts disabled to match the action, which was disabled just above.
        arrowDisplay.setEnabled(false);

        // Only changes to the "enabled" property are copied to the arrow, so enabling the action
        // also enables the menu arrow.
        action.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("enabled")) {
                boolean enabled = (boolean) evt.getNewValue();
                arrowDisplay.setEnabled(enabled);
            }
        });

        containerPanel.add(arrowDisplay);
    }

    /**
     * Enables the action, and through the property listener the arrow, but only after a template
     * model was preselected; before this call the report cannot be started.
     */
    void signalProbeLoadingFinished() {
        if (templateReportModel != null) {
            templateReportAction.setEnabled(true);
        }
    }
}
