/*
 * Builds a modal dialog around a two-column tree table of labels and check boxes, whose rows a
 * subclass supplies through createTreeTable. Each call to showDialog builds a fresh table and
 * shows Add to Notes only when committing is enabled. It blocks until the dialog closes and
 * returns whether that button was used. getNote then walks the table kept from the last showing
 * and turns the checked rows into plain-text lines. The nested classes supply the row node, a
 * model whose check column is editable only when committing, the check box renderer and an editor
 * that passes a record's check state down to its children. The static helpers build escaped,
 * coloured HTML labels for the rows.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEVariant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * Base of the modal popups that show one kind of annotation of a sequence variant as a tree table.
 * When the sample is open for editing, rows can be checked and added to the call's notes.
 */
public abstract class SeqVarAbstractPopup
{
	/**
	 * These are the preferred widths of the label column and the check column, in that order.
	 * createCheckableTreeTable indexes this array by column, so columnHeaders may hold at most two
	 * entries.
	 */
	protected static final int[] COLUMN_WIDTHS = {380, 60};
	protected static final Color SELECTION_FOREGROUND_COLOR = Color.BLACK;
	protected static final Color SELECTION_BACKGROUND_COLOR = new Color(0xC6, 0xDA, 0xF2);

	private final Window window;
	private final String title;
	private final IAEVariant variant;
	private final boolean isWithinNonParChrXY;
	private final String humanBuild;
	private final int preferredWidth;
	private final int preferredHeight;
	/**
	 * Model, the renderer and the Add to Notes button all read this flag. When it is false, the
	 * check column is read-only and greyed out, and the button is not added.
	 */
	protected final boolean enableCommit;

	/**
	 * showDialog sets this and getNote reads it. It stays null until the first showDialog, and
	 * until then getNote returns an empty string.
	 */
	private JXTreeTable treeTable;
	/**
	 * showDialog resets this on every call, and only the Add to Notes button sets it. Closing the
	 * dialog any other way therefore returns false.
	 */
	private boolean addToNotes = false;

	protected SeqVarAbstractPopup(final Window window, final String title, final IAEVariant variant,
	                              final boolean isWithinNonParChrXY, final String humanBuild,
	                              final int preferredWidth, final int preferredHeight,
	                              final boolean enableAddToNotes)
	{
		this.window = window;
		this.title = title;
		this.variant = variant;
		this.isWithinNonParChrXY = isWithinNonParChrXY;
		this.humanBuild = humanBuild;
		this.preferredWidth = preferredWidth;
		this.preferredHeight = preferredHeight;
		this.enableCommit = enableAddToNotes;
	}

	/**
	 * This is called on every showDialog. The table it returns replaces the previous one, and
	 * getNote reads only the newest.
	 */
	protected abstract JXTreeTable createTreeTable(IAEVariant variant);

	/**
	 * The tree table of the usual two columns, label and check box, over the given rows.
	 */
	protected JXTreeTable createCheckableTreeTable(final SeqVarAnnotationNode rootNode, final String[] columnHeaders)
	{
		// The column classes String and Boolean make the check column a Boolean column.
		// Model.isCellEditable still decides whether it can be edited, through the enableCommit
		// value passed in.
		final JXTreeTable treeTable = new JXTreeTable(
				new Model(rootNode, columnHeaders, new Class[] {String.class, Boolean.class}, enableCommit));
		treeTable.setSelectionForeground(SELECTION_FOREGROUND_COLOR);
		treeTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
		// The root only holds the rows; only its descendants appear in the table.
		treeTable.setRootVisible(false);
		treeTable.setOpenIcon(null);
		treeTable.setClosedIcon(null);
		treeTable.setLeafIcon(null);
		for (int c = 0; c < columnHeaders.length; c++)
		{
			treeTable.getColumn(c).setPreferredWidth(COLUMN_WIDTHS[c]);
		}
		// Column 1 is the check column. The renderer and the editor both go on it, and the editor
		// is given the table so that it can find the row being edited.
		final TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn(1);
		checkBoxColumn.setCellRenderer(new SeqVarAnnotationCheckBoxRenderer(enableCommit));
		checkBoxColumn.setCellEditor(new SeqVarAnnotationCheckBoxEditor().buildEditor(treeTable));
		return treeTable;
	}

	/**
	 * Shows the popup once the current event has been handled.
	 */
	protected static void showLater(final SeqVarAbstractPopup popup)
	{
		// The method reference is run as a Runnable, so the boolean that showDialog returns is
		// dropped. A caller that needs to know about Add to Notes must call showDialog itself.
		SwingUtilities.invokeLater(popup::showDialog);
	}

	/**
	 * Adds buttons of the popup beside Close; the default adds none.
	 */
	protected void addButtons(JPanel buttonPanel, JDialog dialog)
	{
	}

	/**
	 * Shows the popup and blocks until it is closed.
	 *
	 * @return true when the user asked to add the checked rows to the notes
	 */
	public boolean showDialog()
	{
		// The flag is cleared first so that a second showing does not report an Add to Notes from
		// an earlier one.
		addToNotes = false;
		treeTable = createTreeTable(variant);
		// Every record is expanded so that all nested rows are visible and can be checked.
		treeTable.expandAll();

		// The default modality type is application-modal, so setVisible below blocks until one of
		// the buttons, or closing the window, disposes the dialog.
		final JDialog dialog = new JDialog(window, title, Dialog.DEFAULT_MODALITY_TYPE);
		final JPanel content = new JPanel(new BorderLayout());
		final JLabel header = new JLabel(headerText());
		header.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 6, 4, 6));
		content.add(header, BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(treeTable);
		scrollPane.setPreferredSize(new Dimension(preferredWidth, preferredHeight));
		content.add(scrollPane, BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new MigLayout("insets 6, alignx right"));
		// Subclass buttons are added before Add to Notes and Close, so they appear to the left of
		// them.
		addButtons(buttons, dialog);
		if (enableCommit)
		{
			final JButton addButton = new JButton("Add to Notes");
			addButton.addActionListener(e -> {
				// A check box that is still being edited has not yet written its value to the
				// node. Stopping the edit stores the value and runs the editor's pass-down to the
				// children before the caller reads getNote.
				if (treeTable.isEditing())
				{
					treeTable.getCellEditor().stopCellEditing();
				}
				addToNotes = true;
				dialog.dispose();
			});
			buttons.add(addButton);
		}
		final JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dialog.dispose());
		buttons.add(closeButton);
		content.add(buttons, BorderLayout.SOUTH);

		dialog.setContentPane(content);
		dialog.pack();
		DialogUtil.center(window, dialog);
		dialog.setVisible(true);
		// This is reached only after the modal dialog has been disposed.
		return addToNotes;
	}

	/**
	 * @return the checked rows as plain text, one a line, each under the title of the popup; empty
	 *         when nothing is checked
	 */
	public String getNote()
	{
		if (treeTable == null)
		{
			return "";
		}
		final List<String> lines = new ArrayList<>();
		// The walk starts at the invisible root, so only its descendants can produce lines.
		collectSelected((SeqVarAnnotationNode) treeTable.getTreeTableModel().getRoot(), lines);
		if (lines.isEmpty())
		{
			return "";
		}
		// For example, with title "Foo" and the rows "a" and "b" checked, the result is
		// "Foo\na\nb".
		return title + "\n" + String.join("\n", lines);
	}

	/**
	 * Walks the tree depth-first, each parent before its children, so the lines follow the order
	 * shown. A checked row whose parent is an unchecked record (not the root) is written as
	 * "parent - child" so that it keeps its context. A child of the root, or of a checked parent,
	 * is written alone. For example, an unchecked record X with a checked child Y gives "X - Y";
	 * if X is checked too, the lines are "X" and then "Y".
	 */
	private void collectSelected(SeqVarAnnotationNode node, List<String> lines)
	{
		for (int i = 0; i < node.getChildCount(); i++)
		{
			final SeqVarAnnotationNode child = (SeqVarAnnotationNode) node.getChildAt(i);
			if (child.isSelected())
			{
				final SeqVarAnnotationNode parent = (SeqVarAnnotationNode) child.getParent();
				final boolean underRecord = parent != null && parent.getParent() != null && !parent.isSelected();
				lines.add(underRecord ? parent.getPlainLabel() + " - " + child.getPlainLabel() : child.getPlainLabel());
			}
			// The walk also goes under unchecked rows, so a checked grandchild is still found when
			// its parent is not checked.
			collectSelected(child, lines);
		}
	}

	private String headerText()
	{
		final StringBuilder text = new StringBuilder("<html>Annotations on ").append(humanBuild);
		// The chrX/chrY line is added only when isWithinNonParChrXY is set; humanBuild is inserted
		// as given.
		if (isWithinNonParChrXY)
		{
			text.append("<br><i>The variant lies outside the pseudoautosomal regions of chrX/chrY.</i>");
		}
		return text.append("</html>").toString();
	}

	protected static String htmlFormat(final String text, final boolean bold, final Color color)
	{
		// The text is escaped before being wrapped, so any angle brackets and ampersands in it
		// show literally instead of being read as HTML.
		return "<html>" + fontTag(text, bold, color) + "</html>";
	}

	protected static String htmlFormat(final String text, final boolean bold, final Color color, final String url)
	{
		// The url goes into href exactly as given, without escaping; only the visible text is
		// escaped.
		return "<html><a href=\"" + url + "\">" + fontTag(text, bold, color) + "</a></html>";
	}

	protected static String htmlFormatPair(final String name, final String value, final Color color)
	{
		// The name stays plain and only the value is coloured. For example, "Score", "0.8" and
		// black give <html>Score: <font color="#000000">0.8</font></html>.
		return "<html>" + escape(name) + ": " + fontTag(value, false, color) + "</html>";
	}

	private static String fontTag(final String text, final boolean bold, final Color color)
	{
		final String body = bold ? "<b>" + escape(text) + "</b>" : escape(text);
		// Each colour channel becomes two lower-case hex digits, so SELECTION_BACKGROUND_COLOR
		// becomes #c6daf2.
		return String.format("<font color=\"#%02x%02x%02x\">%s</font>", color.getRed(), color.getGreen(), color.getBlue(), body);
	}

	private static String escape(final String text)
	{
		// The & is replaced first; otherwise the & of each &lt; and &gt; produced afterwards would
		// be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A row of the popup: its HTML label and whether it is checked for the notes.
	 */
	protected static class SeqVarAnnotationNode extends AbstractMutableTreeTableNode
	{
		/**
		 * The label holds HTML built by the helpers above; getPlainLabel strips that HTML for the
		 * notes.
		 */
		private final String label;
		private boolean selected;

		/** The invisible root. */
		protected SeqVarAnnotationNode()
		{
			this(null, "", false);
		}

		protected SeqVarAnnotationNode(final SeqVarAnnotationNode parent, final String label, final boolean selected)
		{
			// This sets only the inherited parent field. The node joins its parent's children only
			// through add or insert.
			this.parent = parent;
			this.label = label;
			this.selected = selected;
		}

		public void add(final SeqVarAnnotationNode child)
		{
			// Appends at the end, so rows keep the order in which they were added.
			insert(child, getChildCount());
		}

		public String getLabel() { return label; }

		public boolean isSelected() { return selected; }

		public void setSelected(final boolean selected) { this.selected = selected; }

		String getPlainLabel()
		{
			// Removes every tag, then undoes escape in reverse order, with &amp; last so that
			// "&amp;lt;" becomes "&lt;" rather than "<". For example, "<html><b>A &amp;
			// B</b></html>" gives "A & B".
			return label.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}

		@Override
		public Object getValueAt(final int column)
		{
			return column == 0 ? label : selected;
		}

		@Override
		public void setValueAt(final Object aValue, final int column)
		{
			if (column == 1)
			{
				// Any value other than Boolean.TRUE, including null, unchecks the row.
				selected = Boolean.TRUE.equals(aValue);
			}
		}

		@Override
		public boolean isEditable(final int column)
		{
			// Model.isCellEditable overrides this, so enableCommit still decides whether the check
			// column can be edited in the table.
			return column == 1;
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/**
	 * Tree table model with fixed column headers and classes; the check column is editable only
	 * when notes may be added.
	 */
	protected static class Model extends DefaultTreeTableModel
	{
		private final Class[] columnClasses;
		private final boolean enableCommit;

		protected Model(final SeqVarAnnotationNode root, final String[] columnHeaders, final Class[] columnClasses,
		                final boolean enableCommit)
		{
			super(root, Arrays.asList(columnHeaders));
			this.columnClasses = columnClasses;
			this.enableCommit = enableCommit;
		}

		@Override
		public Class<?> getColumnClass(final int column)
		{
			// Read by index, so columnClasses needs one entry for each header.
			return columnClasses[column];
		}

		@Override
		public boolean isCellEditable(final Object node, final int column)
		{
			// The node is ignored, so when committing every row's check column can be edited,
			// records and children alike.
			return enableCommit && column == 1;
		}
	}

	/**
	 * Check box of the "Select" column, greyed out when notes cannot be added.
	 */
	protected static class SeqVarAnnotationCheckBoxRenderer implements TableCellRenderer
	{
		/**
		 * One check box is reused for every cell, so each call must set both its state and its
		 * background.
		 */
		private final JCheckBox checkBox = new JCheckBox();

		protected SeqVarAnnotationCheckBoxRenderer(final boolean enableCommit)
		{
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setEnabled(enableCommit);
			checkBox.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
		                                               final boolean hasFocus, final int row, final int column)
		{
			checkBox.setSelected(Boolean.TRUE.equals(value));
			// Uses the table's selection colour so that the check cell matches the rest of a
			// highlighted row.
			checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return checkBox;
		}
	}

	/**
	 * Editor of the "Select" column. Checking or unchecking a record also checks or unchecks the
	 * rows under it.
	 */
	protected static class SeqVarAnnotationCheckBoxEditor
	{
		protected TableCellEditor buildEditor(final JXTreeTable treeTable)
		{
			final JCheckBox checkBox = new JCheckBox();
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			final DefaultCellEditor editor = new DefaultCellEditor(checkBox);
			editor.addCellEditorListener(new javax.swing.event.CellEditorListener()
			{
				@Override
				public void editingStopped(final javax.swing.event.ChangeEvent e)
				{
					// When editingStopped runs, the table may already have ended editing and set
					// its editing row to -1. The selected row, usually the one just clicked, is
					// then used instead.
					final int row = treeTable.getEditingRow() >= 0 ? treeTable.getEditingRow() : treeTable.getSelectedRow();
					final TreePath path = row < 0 ? null : treeTable.getPathForRow(row);
					if (path != null)
					{
						final SeqVarAnnotationNode node = (SeqVarAnnotationNode) path.getLastPathComponent();
						final boolean selected = checkBox.isSelected();
						// Only direct children take on the new state; grandchildren keep theirs.
						// For example, checking a record with three rows checks all three.
						for (int i = 0; i < node.getChildCount(); i++)
						{
							((SeqVarAnnotationNode) node.getChildAt(i)).setSelected(selected);
						}
						// The children change without any model event, so a repaint is needed for
						// their check boxes to show the new state.
						treeTable.repaint();
					}
				}

				@Override
				public void editingCanceled(final javax.swing.event.ChangeEvent e)
				{
				}
			});
			return editor;
		}
	}
}
