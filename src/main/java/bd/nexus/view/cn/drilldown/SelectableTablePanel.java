/*
 * Builds the drill-down table that lists a sample's copy-number, SNP, sequence-variant and SV
 * events, and keeps it in step with preferences, edit privileges and a genome overview. The
 * constructor wraps the controller's proxy call model in an anonymous SampleCallTable whose
 * editors and renderers check the creator's lock/edit privileges on every call. Clicks on
 * link-like columns open gene annotations, browser URLs, an interpretation dialog or
 * sequence-variant popups, and those popups can write notes and transcript choices back through
 * the CallDataController. Preference and column-visibility changes rebuild a case-insensitive
 * string-search RowFilter that is handed to the shared FilterState. Rows are shaded when one of
 * their regions overlaps the window of the coordinated genome view.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.GenomeSettableView;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.DtScriptProcessor;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.callmodel.RuleDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.RuleNoteColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.SimpleDataColumn;
import bd.nexus.view.cn.drilldown.coordination.CoordinatedPreferencesListener;
import bd.nexus.view.cn.drilldown.filter.FilterState;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAbstractPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAlleleFrequencyPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarClinVarPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarConsequenceCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarCosmicPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarInSilicoPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarRefAltCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarRegulatoryFeaturePopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptsPopup;
import bd.nexus.view.cn.drilldown.table.TableController;
import bd.nexus.view.cn.drilldown.variantdetails.VariantTabsPane;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.dialog.JfxSwingModal;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.BrowserControl;

import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Table panel for sample events; as a CoordinatedPreferencesListener it rereads the STRING_SEARCH
 * filter preference whenever preferences change.
 */
public class SelectableTablePanel extends AbstractSelectableTablePanel implements CoordinatedPreferencesListener {
    private final PrefTree prefs;
    private final SampleTypeModel sampleTypeModel;
    private final SampleDrillDownViewCreator creator;
    /**
     * Package-private and read lazily by the click handler for gene annotations, protein URLs and
     * in-silico and allele-frequency popups, so a new value set here takes effect on the next
     * click.
     */
    OrganismInfo organism;
    private final FilterState filterState;

    /** Use this view for coordinating with genome overview. */
    private final GenomeSettableView coordinatedView;

    private final GeneBaseInfo geneBaseInfo;

    /**
     * Kept in a field because registration goes through addWeakListener; this reference keeps the
     * listener alive for as long as the panel exists.
     */
    private final SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;
    private final TableUiCoordinator uiCoord;

    /**
     * Last search text, kept so that updateStringSearch(null) can rebuild the filter over a
     * changed set of visible columns; null when no search is active.
     */
    private String stringSearchTerm = null;
    /**
     * Filter currently given to filterState; null means no string search is in force, which also
     * makes updateStringSearch(null) a no-op.
     */
    private RowFilter<SampleCallModel, Integer> stringSearchFilter = null;

    /**
     * Wires the table to the shared call model, sorter, filter state and privilege events; the
     * superclass constructor receives the call table model while the JTable itself is built on the
     * proxy model from the table controller.
     */
    public SelectableTablePanel(SampleDrillDownViewCreator creator, CallDataController callDataController, PrefTree prefs, TableController tableController, FilterState filterState, SampleTypeModel sampleTypeModel, OrganismInfo organism, GeneBaseInfo geneBaseInfo) {
        super(callDataController.getCallTableModel());
        this.prefs = prefs;
        this.sampleTypeModel = sampleTypeModel;
        this.creator = creator;
        this.organism = organism;
        this.coordinatedView = new GenomeSettableView();
        this.geneBaseInfo = geneBaseInfo;

        // initializeTable reads sampleTypeModel and creator straight away (classification list,
        // lock privileges, persistence manager), so both must be assigned above this call; table
        // must exist before the sorter and TableUiCoordinator below use it.
        table = initializeTable(tableController.getProxySampleCallModel(), callDataController);

        setTableController(tableController);
        this.filterState = filterState;
        this.uiCoord = new TableUiCoordinator(prefs, table, sampleCallModel.getColumnManager());
        // Makes the shared sorter re-sort when model rows change, for example after a
        // classification or mosaic edit, instead of keeping the old order.
        sorter.setSortsOnUpdates(true);
        // Hiding or showing a column changes which columns the search scans; passing null rebuilds
        // the filter with the stored term and does nothing when no search is active.
        addColumnVisibilityListener(tableView -> updateStringSearch(null));

        // Editability affects rendering (MARK_EVENT cells look disabled outside edit mode), so a
        // change in lock or edit rights repaints the whole table.
        sampleReviewPrivilegeChangeListener = event -> table.repaint();
        creator.getLockEditPrivs().addWeakListener(sampleReviewPrivilegeChangeListener);
    }

    /**
     * Creates the table with per-column editors, layered renderers, a click dispatcher and the two
     * note editors; callDataController is captured for the mosaic rule and the sequence-variant
     * popups.
     */
    private SampleCallTable initializeTable(TableModel tableModel, final CallDataController callDataController) {
        CNEventClassificationModel[] cnClassification = sampleTypeModel.getEventClassifications();
        // Anonymous subclass that overrides getCellEditor and getCellRenderer; its inner helper
        // classes read the enclosing table field when events arrive, after the constructor has
        // assigned it.
        SampleCallTable tbl = new SampleCallTable(tableModel) {
            // Combo editor and colour lookup for the CLASSIFICATION column; combo index 0 stands
            // for "unclassified" and index i+1 for the i-th entry of cnClassification.
            class ClassificationRendering {
                /**
                 * Maps each classification name to its colour so the renderer can paint
                 * classification cells; names not in the map keep the default colours.
                 */
                final Map<String, java.awt.Color> nameToColorMap = createNameToColorMap();
                final JComboBox combo = new JComboBox(new DefaultComboBoxModel(getEditorLabels()));
                final DefaultCellEditor classEd;

                ClassificationRendering() {
                    combo.setEditable(false);
                    combo.addPopupMenuListener(new PopupMenuListener() {
                        @Override
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                        }

                        @Override
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        }

                        // Closing the combo list without a choice cancels the edit so no value is
                        // written back to the cell.
                        @Override
                        public void popupMenuCanceled(PopupMenuEvent e) {
                            classEd.cancelCellEditing();
                        }
                    });
                    // Assigned after the popup listener is added; the listener only reads this
                    // field when a popup is cancelled, by which time it is set.
                    classEd = new DefaultCellEditor(combo) {
                        @Override
                        public Object getCellEditorValue() {
                            // Index 0 is the "(unclassified)" label, which is stored as an empty
                            // string; getIndex maps "" back to 0 and getClassificationSummary
                            // counts "" as Unclassified.
                            return (combo.getSelectedIndex() == 0) ? "" : super.getCellEditorValue();
                        }

                        // Only mouse events can start an edit; keyboard or programmatic edits fall
                        // through to false.
                        @Override
                        public boolean isCellEditable(EventObject event) {
                            if (event instanceof MouseEvent) {
                                MouseEvent me = (MouseEvent) event;
                                int row = table.rowAtPoint(me.getPoint());
                                // A click on an unselected row only selects it; because the click
                                // count to start is 1, the next click on the now-selected row
                                // opens the editor.
                                if (row != table.getSelectedRow()) {
                                    return false;//if row has been selected then allow editing
                                }
                                // A user who holds the edit lock and may edit events can edit here
                                // regardless of column.
                                if (creator.getLockEditPrivs().isLockedForEditByMe() && creator.getLockEditPrivs().canEditEvents()) {
                                    return true;
                                }

                                int col = table.columnAtPoint(me.getPoint());
                                // Converts the view column to its model index, since hidden
                                // columns shift view positions, before comparing with
                                // ColumnIdentifier ordinals.
                                final int column = getColumnModel().getColumn(col).getModelIndex();
                                return column == ColumnIdentifier.NOTES.ordinal() ||
                                        column == ColumnIdentifier.VARIANT_INTERPRETATION.ordinal() ||
                                        column == ColumnIdentifier.AUDIT_LOG.ordinal();
                            }
                            return false;
                        }
                    };
                    // One click on the selected row is enough to open the combo, instead of the
                    // default double click.
                    classEd.setClickCountToStart(1);
                }

                private Map<String, java.awt.Color> createNameToColorMap() {
                    // Sized for one entry per classification plus one spare.
                    Map<String, java.awt.Color> result = new HashMap<>(cnClassification.length + 1);
                    for (CNEventClassificationModel model : cnClassification) {
                        result.put(model.name(), model.color());
                    }
                    return result;
                }

                /**
                 * Position of a label in the editor list: "" gives 0, the i-th classification name
                 * gives i+1, any other label gives -1; with classifications [Gain, Loss], "Loss"
                 * gives 2.
                 */
                int getIndex(String label) {
                    if (label.equals("")) {
                        return 0;
                    }
                    for (int i = 0; i < cnClassification.length; i++) {
                        if (label.equals(cnClassification[i].name())) {
                            return i + 1;
                        }
                    }
                    return -1;
                }

                /**
                 * Combo entries: a leading "(unclassified)" followed by the classification names
                 * in model order, e.g. [Gain, Loss] gives ["(unclassified)", "Gain", "Loss"].
                 */
                String[] getEditorLabels() {
                    String[] result = new String[cnClassification.length + 1];
                    result[0] = "(unclassified)";
                    for (int i = 0; i < cnClassification.length; i++) {
                        result[i + 1] = cnClassification[i].name();
                    }
                    return result;
                }

                /**
                 * Same layout as getEditorLabels but with an empty first entry, matching the
                 * stored value for unclassified events.
                 */
                String[] getLabels() {
                    String[] result = new String[cnClassification.length + 1];
                    result[0] = "";
                    for (int i = 0; i < cnClassification.length; i++) {
                        result[i + 1] = cnClassification[i].name();
                    }
                    return result;
                }

                public DefaultCellEditor getEditor() {
                    return classEd;
                }
            }

            // Field named classEd on the table subclass, distinct from the inner classEd editor
            // inside ClassificationRendering; getCellEditor reaches the editor through
            // getEditor().
            final ClassificationRendering classEd = new ClassificationRendering();

            // Combo editor for the MOSAIC column offering UNDEFINED, YES and NO in that order.
            class MosaicRendering {
                private JComboBox<MosaicCallValue> mosaicCombo = new JComboBox<>(getChoices());

                MosaicCallValue[] getChoices() {
                    return new MosaicCallValue[]{
                            MosaicCallValue.UNDEFINED,
                            MosaicCallValue.YES,
                            MosaicCallValue.NO};
                }

                /**
                 * Mosaic edits need a mouse click on the selected row and an edit lock with
                 * event-edit rights; CN calls may always be edited, SNP calls with value 1 only
                 * when no CN call covers the same region, and every other call type is refused.
                 */
                DefaultCellEditor mosaicEd = new DefaultCellEditor(mosaicCombo) {
                    @Override
                    public boolean isCellEditable(EventObject event) {
                        if (event instanceof MouseEvent) {
                            MouseEvent me = (MouseEvent) event;
                            int row = table.rowAtPoint(me.getPoint());
                            if (row != table.getSelectedRow()) {
                                return false;
                            }
                            if (creator.getLockEditPrivs().isLockedForEditByMe() && creator.getLockEditPrivs().canEditEvents()) {
                                // The view row is mapped to the model row because sorting and
                                // filtering reorder rows.
                                int modelRow = table.convertRowIndexToModel(row);
                                CallDetails det = sampleCallModel.getDetail(modelRow);
                                if (det.callType == CallDetails.CallType.CN) {
                                    return true;
                                } else if (det.callType == CallDetails.CallType.SNP && det.value == 1) {
                                    // findCallByRegion looks for a CN call on exactly this SNP
                                    // call's region; when one is present the SNP's mosaic cell
                                    // stays read-only.
                                    return !callDataController.findCallByRegion(CallDetails.CallType.CN, det.region).isPresent();
                                }
                            }
                        }
                        return false;
                    }
                };

                DefaultCellEditor getEditor() {
                    return mosaicEd;
                }
            }

            final MosaicRendering mosaicEd = new MosaicRendering();

            // Editor that refuses every edit; returned for any column without a dedicated editor
            // so the default editor never starts.
            final TableCellEditor blockingCellEditor = new DefaultCellEditor(new JTextField()) {
                @Override
                public boolean isCellEditable(EventObject anEvent) {
                    return false;
                }
            };

            // Chooses an editor by model column: classification, mosaic, notes and audit-log
            // editors are always returned and decide editability themselves, MARK_EVENT gets the
            // default editor only in edit mode, and everything else gets the blocking editor.
            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                int column = getColumnModel().getColumn(col).getModelIndex();
                if (column == ColumnIdentifier.CLASSIFICATION.ordinal()) {
                    return classEd.getEditor();
                } else if (column == ColumnIdentifier.MOSAIC.ordinal()) {
                    return mosaicEd.getEditor();
                } else if (column == ColumnIdentifier.NOTES.ordinal()) {
                    // The note editors are created at the end of initializeTable and handed to the
                    // table there; the audit-log editor is read-only.
                    return noteEd;
                } else if (column == ColumnIdentifier.AUDIT_LOG.ordinal()) {
                    return auditLogEd;
                } else if (creator.getLockEditPrivs().isLockedForEditByMe() && creator.getLockEditPrivs().canEditEvents()) {
                    if (column == ColumnIdentifier.MARK_EVENT.ordinal()) {
                        return super.getCellEditor(row, col);
                    }
                }
                return blockingCellEditor;
            }

            // Created once and shared by every cell that needs a popup-style or in-silico
            // rendering.
            final TableCellRenderer seqVarPopupCellRenderer = new SeqVarPopupCellRenderer();
            final TableCellRenderer seqVarInSilicoRenderer = new SeqVarInSilicoCellRenderer();

            // Returns a fresh wrapper around the superclass renderer on each call; the wrapper
            // renders the default component first, then may swap it for a sequence-variant
            // renderer, and then adjusts text, colours, icons and alignment in a fixed order so
            // later steps see the final component.
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                TableCellRenderer c = super.getCellRenderer(row, column);

                return new TableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                            boolean hasFocus, int row, int col) {
                        Component def = c.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

                        final int columnIndex = getColumnModel().getColumn(col).getModelIndex();
                        // May be null for columns without a static identifier; a null id matches
                        // none of the checks below and isRenderAsLink returns false for it.
                        final ColumnIdentifier colId = sampleCallModel.getColumnManager().staticLocalColumnIDOrNull(columnIndex);
                        final boolean isInEditMode = creator.getLockEditPrivs().isLockedForEditByMe() && creator.getLockEditPrivs().canEditEvents();

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS ||
                                colId == ColumnIdentifier.SV_CLINVAR ||
                                colId == ColumnIdentifier.SV_COSMIC ||
                                colId == ColumnIdentifier.SV_REGULATORY) {
                            final Component svComponent = seqVarPopupCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                            // Takes the default component's background so row striping and
                            // selection colour stay the same after the swap.
                            svComponent.setBackground(def.getBackground());
                            def = svComponent;
                        }

                        if (colId == ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR ||
                                colId == ColumnIdentifier.SV_INSILICO_METASVM ||
                                colId == ColumnIdentifier.SV_INSILICO_METALR ||
                                colId == ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION ||
                                colId == ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION ||
                                colId == ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION) {
                            final Component svComponent = seqVarInSilicoRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                            svComponent.setBackground(def.getBackground());
                            def = svComponent;
                        }

                        if (colId == ColumnIdentifier.SV_ALT_ALLELE || colId == ColumnIdentifier.SV_REF_ALLELE) {
                            // The ref/alt renderer replaces the component outright and keeps its
                            // own background.
                            def = new SeqVarRefAltCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                        }

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE) {
                            final Component comp = new SeqVarConsequenceCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                            comp.setBackground(def.getBackground());
                            def = comp;
                        }

                        // Link columns get blue text only on unselected rows; selected rows keep
                        // the selection foreground.
                        if (SelectableTablePanel.this.isRenderAsLink(row, colId) && !isSelected) {
                            def.setForeground(java.awt.Color.BLUE);
                        }

                        // Notes and audit-log cells show only the first line of their text, and a
                        // selected row gets the white right-arrow icon that marks the cell as
                        // openable; this assumes the default component is a JLabel.
                        if (colId == ColumnIdentifier.NOTES || colId == ColumnIdentifier.AUDIT_LOG) {
                            javax.swing.JLabel label = (javax.swing.JLabel) def;
                            if (value != null && !value.toString().isEmpty()) {
                                String firstLine = firstLine(value.toString());
                                label.setText(firstLine);
                            }
                            if (isSelected) {
                                label.setIcon(SampleDrillDownViewCreator.rightArrowIconWhite);
                            } else {
                                label.setIcon(null);
                            }
                        } else {
                            // Clears any icon left from a previously rendered notes cell, as the
                            // default renderer component is reused across cells.
                            if (def instanceof javax.swing.JLabel) {
                                ((javax.swing.JLabel) def).setIcon(null);
                            }
                        }

                        // NaN doubles are shown as the text "NaN" rather than whatever the default
                        // renderer's number formatting produces.
                        if (value instanceof Double) {
                            double d = ((Double) value).doubleValue();
                            if (Double.isNaN(d)) {
                                ((javax.swing.JLabel) def).setText(value.toString());
                            }
                        }

                        // Wrapped numeric values are right-aligned like plain numbers.
                        if (value instanceof SampleCallModel.DataValue) {
                            Object value2 = ((SampleCallModel.DataValue) value).getValue();
                            if (value2 instanceof Number) {
                                ((javax.swing.JLabel) def).setHorizontalAlignment(SwingConstants.RIGHT);
                            }
                        }

                        // CNV similarity applies only to CN calls; the cell is blanked for SV
                        // events and for every non-CN call type.
                        if (colId == ColumnIdentifier.CNV_SIMILARITY) {
                            int modelIndex = getTable().convertRowIndexToModel(row);
                            if (!sampleCallModel.isSvEvent(modelIndex)) {
                                CallDetails det = sampleCallModel.getDetail(modelIndex);
                                if (det.callType != CallDetails.CallType.CN) {
                                    ((javax.swing.JLabel) def).setText("");
                                }
                            } else ((javax.swing.JLabel) def).setText("");
                        }

                        // A known classification colour takes priority: canHighlight turns false
                        // so the region-visible shading below does not overwrite it.
                        boolean canHighlight = true;
                        if (colId == ColumnIdentifier.CLASSIFICATION) {
                            Color backgr = classEd.nameToColorMap.get(value.toString());
                            if (backgr != null) {
                                def.setBackground(backgr);
                                def.setForeground(bd.uiutil.ColorUtil.foregroundColor(backgr));
                                canHighlight = false;
                            }
                        }

                        if (canHighlight) {
                            // Reads the CALL_REG value of the model row, which holds every region
                            // of the event, even when that column is hidden.
                            final ChromosomeRegion[] regs = ((CompositeChromosomeRegion) getModel().getValueAt(getTable().convertRowIndexToModel(row), ColumnIdentifier.CALL_REG.ordinal())).getRegions();
                            if (!isSelected) {
                                // An unselected row is shaded when any of its regions overlaps the
                                // current window of the coordinated genome view.
                                if (Arrays.stream(regs).anyMatch(region -> isRegionVisible(region))) {
                                    def.setBackground(SampleDrillDownViewCreator.REGION_VISIBLE_COLOR);
                                    ((JComponent) def).setOpaque(true);
                                }
                            }
                        }
                        // Outside edit mode the MARK_EVENT cell is drawn disabled, matching
                        // getCellEditor which only then gives it a real editor.
                        if (colId == ColumnIdentifier.MARK_EVENT && !isInEditMode) {
                            def.setEnabled(false);
                        }
                        return def;
                    }
                };
            }
        };
        tbl.setAutoCreateColumnsFromModel(false);//all columns created separately.
        tbl.getTableHeader().setReorderingAllowed(false);
        // Click dispatcher: maps the clicked cell to its static column id and opens the matching
        // annotation, URL, dialog or popup.
        tbl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                java.awt.Point p = e.getPoint();
                int row = table.rowAtPoint(p);
                int col = table.columnAtPoint(p);
                // Clicks outside any row or column report -1 from rowAtPoint or columnAtPoint and
                // are ignored.
                if (row < 0 || row >= tbl.getRowCount() || col < 0) {
                    return;
                }
                int modelColumnIndex = tbl.getColumnModel().getColumn(col).getModelIndex();
                final ColumnIdentifier colId = sampleCallModel.getColumnManager().staticColumn(modelColumnIndex);

                if (colId == ColumnIdentifier.CALL_REG) {
                    CompositeChromosomeRegion reg = (CompositeChromosomeRegion) table.getValueAt(row, col);
                    // Opens gene annotations for every region of the event, using the panel's
                    // current organism and gene info.
                    GeneAnnotationsPanel.showLater(tbl, Arrays.asList(reg.getRegions()), organism, geneBaseInfo);
                }
                // The cell joins several dbSNP ids in one string; they are split, turned into URLs
                // and each non-empty URL opens in the browser.
                if (colId == ColumnIdentifier.SV_DBSNP) {
                    final String joinedIds = (String) table.getValueAt(row, col);
                    if (joinedIds != null && !joinedIds.isEmpty()) {
                        for (String url : EventReportPanel.makeDbSnpUrls(EventReportPanel.splitDbSnpIds(joinedIds))) {
                            if (!url.isEmpty()) {
                                BrowserControl.displayURL(url);
                            }
                        }
                    }
                }
                // Model row used by all lookups below, since the click position is in sorted and
                // filtered view rows.
                final int sampleCallModelRow = getTable().convertRowIndexToModel(row);
                // Opens the interpretation tab in its own modal dialog via invokeLater so it
                // appears after this click is handled; once it closes, the details panel is
                // refreshed for that row if the user is in edit mode.
                if (colId == ColumnIdentifier.VARIANT_INTERPRETATION) {
                    EventDetails details = sampleCallModel.getEventDetail(sampleCallModelRow);
                    Window parent = SwingUtilities.getWindowAncestor(table);
                    JfxSwingModal dialog = VariantTabsPane.createStandaloneModalDialog(parent, sampleCallModelRow, details, sampleCallModel, creator, EnumSet.of(VariantTabsPane.VariantExtensionDataTab.VARIANT_INTERPRETATION));
                    SwingUtilities.invokeLater(() -> {
                        dialog.showModal();
                        if (creator.getLockEditPrivs().canEditEvents() && creator.getLockEditPrivs().isLockedForEditByMe()) {
                            creator.variantDetailsPanel.updateView(sampleCallModelRow);
                        }
                    });
                }
                // The sequence-variant columns below read CallDetails, so they are handled only
                // for non-SV rows.
                if (!sampleCallModel.isSvEvent(sampleCallModelRow)) {
                    if (colId == ColumnIdentifier.SV_TRANSCRIPTS ||
                            colId == ColumnIdentifier.SV_CLINVAR ||
                            colId == ColumnIdentifier.SV_COSMIC ||
                            colId == ColumnIdentifier.SV_REGULATORY ||
                            colId == ColumnIdentifier.SV_TRANSCRIPTS_ID) {
                        final CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                        // Each popup opens only when the variant has data for that column, as
                        // judged by the popup class.
                        if (shouldDisplaySeqVarPopup(colId, callDetails.sequenceVariant)) {
                            addSeqVarPopup(callDetails, colId, callDataController, (java.awt.Window) table.getTopLevelAncestor(), sampleCallModelRow);
                        }
                    }
                    if (colId == ColumnIdentifier.SV_TRANSCRIPTS_HGVSC) {
                        CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                        String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(callDetails);
                        if (url != null) {
                            BrowserControl.displayURL(url);
                        }
                    }
                    if (colId == ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID) {
                        final CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                        final String url = SeqVarTranscriptDetailCellRenderer.getProteinUrlOrNull(callDetails, organism);
                        if (url != null) {
                            BrowserControl.displayURL(url);
                        }
                    }
                    // The in-silico popup needs the build and whether the region lies in the
                    // non-PAR part of X or Y.
                    if (colId == ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR) {
                        final CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                        final String popupTitle = callDetails.region.toString();
                        final IAEVariant variant = callDetails.sequenceVariant;
                        if (SeqVarInSilicoPopup.shouldDisplay(variant)) {
                            final boolean isWithinNonParChrXY = callDetails.region.isWithinNonParChrXY();
                            SeqVarInSilicoPopup.showLater(tbl, popupTitle, variant, isWithinNonParChrXY, organism.build());
                        }
                    }
                    if (colId == ColumnIdentifier.SV_ALLELE_FREQ) {
                        final CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                        final String popupTitle = callDetails.region.toString();
                        final IAEVariant variant = callDetails.sequenceVariant;
                        if (SeqVarAlleleFrequencyPopup.shouldDisplay(variant)) {
                            final boolean isWithinNonParChrXY = callDetails.region.isWithinNonParChrXY();
                            SeqVarAlleleFrequencyPopup.showLater((java.awt.Window) table.getTopLevelAncestor(), popupTitle, variant, isWithinNonParChrXY, organism.build());
                        }
                    }
                }
            }
        });

        // Two NoteEd instances share the model, lock privileges and persistence manager; the
        // second becomes the audit-log editor, read-only and labelled "Logs".
        NoteEd noteEd = new NoteEd(tbl, sampleCallModel, creator.getLockEditPrivs(), creator.getPersistenceManager());
        tbl.setNoteEd(noteEd);

        NoteEd auditLogEd = new NoteEd(tbl, sampleCallModel, creator.getLockEditPrivs(), creator.getPersistenceManager());
        auditLogEd.setReadOnly();
        auditLogEd.setArrowLabel("Logs");
        tbl.setAuditLogEd(auditLogEd);

        return tbl;
    }

    /**
     * Shows the popup for a sequence-variant column; row is a model row. For SEQVAR calls, when
     * showDialog returns true and the popup's note is non-empty, the note is appended to the call
     * and notesChanged is sent for the row; a transcript picked in the transcripts popup is passed
     * to modifyTranscript.
     */
    public static void addSeqVarPopup(final CallDetails callDetails, final ColumnIdentifier colId, final CallDataController callDataController, java.awt.Window window, final int row) {
        final String popupTitle = callDetails.region.toString();
        final SeqVarAbstractPopup seqVarPopup = getSeqVarPopup(colId, popupTitle, callDetails.sequenceVariant, callDetails, window, callDataController.getOrganism());
        final boolean isSeqVarCallType = callDetails.callType == CallDetails.CallType.SEQVAR;
        final boolean shouldAddToNotes = seqVarPopup.showDialog();
        if (isSeqVarCallType && shouldAddToNotes) {
            final String noteText = seqVarPopup.getNote();
            if (!noteText.isEmpty()) {
                callDetails.addNote(noteText);
                callDataController.notesChanged(row);
            }
        }
        if (isSeqVarCallType && SeqVarTranscriptsPopup.shouldRespondToTranscriptSelection(colId)) {
            // The cast relies on shouldRespondToTranscriptSelection holding only for columns that
            // getSeqVarPopup maps to SeqVarTranscriptsPopup.
            final SeqVarTranscriptsPopup asTranscriptPop = (SeqVarTranscriptsPopup) seqVarPopup;
            final String transcriptName = asTranscriptPop.getTranscriptToShow();
            if (transcriptName != null) {
                callDataController.modifyTranscript(row, callDetails, transcriptName);
            }
        }
    }

    /**
     * Decides which cells look like links: HGVSC cells only for non-SV rows whose details yield a
     * URL, the other listed columns always, and null or any other column never.
     */
    private boolean isRenderAsLink(int row, ColumnIdentifier colId) {
        if (colId == null) return false;
        switch (colId) {
            case SV_TRANSCRIPTS_HGVSC:
                int sampleCallModelRow = getTable().convertRowIndexToModel(row);
                if (sampleCallModel.isSvEvent(sampleCallModelRow)) {
                    return false;
                }
                CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(callDetails);
                return url != null;
            case SV_ALLELE_FREQ:
            case SV_TRANSCRIPTS_PROTEIN_ID:
            case SV_TRANSCRIPTS_ID:
            case CALL_REG:
            case SV_DBSNP:
                return true;
        }
        return false;
    }

    /**
     * Maps a column to its popup class; SV_TRANSCRIPTS and SV_TRANSCRIPTS_ID both open the
     * transcripts popup, and any other column throws UnsupportedOperationException.
     */
    private static SeqVarAbstractPopup getSeqVarPopup(final ColumnIdentifier colId, final String popupTitle, IAEVariant sequenceVariant, CallDetails call, java.awt.Window window, OrganismInfo organism) {
        if (colId == ColumnIdentifier.SV_TRANSCRIPTS) {
            return new SeqVarTranscriptsPopup(window, popupTitle, sequenceVariant, call, organism);
        }
        if (colId == ColumnIdentifier.SV_REGULATORY) {
            return new SeqVarRegulatoryFeaturePopup(window, popupTitle, sequenceVariant, call.region.isWithinNonParChrXY(), organism.build(), call.sample.isStaged());
        }
        if (colId == ColumnIdentifier.SV_CLINVAR) {
            return new SeqVarClinVarPopup(window, popupTitle, sequenceVariant, call.region.isWithinNonParChrXY(), organism.build(), call.sample.isStaged());
        }
        if (colId == ColumnIdentifier.SV_COSMIC) {
            return new SeqVarCosmicPopup(window, popupTitle, sequenceVariant, call.region.isWithinNonParChrXY(), organism.build(), call.sample.isStaged());
        }
        if (colId == ColumnIdentifier.SV_TRANSCRIPTS_ID) {
            return new SeqVarTranscriptsPopup(window, popupTitle, sequenceVariant, call, organism);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Asks the popup class for the column whether the variant has anything to show; accepts the
     * same five columns as getSeqVarPopup and throws for any other.
     */
    public static boolean shouldDisplaySeqVarPopup(ColumnIdentifier colId, final IAEVariant sequenceVariant) {
        if (colId == ColumnIdentifier.SV_TRANSCRIPTS || colId == ColumnIdentifier.SV_TRANSCRIPTS_ID) {
            return SeqVarTranscriptsPopup.shouldDisplay(colId, sequenceVariant);
        }
        if (colId == ColumnIdentifier.SV_CLINVAR) {
            return SeqVarClinVarPopup.shouldDisplay(sequenceVariant);
        }
        if (colId == ColumnIdentifier.SV_COSMIC) {
            return SeqVarCosmicPopup.shouldDisplay(sequenceVariant);
        }
        if (colId == ColumnIdentifier.SV_REGULATORY) {
            return SeqVarRegulatoryFeaturePopup.shouldDisplay(sequenceVariant);
        }
        throw new UnsupportedOperationException();
    }

    public PrefTree getPrefs() {
        return prefs;
    }

    public GenomeSettableView getCoordinatedGenomeView() {
        return coordinatedView;
    }

    /**
     * Overlap test against the view window [x, x+width], inclusive at both ends and on the same
     * chromosome: with a window from 1000 width 500, a region 1400-2000 overlaps while 1501-1600
     * does not.
     */
    private boolean isRegionVisible(ChromosomeRegion reg) {
        Rectangle2D rect = coordinatedView.globalRect();
        double xmin = rect.getX();
        double xmax = rect.getX() + rect.getWidth();
        return coordinatedView.getChromosome() == reg.chromosome() && reg.start() <= xmax && reg.end() >= xmin;
    }

    /**
     * The controller and the table get the same sorter, so view-to-model row mapping agrees
     * between them.
     */
    private void setTableController(TableController tableController) {
        tableController.setRowSorter(sorter);
        table.setRowSorter(sorter);
    }

    /**
     * Counts events per classification over the rows currently visible after filtering; null or
     * empty classifications count as "Unclassified", e.g. visible rows Gain, "", Gain give
     * {Gain=2, Unclassified=1}.
     */
    public Map<String, Integer> getClassificationSummary() {
        Map<String, Integer> result = new HashMap<>();
        int count = table.getRowCount();
        for (int i = 0; i < count; i++) {
            int j = table.convertRowIndexToModel(i);
            final String classifier;
            if (sampleCallModel.isSvEvent(j)) {
                final SvEventDetails svEventDetails = sampleCallModel.getSvEvent(j);
                classifier = svEventDetails.getClassification();
            } else {
                final CallDetails det = sampleCallModel.getDetail(j);
                classifier = det.getClassification();
            }
            String classifier2 = (classifier == null || classifier.equals(""))
                    ? "Unclassified"
                    : classifier;
            Integer n = result.get(classifier2);
            if (n == null) {
                n = 1;
            } else {
                n = n + 1;
            }
            result.put(classifier2, n);
        }
        return result;
    }

    /**
     * Keeps only columns relevant to at least one visible event type (the union of their column
     * names), then reapplies the saved column layout so order and widths follow preferences.
     */
    public void updateRelevantColumns(Set<CallDetails.CallType> visibleEventTypes) {
        Set<String> relevantColumns = new HashSet<>();
        for (CallDetails.CallType callType : visibleEventTypes) {
            relevantColumns.addAll(sampleCallModel.relevantColumnNamesForType(callType));
        }
        setColumnFilter(relevantColumns);
        setPreferences(prefs.getColumnLayout());
    }

    /**
     * Rule columns get the table reference and are registered in nameMap under their identifier
     * string, like the other added columns.
     */
    public void addRuleDataColumn(DtScriptProcessor dtScriptProcessor) {
        RuleDataColumn dc = sampleCallModel.getColumnManager().addRuleDataColumn(dtScriptProcessor);
        dc.setTable(table);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
    }

    public void addRuleNoteColumn(DtScriptProcessor dtScriptProcessor) {
        RuleNoteColumn dc = sampleCallModel.getColumnManager().addRuleNoteColumn(dtScriptProcessor);
        dc.setTable(table);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
    }

    public void addCustomVcfInfoColumn(CustomVcfTypeField fieldInfo) {
        DataColumn dc = sampleCallModel.getColumnManager().addCustomVcfInfoColumn(fieldInfo);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
    }

    /**
     * Adds a region data column and a companion column counting overlapping regions; both are
     * registered in nameMap.
     */
    public <K> void addRegionDataColumn(String name, Class<K> clazz, RegionFile reg, Function<ValuedRegionList<RegionManager.RegionValue>, K> combine, Function<List<K>, K> svDataCombine) {
        DataColumn<K> dc = sampleCallModel.getColumnManager().addRegionDataColumn(name, clazz, reg, combine, svDataCombine);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
        //overlap count column needed too:
        DataColumn<Integer> dcc = sampleCallModel.getColumnManager().addRegionCountColumn(name, reg);
        nameMap.put(dcc.getTableColumn().getIdentifier().toString(), dcc.getTableColumn());
    }

    /**
     * Records the column in the call data only; registerStaticDelegatedColumns must run afterwards
     * for it to get a table column.
     */
    void addStaticDelegatedColumn(final ColumnIdentifier id, final SimpleDataColumn<?> gdc) {
        sampleCallModel.getSampleCallData().addStaticDelegatedColumn(id, gdc);
    }

    void registerStaticDelegatedColumns() {
        sampleCallModel.getColumnManager().registerStaticDelegatedColumns();
        final EnumMap<ColumnIdentifier, SimpleDataColumn<?>> staticDelegatedColumns = sampleCallModel.getSampleCallData().getStaticDelegatedDataColumns();
        for (ColumnIdentifier colIdentifier : staticDelegatedColumns.keySet()) {
            final SimpleDataColumn<?> column = staticDelegatedColumns.get(colIdentifier);
            if (column instanceof DataColumn) {
                DataColumn<?> dataColumn = (DataColumn<?>) column;
                nameMap.put(dataColumn.getTableColumn().getIdentifier().toString(), dataColumn.getTableColumn());
            } else {
                // Entries that are not DataColumns get a new TableColumnExt whose model index is
                // the enum ordinal and whose identifier and header are the enum's name.
                final TableColumn tableColumn = new TableColumnExt(colIdentifier.ordinal());
                tableColumn.setIdentifier(colIdentifier.getName());
                tableColumn.setHeaderValue(colIdentifier.getName());
                nameMap.put(tableColumn.getIdentifier().toString(), tableColumn);
            }
        }
    }

    /**
     * Reads the STRING_SEARCH filter preference, expected to hold a String; an empty value clears
     * the search, anything else replaces the search term.
     */
    @Override
    public void preferencesChanged() {
        final String pref = (String) ((EventFilterPreferenceValue)
                prefs.getNamedFilterPreference("STRING_SEARCH"))
                .getValue();
        if (pref.length() == 0) {
            clearStringSearch();
        } else {
            updateStringSearch(pref);
        }
    }

    /**
     * Collects the event types among the rows currently visible; SV events are reported as SV,
     * other rows by their call type.
     */
    public EnumSet<CallDetails.CallType> getEventTypesVisible() {
        EnumSet<CallDetails.CallType> result = EnumSet.noneOf(CallDetails.CallType.class);
        int viewCount = table.getRowCount();
        for (int viewIndex = 0; viewIndex < viewCount; viewIndex++) {
            int modelIndex = table.convertRowIndexToModel(viewIndex);
            if (sampleCallModel.isSvEvent(modelIndex)) {
                result.add(CallDetails.CallType.SV);
            } else {
                CallDetails det = sampleCallModel.getDetail(modelIndex);
                result.add(det.callType);
            }
        }
        return result;
    }

    /**
     * With null, rebuilds the filter from the stored term but only when a search is active; with
     * text, stores it first. Pattern.quote makes the text literal and (?i) makes it
     * case-insensitive, so "brca" matches "BRCA1" in any visible column.
     */
    public void updateStringSearch(String searchString) {
        if (searchString == null) {
            if (stringSearchFilter == null) {
                return;
            }
        }
        if (searchString != null) {
            stringSearchTerm = searchString;
        }
        final int[] visibleColumnIndexes = getVisibleColumnIndexes();
        stringSearchFilter = RowFilter.<SampleCallModel, Integer>regexFilter("(?i)(" + Pattern.quote(stringSearchTerm) + ")", visibleColumnIndexes);
        filterState.setStringSearchFilter(stringSearchFilter);
    }

    public void clearStringSearch() {
        stringSearchTerm = null;
        stringSearchFilter = null;
        filterState.clearStringSearchFilter();
    }

    /**
     * Model indexes of the columns in view order; hidden columns are absent from the column model
     * and so are not searched.
     */
    private int[] getVisibleColumnIndexes() {
        final int visibleColumnCount = table.getColumnCount();
        final int[] visibleColumnModelIndexes = new int[visibleColumnCount];
        final TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < visibleColumnCount; i++) {
            final TableColumn column = columnModel.getColumn(i);
            visibleColumnModelIndexes[i] = column.getModelIndex();
        }
        return visibleColumnModelIndexes;
    }

    /**
     * Installs a selection model shared with other views and scrolls the lead row into view once a
     * selection settles.
     */
    public void setSelectionModel(ListSelectionModel selectionModel) {
        table.setSelectionModel(selectionModel);
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                // Ignores intermediate events while a drag selection is still changing.
                if (listSelectionEvent.getValueIsAdjusting()) {
                    return;
                }
                // An empty selection has no lead row to scroll to.
                if (lsm.isSelectionEmpty()) {
                    return;
                }
                bd.uiutil.Scrolling.scrollRowToVisible(getTable(), lsm.getLeadSelectionIndex());
            }
        });
    }

}
