/*
 * Gathers the marked copy-number calls and SV events visible in a drilldown table, builds their
 * ISCN nomenclature on a background worker and shows it in a modal dialog that can save it to the
 * sample. While auto-disable is on, the action listens to the table's row sorter and re-checks for
 * marked rows on every change except a pure re-sort, but an enable request only takes effect once
 * finishProbes has run. The dialog first shows a placeholder, then the worker's use step swaps in
 * the text with Save and Close buttons. Saving hands the text to a SampleInfoIscnSubmitter, asking
 * first when the sample already has an ISCN value.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

import scala.Option;

class ShowIscnAction extends AbstractAction implements RowSorterListener {

    private final Sample sample;
    private final SampleCallModel sampleCallModel;
    private final JTable table;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final SampleInfoIscnSubmitter iscnSubmitter;
    private final Component parentComponent;

    /**
     * Remembers an enable request made before probes were loaded, so finishProbes can apply it
     * once and then clear it.
     */
    private boolean enableAfterProbes = false;
    /**
     * Set only by finishProbes and never reset here, so after that point every enable request
     * takes effect at once.
     */
    private boolean probesLoaded = false;

    private static final String ISCN_SAVE_CONFIRM_MSG = "Are you sure you want to overwrite the ISCN?";

    ShowIscnAction(Sample sample, SampleCallModel sampleCallModel, JTable table,
                   SampleInfo sampleInfo,
                   SampleReviewPrivilegesState lockEditPrivs, Component parent) {
        this.sample = sample;
        this.sampleCallModel = sampleCallModel;
        this.table = table;

        this.lockEditPrivs = lockEditPrivs;
        this.iscnSubmitter = new SampleInfoIscnSubmitter(sampleInfo, lockEditPrivs);
        this.parentComponent = parent;
        // Starts disabled; only setAutoDisableOn, a row sorter change or finishProbes can enable
        // it.
        setEnabled(false);
    }

    @Override
    public void sorterChanged(final RowSorterEvent e) {
        // A sort-order change only reorders the visible rows, so the set of marked rows cannot
        // change; filter and model changes need a recount.
        if (e.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) {
            enableAfterProbesLoaded(hasMarkedEvents());
        }
    }

    /**
     * Requires the table to have a row sorter, otherwise getRowSorter returns null and this
     * throws; turning auto-disable off enables the action whatever the marks or probe state.
     */
    void setAutoDisableOn(boolean on) {
        if (on) {
            table.getRowSorter().addRowSorterListener(this);
            enableAfterProbesLoaded(hasMarkedEvents());
        } else {
            table.getRowSorter().removeRowSorterListener(this);
            setEnabled(true);
        }
    }


    /**
     * Walks view rows only, so rows hidden by the sorter's filter never count, and stops at the
     * first marked row; sequence-variant calls are skipped, the same rule actionPerformed uses
     * when it collects rows.
     */
    private boolean hasMarkedEvents() {
        boolean foundMarkedEvents = false;
        for (int row = 0; row < table.getRowCount() && !foundMarkedEvents; row++) {
            int modelIndex = table.convertRowIndexToModel(row);
            if (sampleCallModel.isSvEvent(modelIndex)) {
                SvEventDetails svEventDetails = sampleCallModel.getSvEvent(modelIndex);
                if (svEventDetails.isEventMarked()) {
                    foundMarkedEvents = true;
                }
            } else {
                CallDetails details = sampleCallModel.getDetail(modelIndex);
                if (details.callType != CallDetails.CallType.SEQVAR && details.eventMarked) {
                    foundMarkedEvents = true;
                }
            }
        }
        return foundMarkedEvents;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        // Collect the marked calls and SV events in table view order.
        List<CallDetails> details = new ArrayList<>(table.getRowCount());
        List<SvEventDetails> svDetails = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            final int index = table.convertRowIndexToModel(row);
            if (sampleCallModel.isSvEvent(index)) {
                SvEventDetails svEventDetails = sampleCallModel.getSvEvent(index);
                if (svEventDetails.isEventMarked()) {
                    svDetails.add(svEventDetails);
                }
            } else {
                CallDetails detail = sampleCallModel.getDetail(index);
                if (detail.callType != CallDetails.CallType.SEQVAR &&
                        detail.eventMarked) {
                    details.add(detail);
                }
            }
        }

        // Placeholder content shown while the worker runs; use() later removes it from the content
        // pane.
        final JTextPane pane = new JTextPane();
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.setText("<h3><center>Rendering ISCN...</center></h3>");

        final Window parentWindow = SwingUtilities.getWindowAncestor(parentComponent);
        final JDialog dialog = new JDialog(parentWindow);
        dialog.getContentPane().add(pane);
        dialog.setSize(DialogUtil.getProportionalScreenDimension(0.5f, 0.4f));


        DialogUtil.center(parentWindow, dialog);
        dialog.setTitle("ISCN of " + sample.getDisplayName());

        dialog.setModal(true);

        // The worker must start before setVisible, because setVisible on a modal dialog blocks
        // until the dialog is closed.
        renderIscnDataLater(details, svDetails, dialog);
        dialog.setVisible(true);
    }


    void finishProbes() {
        probesLoaded = true;
        if (enableAfterProbes) {
            setEnabled(true);
            enableAfterProbes = false;
        }
    }

    /**
     * Disabling always applies at once, while enabling waits for probes; for example, marked rows
     * before probes load set the flag and leave the action disabled until finishProbes enables it.
     */
    private void enableAfterProbesLoaded(boolean state) {
        enableAfterProbes = state;
        if (probesLoaded || !state) {
            setEnabled(state);
        }
    }

    private void renderIscnDataLater(final List<CallDetails> filteredCalls, final List<SvEventDetails> svDetails,
                                     final JDialog dialog) {

        final BdProgresslessWorker<String> worker = new BdProgresslessWorker<String>() {

            // Whether the sample has probes on the Y pseudoautosomal region is read once, when the
            // worker is created.
            private final CallDetailsNomenclature callDetailsNomenclature = new
                    CallDetailsNomenclature(sampleCallModel.hasProbesOnYPar());

            @Override
            protected String build() {
                final Option<FileProcessingType> fopt = FileProcessingTypes.getFileProcessingType(sample.dnaData());
                // The name is null when no processing type is defined or the Option holds null.
                final String fileProcTypeName = fopt.isDefined() && fopt.get() != null ? fopt.get().getName() : null;
                final boolean areCnvFromNgs = FileProcessingTypes.ngsBuiltinTypesList().contains(fileProcTypeName);
                final boolean areCnvFromOgm = FileProcessingTypes.ogmBuiltinTypesList().contains(fileProcTypeName);

                final String iscnNoms;
                OrganismInfo organismInfo = sampleCallModel.organism;
                // NGS built-in types use the sequencing nomenclature; every other type, OGM
                // included, uses the array nomenclature with the OGM flag passed through.
                if (areCnvFromNgs) {
                    iscnNoms = callDetailsNomenclature.generateSeqIscnNomenclature(
                            filteredCalls, svDetails, organismInfo, true);
                } else {
                    iscnNoms = callDetailsNomenclature.generateArrIscnNomenclature(
                            filteredCalls, svDetails, organismInfo, areCnvFromOgm);
                }

                return iscnNoms;
            }

            @Override
            protected void use(final String value) {
                final JTextArea area = new JTextArea();
                area.setEditable(false);
                area.setLineWrap(true);
                area.setText(value);

                final JScrollPane scroll = new JScrollPane(area,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scroll.getVerticalScrollBar().setValue(0);
                // Clears the placeholder pane before the result panel is added.
                dialog.getContentPane().removeAll();

                final JPanel panel = new JPanel(new BorderLayout());
                final JPanel buttonPanel = new JPanel(new MigLayout());
                JButton saveBtn = new JButton("Save to Sample Info");
                JButton closeBtn = new JButton("Close");
                saveBtn.addActionListener(e -> {
                    // Confirmation is asked only when the sample already has an ISCN factor value;
                    // answering No leaves the dialog open and saves nothing.
                    if (sample.factorValue(Sample.ISCN()).isEmpty()
                            || saveIscnDialog(area)) {
                        iscnSubmitter.onSubmit(value);
                        dialog.dispose(); // close ISCN dialog on save.
                    }
                });
                // Save works only while the current user holds the edit lock on the sample; this
                // is checked once, when the dialog content is built.
                saveBtn.setEnabled(lockEditPrivs.isLockedForEditByMe());
                closeBtn.addActionListener(e -> dialog.dispose());

                buttonPanel.add(saveBtn, "align right, push");
                buttonPanel.add(closeBtn, "align right");

                panel.add(scroll, BorderLayout.CENTER);
                panel.add(buttonPanel, BorderLayout.SOUTH);

                dialog.getContentPane().add(panel);

                // Scroll to top
                final JScrollBar verticalScroll = scroll.getVerticalScrollBar();
                dialog.revalidate();

                // Deferred so that the scroll reset runs after the revalidated layout has settled,
                // which leaves long text showing from its top line.
                SwingUtilities.invokeLater(() -> {
                    verticalScroll.setValue(verticalScroll.getMinimum());
                    verticalScroll.revalidate();
                });
            }

            // Returns true only for Yes; No or closing the confirm box returns false.
            private boolean saveIscnDialog (Component component) {
                return (JOptionPane.showConfirmDialog(component,
                        ISCN_SAVE_CONFIRM_MSG, "Confirm Save",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
            }
        };
        worker.start();
    }
}
