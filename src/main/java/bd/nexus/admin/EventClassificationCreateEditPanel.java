/*
 * Form for adding or editing one event classification of a sample type: a name, a color, a type
 * (unspecified, benign or pathogenic) and a rule chosen from the sample type's DT scripts. The
 * constructor fills the fields; showDialog wraps the panel in a modal dialog, blocks until it
 * closes and returns whether it was cancelled, and the caller then reads the getters. The name is
 * locked when processed or staged samples use the classification. The Add/Modify button rejects
 * names that duplicate the sample type's existing classifications.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class EventClassificationCreateEditPanel extends JPanel {
	private Window parent;
	private boolean canceled;
	private JTextField nameField;
	private JLabel colorLbl;
	private JDialog dialog;
	/**
	 * Entries are added in getDtScripts order, so a selected index here is also an index into that
	 * list.
	 */
	DefaultComboBoxModel ruleModel=new DefaultComboBoxModel();
	private JComboBox classificationRule =new JComboBox(ruleModel);
	SampleTypeModel sampleType;
	private String origName;
	private boolean editMode;
	private DefaultComboBoxModel typeModel = new DefaultComboBoxModel();
	private JComboBox typeCombo;

	{
		// Instance initializers run before the constructor body, so typeCombo exists when
		// initComponents adds it.
		typeModel.addElement(SampleTypeModel.CL_TYPE_UNSPECIFIED);
		typeModel.addElement(SampleTypeModel.CL_TYPE_BENIGN);
		typeModel.addElement(SampleTypeModel.CL_TYPE_PATHOGENIC);
		typeCombo = new JComboBox(typeModel);
	}

	/**
	 * Decides whether the name may change: editable only when both counts are zero. With 3
	 * referenced and 0 staged samples it is locked, and the tooltip holds one paragraph naming the
	 * 3 processed samples.
	 */
	private static class EditableReason {
		final boolean isEditable;
		final String reasonHtml;

		private EditableReason(String name, int referencedSamples, int stagedSamples) {
			isEditable = (referencedSamples == 0 && stagedSamples == 0);
			String reasons = "";
			if (referencedSamples > 0)
				reasons += "<p>"+name+" is referenced by "+referencedSamples + " processed samples.</p>";
			if (stagedSamples > 0)
				reasons += "<p>"+"Samples of this type are currently being processed or edited. ("+stagedSamples+")</p>";
			reasonHtml = "<html>"+reasons+"</html>";
		}
	}

	EventClassificationCreateEditPanel(Window parent, String name,
									   Color color,
									   String type,
									   SampleTypeModel sampleType,
									   int referencedSamples,
									   int stagedSamples) {
		this.parent = parent;
		origName = name;
		initComponents();

		EditableReason canEditText = new EditableReason(name, referencedSamples, stagedSamples);

		// A null name means a new classification, so the field stays empty and enabled.
		if (name != null) {
			nameField.setText(name);
			nameField.setEnabled(canEditText.isEditable);
			if (!canEditText.isEditable)
				nameField.setToolTipText(canEditText.reasonHtml);
		}
		if (color != null) {
			colorLbl.setBackground(color);
		}
		// A missing or empty type falls back to unspecified so the combo shows one of its three
		// entries.
		if (type == null || "".equals(type)) {
			type = SampleTypeModel.CL_TYPE_UNSPECIFIED;
		}
		typeCombo.setSelectedItem(type);
		this.sampleType = sampleType;
		// sampleType must be non-null: its scripts fill the rule list, and nameAlreadyExists reads
		// it later.
		for (SampleTypeModel.DtScript dtScript : sampleType.getDtScripts()) {
			ruleModel.addElement(dtScript.getScriptName());
		}
		// if there are no rules, we need at least this amount of space allocated for the combo box. This makes sure
		// the dialog is big enough to not collapse when the call to pack() gets called.
		if (ruleModel.getSize() == 0){
			classificationRule.setPrototypeDisplayValue("Cancer Rule - Agilent 180K design");
		}
		// Runs before the dialog exists, so for a new classification the apply button starts
		// disabled.
		checkButtons();
	}

	JButton[] buttons;

	/**
	 * Index 1 is the second action built in initComponents ("Add"); changing the action order
	 * changes this button.
	 */
	JButton getApplyButton() {
		return buttons[1];
	}

	public JPanel createButtonPanel(Action[] actions) {
		buttons = new JButton[actions.length];
		for (int i=0;i<actions.length;i++) {
			buttons[i] = new JButton(actions[i]);
		}
		return createButtonPanel(buttons);
	}

	/**
	 * Buttons go right-aligned in a MigLayout panel, wrapped in a trailing FlowLayout with no gaps
	 * so the row sits at the right edge.
	 */
	public JPanel createButtonPanel(JComponent[] buttons) {
		JPanel buttonPanel = new JPanel(new MigLayout());
		for (int i=0;i<buttons.length;i++) {
			buttonPanel.add(buttons[i],"align right");
		}

		JPanel container = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		container.add(buttonPanel);
		buttonPanel.setOpaque(false);
		return container;
	}

	private void initComponents() {
		setLayout(new MigLayout("fillx"));


		add(new JLabel("Name:"),"align right");
		nameField = new JTextField();
		nameField.setColumns(100);
		add(nameField,"growx, wrap");



		add(new JLabel("Color:"),"align right");
		colorLbl = new JLabel();
		colorLbl.setOpaque(true);
		colorLbl.setPreferredSize(new Dimension(18, 18));
		colorLbl.setBackground(Color.black);
		colorLbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JColorChooser colChs = new JColorChooser();
				// showDialog is static on JColorChooser and returns null when the chooser is
				// cancelled, so the old color is kept.
				Color newColor = colChs.showDialog(parent, "Select Color", colorLbl.getBackground());
				if (newColor != null)
					colorLbl.setBackground(newColor);
			}
		});
		add(colorLbl,"wrap");

		add(new JLabel("Type:"),"align right");
		add(typeCombo,"wrap");

		add(new JLabel("Rule:"),"align right");
		add(classificationRule,"wrap");

		// Cancel marks the result as cancelled; Add closes the dialog only when the name passes
		// the duplicate check, and otherwise leaves it open with an error.
		JPanel buttonPanel = createButtonPanel(new Action[] { new AbstractAction("Cancel"){
			public void actionPerformed(ActionEvent e) {
				canceled=true;
				dialog.dispose();
			}
		}, new AbstractAction("Add") {
			public void actionPerformed(ActionEvent e) {
				if (isNameValid()) {
					canceled=false;
					dialog.dispose();
				} else {
					JOptionPane.showMessageDialog(EventClassificationCreateEditPanel.this, "Name must not be a duplicate of an existing classification name.", "Duplicate classification name", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		});
		add(buttonPanel,  "span, gap 0, align right, growx");
	}

	/**
	 * A new name is rejected if any existing classification has it. In edit mode the original name
	 * is allowed: renaming "Gain" to "Gain" passes, while renaming it to an existing "Loss" fails.
	 * The comparison is exact and case-sensitive, with no trimming.
	 */
	private boolean isNameValid() {
		String newName = getName();

		if (!editMode) {
			// just added
			if (nameAlreadyExists(newName)) {
				return false;
			}
		}

		if (editMode) {
			// already existing
			if (!newName.equals(origName) && nameAlreadyExists(newName)) {
				return false;
			}
		}

		return true;
	}

	private boolean nameAlreadyExists(String name) {
		CNEventClassificationModel[] classifications = sampleType.getEventClassifications();
		for (CNEventClassificationModel c : classifications) {
			if (c.name().equals(name)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Overrides Component.getName, so any caller of getName on this panel gets the typed text.
	 */
	public String getName() { return nameField.getText(); }

	public Color getColor() { return colorLbl.getBackground(); }

	void checkButtons() {
		// The rule combo is usable only when the sample type has scripts, and apply needs a name
		// that is not blank after trimming.
		classificationRule.setEnabled(ruleModel.getSize()>0);
		getApplyButton().setEnabled(nameField.getText().trim().length() > 0);
	}

	public SampleTypeModel.DtScript getDtScript() {
		return sampleType.getDtScripts().get(classificationRule.getSelectedIndex());
	}

	/**
	 * canceled is preset to true so closing the window or pressing Escape reports a cancel; only a
	 * valid Add/Modify sets it false. setModal comes before setVisible, so setVisible blocks until
	 * dispose and the return value is final. The width comes from a fraction of the screen size
	 * and the height from pack.
	 */
	public boolean showDialog(boolean edit) {
		dialog = new JDialog(parent);
		editMode = edit;
		canceled = true;
		dialog.setTitle((edit?"Modify":"Add") + " Event Classification");
		getApplyButton().setText(edit?"Modify":"Add");
		dialog.getContentPane().add(this);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setSize(new Dimension(DialogUtil.getHeightRelativeScreenSize(0.45f,0.30f).width, dialog.getSize().height));
		dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
		dialog.getRootPane().setDefaultButton(getApplyButton());
		UIUtil.addEscapeListener(dialog);
		// Keeps the apply button in step with the name field while the user types.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
				checkButtons();
			}

			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				checkButtons();
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				checkButtons();
			}
		});
		dialog.setModal(true);
		dialog.setVisible(true);
		return canceled;
	}

	public String getType() {
		// Reads whichever of the three type entries is currently selected.
		return typeCombo.getSelectedItem().toString();
	}
}
