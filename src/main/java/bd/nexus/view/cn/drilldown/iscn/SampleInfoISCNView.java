/*
 * A Swing panel holding a free-text ISCN field, with a button that fills it with a normal-ploidy
 * string. On click, the button reads the sample's gender from the shared SampleInfoPanelModel and
 * asks before overwriting non-blank text. It then builds the string from an optional lab-technique
 * prefix, chosen by the model's file processing type, followed by a gender-specific constant.
 */
package bd.nexus.view.cn.drilldown.iscn;

import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.view.cn.drilldown.CallDetailsNomenclature;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanelModel;
import bd.uiutil.UIResources;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.Gender;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import scala.Option;

public class SampleInfoISCNView extends JPanel {
    /**
     * Both constants are placed after the optional lab-technique prefix in setISCNText; only
     * Female and Male have one.
     */
    private static final String NORMAL_FEMALE_ISCN = "(X,1-22)x2";
    private static final String NORMAL_MALE_ISCN = "(X,Y)x1,(1-22)x2";

    private final SampleInfoPanelModel infoModel;
    private final JTextArea textArea;
    private final JPanel editButtonPanel;


    /**
     * The order matters: buildPanel adds textArea and editButtonPanel, so both must exist first.
     * isEditable only enables the button; the text area stays editable either way.
     */
    public SampleInfoISCNView(final SampleInfoPanelModel infoModel, boolean isEditable) {
        this.infoModel = infoModel;
        initPanel();
        textArea = initTextArea();
        editButtonPanel = initEditButtonPanel(isEditable);
        buildPanel();
    }

    private JPanel initEditButtonPanel(boolean isEditable) {
        JPanel editButtonPanel = new JPanel();
        editButtonPanel.setBackground(Color.WHITE);
        JButton editButton = new BorderlessIconButton(UIResources.editIcon);
        editButton.setFont(SampleInfoPanel.LABEL_FONT);
        editButton.setEnabled(isEditable);
        editButton.addActionListener(e -> {
            Option<Gender> optGender = infoModel.getSample().gender();
            // With no gender the field is left unchanged, since the string depends on gender.
            if (optGender.isEmpty()) {
                DialogUtil.displayMessageDialog(SwingUtilities.getWindowAncestor(this), "Unable to Add", "Unable to add normal ploidy because sample's gender is unspecified", "Warning");
            } else  {
                Gender gender = optGender.get();
                // Whitespace-only text counts as empty and is replaced without asking.
                if (textArea.getText().trim().isEmpty()) {
                    setISCNText(gender);
                } else {
                    boolean overwrite = showWarnDialog();
                    if (overwrite) {
                        setISCNText(gender);
                    }
                }
            }
        });
        editButtonPanel.add(editButton);
        editButtonPanel.add(new JLabel("Add Normal Ploidy ISCN"));
        return editButtonPanel;
    }

    /**
     * Joins the parts with single spaces: the lab-technique prefix when decideIscnLabTech yields
     * one, then the gender constant. For a female NGS sample the result is just (X,1-22)x2; for
     * OGM it is the OGM prefix, a space, then that constant. Any other gender throws
     * CompletionException before the text area is touched.
     */
    private void setISCNText(Gender gender) {
        ArrayList<String> iscnParts = new ArrayList<>();
        decideIscnLabTech().ifPresent(labTech -> {
            iscnParts.add(labTech.getPrefix());
        });
        switch (gender) {
            case Female:
                iscnParts.add(NORMAL_FEMALE_ISCN);
                break;
            case Male:
                iscnParts.add(NORMAL_MALE_ISCN);
                break;
            default:
                throw new CompletionException("Unexpected gender for normal ISCN (" + gender + ")");
        }
        textArea.setText(String.join(" ", iscnParts));
    }

    /**
     * NGS file types get no prefix, OGM types get the OGM prefix, and anything else, including a
     * null processing type, falls back to ARR. NGS is checked first, so a name in both built-in
     * lists counts as NGS.
     */
    private Optional<CallDetailsNomenclature.LabTech> decideIscnLabTech() {
        FileProcessingType processingType = infoModel.getFileProcType();
        String fileProcTypeName = (processingType != null) ? processingType.getName() : null;
        boolean areCnvFromNgs = fileProcTypeName != null && FileProcessingTypes.ngsBuiltinTypesList().contains(fileProcTypeName);
        boolean areCnvFromOgm = fileProcTypeName != null && FileProcessingTypes.ogmBuiltinTypesList().contains(fileProcTypeName);
        Optional<CallDetailsNomenclature.LabTech> optLabTech;
        if (areCnvFromNgs) {
            optLabTech = Optional.empty();
        } else if (areCnvFromOgm) {
            optLabTech = Optional.of(CallDetailsNomenclature.LabTech.OGM);
        } else {
            optLabTech = Optional.of(CallDetailsNomenclature.LabTech.ARR);
        }
        return optLabTech;
    }

    private boolean showWarnDialog() {
        final String[] options = { "Continue", "Cancel" };
        // Index 0 is Continue; Cancel (1) or closing the dialog (CLOSED_OPTION, -1) both return
        // false.
        int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), "Normal Ploidy ISCN will overwrite the content of the ISCN field. Continue?",  "Add Normal Ploidy ISCN", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        return (retval == 0);
    }

    private void initPanel() {
        setLayout(new MigLayout("insets 0, fill"));
        setBackground(Color.WHITE);
    }

    private JTextArea initTextArea() {
        JTextArea textArea = new JTextArea();
        textArea.setRows(5);
        textArea.setFont(SampleInfoPanel.LABEL_FONT);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        return textArea;
    }

    private void buildPanel() {
        // Horizontal scrolling is off, relying on the word wrapping set in initTextArea.
        JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, "grow, align left, wrap");
        add(editButtonPanel);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()));
    }

    public JTextArea getTextArea() {
        return textArea;
    }
}
