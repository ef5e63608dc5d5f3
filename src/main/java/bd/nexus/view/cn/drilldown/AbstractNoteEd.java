/*
 * Shows an event's notes or audit log in a modal dialog opened from a table cell, and lets the
 * user append a note. getTableCellEditorComponent records the edited cell in currentEdit and
 * schedules showDialog. When the dialog closes, showDialog stops editing, and the table then reads
 * getCellEditorValue. An added note goes through addNote. addNote appends it in memory, notifies
 * listeners, commits the cell, and then calls the save hook that matches the event's call type.
 * Subclasses supply the lock and permission checks, the persistence and the construction of new
 * entries.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Cell editor of an event's notes (or audit log): it opens a dialog listing the entries, newest
 * first, where the user holding the edit lock can add a note. An added note is saved at once.
 */
public abstract class AbstractNoteEd extends AbstractCellEditor implements TableCellEditor {

    /**
     * Used only by formatTimestamp, which formats to whole seconds.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected final JTable table;
    protected final SampleCallModel sampleCallModel;
    protected boolean readOnly = false;
    /**
     * One instance per editor, overwritten each time a cell starts editing, so it always describes
     * the most recent cell.
     */
    protected final CurrentEdit currentEdit = new CurrentEdit();
    private String arrowLabel = "Notes";
    /**
     * Both the deferred call and the cell button's click reach showDialog, and this flag keeps a
     * second dialog from opening while the modal one is up.
     */
    private boolean dialogShowing;

    protected AbstractNoteEd(JTable table, SampleCallModel sampleCallModel) {
        this.table = table;
        this.sampleCallModel = sampleCallModel;
    }

    /**
     * Takes epoch milliseconds and formats them in the JVM's default time zone. A new formatter is
     * built on each call.
     */
    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date(timestamp));
    }

    /**
     * There is no matching call to clear the flag, so the change is one-way for this editor.
     */
    public void setReadOnly() {
        this.readOnly = true;
    }

    public void setArrowLabel(String arrowLabel) {
        this.arrowLabel = arrowLabel;
    }

    protected abstract boolean isLocked();

    public abstract boolean getCanModify();

    public abstract boolean isEditable();

    protected abstract void saveNotes();

    protected abstract void saveSnpNotes();

    protected abstract void saveSeqVarNotes();

    protected abstract void fireChangedUpdate();

    /**
     * Called by addNote with the model row and column recorded when editing started.
     */
    protected abstract void commitChange(int row, int col);

    /**
     * Receives the trimmed, non-empty text typed in the dialog.
     */
    protected abstract NoteElement createElement(String value);

    @Override
    public Object getCellEditorValue() {
        // An empty string is returned before any cell has been edited. Otherwise the result is the
        // string form of whichever list entries() selects.
        EventDetails event = currentEdit.event;
        return event == null ? "" : entries(event).toString();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The view indexes are converted to model indexes, so the model row fetches the right
        // event under sorting and the model column matches the AUDIT_LOG ordinal even after
        // columns are moved.
        int modelRow = table.convertRowIndexToModel(row);
        int modelColumn = table.convertColumnIndexToModel(column);
        currentEdit.start(modelRow, modelColumn, sampleCallModel.getEventDetail(modelRow), sampleCallModel.getDetail(modelRow));
        JButton button = new JButton(arrowLabel + " \u25BE");
        button.addActionListener(e -> showDialog());
        // The dialog is deferred until the table has installed this editor, so table.isEditing()
        // is true when showDialog checks it.
        SwingUtilities.invokeLater(this::showDialog);
        return button;
    }

    /**
     * The audit log column selects the event's audit entries. Every other column selects its
     * notes.
     */
    private Notes entries(EventDetails event) {
        return currentEdit.column == ColumnIdentifier.AUDIT_LOG.ordinal() ? event.getAudit() : event.getNotes();
    }

    private void showDialog() {
        EventDetails event = currentEdit.event;
        // This returns without a dialog if no event is recorded, if editing ended before the
        // deferred call ran, or if a dialog is already open.
        if (event == null || !table.isEditing() || dialogShowing) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(table);
        JDialog dialog = new JDialog(owner, arrowLabel);
        // A modal dialog makes setVisible block until dispose, so the lines after it run only once
        // the dialog has closed.
        dialog.setModal(true);

        JEditorPane history = new JEditorPane("text/html", historyHtml(entries(event)));
        history.setEditable(false);
        JPanel panel = new JPanel(new MigLayout("fill", "[grow]", "[grow][][]"));
        panel.add(new JScrollPane(history), "grow, wrap");

        // The new-note area and the Add button appear only when both checks pass. Otherwise the
        // dialog only lists the entries.
        boolean canAdd = isEditable() && getCanModify();
        JTextArea newNote = new JTextArea(4, 40);
        newNote.setLineWrap(true);
        newNote.setWrapStyleWord(true);
        JButton add = new JButton("Add Note");
        JButton close = new JButton("Close");
        if (canAdd) {
            panel.add(new JScrollPane(newNote), "growx, wrap");
            add.addActionListener(e -> {
                // Text that is empty or only whitespace adds nothing, but the dialog still closes.
                String text = newNote.getText().trim();
                if (!text.isEmpty()) {
                    addNote(text);
                }
                dialog.dispose();
            });
        }
        close.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new MigLayout("insets 0", "push[][]"));
        if (canAdd) {
            buttons.add(add);
        }
        buttons.add(close);
        panel.add(buttons, "growx");

        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.setSize(DialogUtil.getProportionalScreenDimension(0.35f, 0.4f));
        DialogUtil.center(owner, dialog);
        // The flag is set just before the blocking call and reset in finally, so an exception
        // inside the dialog cannot leave further dialogs blocked.
        dialogShowing = true;
        try {
            dialog.setVisible(true);
        } finally {
            dialogShowing = false;
        }
        // Editing ends however the dialog was closed, whether by Add, Close or the window frame.
        stopCellEditing();
    }

    /**
     * The order is: append in memory, notify, commit the table cell, then persist by call type.
     * Call types other than CN, SNP and SEQVAR are changed only in memory.
     */
    private void addNote(String text) {
        EventDetails event = currentEdit.event;
        entries(event).add(createElement(text));
        fireChangedUpdate();
        commitChange(currentEdit.row, currentEdit.column);
        switch (event.getCallType()) {
            case CN:
                saveNotes();
                break;
            case SNP:
                saveSnpNotes();
                break;
            case SEQVAR:
                saveSeqVarNotes();
                break;
            default:
                break;
        }
    }

    /**
     * Each entry becomes a paragraph with an italic time, a bold user and the text. HTML_VERSION
     * entries are inserted as they are. Other entries are escaped and their newlines become
     * breaks, so "a<b\nc" becomes "a&lt;b<br>c".
     */
    private static String historyHtml(Notes notes) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (NoteElement element : notes) {
            html.append("<p><i>").append(formatTimestamp(element.timestamp)).append("</i> <b>")
                    .append(escape(element.userId)).append("</b><br>")
                    .append(element.version == NoteElement.HTML_VERSION ? element.note : escape(element.note).replace("\n", "<br>"))
                    .append("</p>");
        }
        if (notes.isEmpty()) {
            html.append("<p><i>None</i></p>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * The ampersand must be replaced first. Otherwise the "&lt;" made from "<" would be turned
     * into "&amp;lt;".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The cell being edited. */
    protected static class CurrentEdit {
        /**
         * Row and column stay -1 until the first start call.
         */
        private int row = -1;
        private int column = -1;
        private EventDetails event;
        private CallDetails detail;

        void start(int row, int column, EventDetails event, CallDetails detail) {
            this.row = row;
            this.column = column;
            this.event = event;
            this.detail = detail;
        }

        /** The call being edited; null for a structural variant event. */
        public CallDetails getDetail() {
            return detail;
        }
    }
}
