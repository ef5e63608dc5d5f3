/*
 * Builds the gene-name text field and the Annotate button for the circos view; the caller places
 * them through the getters. Every text change re-enables the button only for a full gene-name
 * match and, from two characters on, shows a popup of prefix-matching names. Enter and the button
 * both add the matching gene through CircosAnnotManager, offering a chooser when the name matches
 * several regions. The text field is enabled only while the sample is locked for edit by the
 * current user, re-checked on each privilege event.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

class AnnotMenuBarControls implements SampleReviewPrivilegeChangeListener {    

    // gene name text field
    private static final int TEXT_FIELD_COLUMNS = 13;

    private static final float TEXT_FIELD_FONT_SIZE = 11f;

    private static final Insets TEXT_FIELD_MARGINS = new Insets(0, 2, 0, 2);
    
    // "Annotate" button
    private static final Insets ANNOT_BUTTON_MARGINS = new Insets(0, 3, 0, 3);

    /**
     * Popup offsets in pixels from the component they are shown on, placing each menu below its
     * field or button.
     */
    private static final int TEXT_FIELD_POPUP_X = 0;
    private static final int TEXT_FIELD_POPUP_Y = 20;
    
    private static final int ANNOT_BUTTON_POPUP_X = 0;
    private static final int ANNOT_BUTTON_POPUP_Y = 25;

    private final JTextField textField = new JTextField();
    
    private final JButton annotButton = new JButton();
    
    private final JPopupMenu popupMenu = new JPopupMenu();
    
    private final CircosAnnotGenes annotGenes;
    
    private final CircosAnnotManager annotManager;
    
    private final SampleReviewPrivilegesState lockEditPrivs;
    
    /**
     * A single typed character shows no suggestions.
     */
    private static final int MIN_INPUT_LEN_FOR_SUGGESTIONS = 2;
    
    AnnotMenuBarControls(ValuedGenome<String> genesVg, CircosAnnotManager annotManager,
            SampleReviewPrivilegesState lockEditPrivs) {
        annotGenes = CircosAnnotGenes.create(genesVg);
        this.annotManager = annotManager;
        this.lockEditPrivs = lockEditPrivs;
        
        initComponents();
    }
    
    private void initComponents() {
        initTextField();
        initAnnotButton();
        // Syncing right after registering makes the field start in the state the current
        // privileges call for.
        lockEditPrivs.addWeakListener(this);
        syncToLockEditPrivs();
    }

    private void initTextField() {
        textField.setColumns(TEXT_FIELD_COLUMNS);
        
        textField.setFont(textField.getFont().deriveFont(TEXT_FIELD_FONT_SIZE));
        
        textField.setMargin(TEXT_FIELD_MARGINS);
        
        // update button state and suggestions whenever the text changes
        textField.getDocument().addDocumentListener(new TextFieldListener());
        
        // add action when user hits "enter" in the text field
        textField.addActionListener(event -> 
                addAnnotationsIfAvailable()
        );
    }
    
    private void initAnnotButton() {
        annotButton.setAction(new AnnotAction());
        annotButton.setEnabled(false); // until text field has gene name

        annotButton.setMargin(ANNOT_BUTTON_MARGINS);
    }

    JTextField getTextField() {
        return textField;
    }
    
    JButton getAnnotButton() {
        return annotButton;
    }

    /*
        SampleReviewPrivilegeChangeListener Methods
    */

    @Override
    public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
        syncToLockEditPrivs();
    }
    
    /**
     * Clearing the text fires the document listener, so the button is disabled and any suggestion
     * popup hidden before the field itself is disabled.
     */
    private void syncToLockEditPrivs() {
        boolean isLockedForEditByMe = lockEditPrivs.isLockedForEditByMe();
        if (isLockedForEditByMe) {
            textField.setToolTipText(null);
        } else {
            // clear any existing text until we have edit privileges
            textField.setText("");
            textField.setToolTipText("Gene annotation (in edit mode)");
        }
        textField.setEnabled(isLockedForEditByMe);
    }

    /*
        Event handlers
    */
    
    private class TextFieldListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            textFieldChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            textFieldChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            textFieldChanged();
        }
    }
    
    /**
     * Runs on every edit, including the programmatic setText calls from the suggestion popup and
     * after an annotation is added.
     */
    private void textFieldChanged() {
        String inputText = textField.getText();

        // enable/disable "Annotate" button
        boolean isGeneFullName = !annotGenes.findGenesMatchingFullName(inputText).isEmpty();
        // Only gates the button; Enter reaches addAnnotationsIfAvailable regardless, which
        // re-checks the match and does nothing when there is none.
        annotButton.setEnabled(isGeneFullName);

        // show popup menu with other possible annotation names
        popupMenu.setVisible(false); // clear any existing popup

        // update gene name popup with partially-matching names
        if (inputText.length() >= MIN_INPUT_LEN_FOR_SUGGESTIONS) {
            CircosAnnotGenes.MatchingNames matchingGeneNames = 
                    annotGenes.findGeneNamesMatchingPrefix(inputText);
            List<String> topGeneNames = matchingGeneNames.getTopNames();
            int totalMatching = matchingGeneNames.getTotalMatching();
            if (totalMatching > 0) {
                showGeneNamePopUp(topGeneNames, totalMatching);
            }
        }
    }
    
    /**
     * The shared popup is rebuilt from scratch each time; if 8 top names are returned out of 12
     * matches, a disabled "(4 more...)" item follows them.
     */
    private void showGeneNamePopUp(List<String> topGeneNames,
            int totalMatching) {
        popupMenu.removeAll();
        for (String suggestedName : topGeneNames) {
            popupMenu.add(new JMenuItem(
                    new PopupItemAction(suggestedName)));
        }
        if (topGeneNames.size() < totalMatching) {
            // add item to indicate there's more below the few gene names
            // listed; it won't be selectable, but it will inform the user
            // that there's more.
            int nNotShown = totalMatching - topGeneNames.size();
            JMenuItem menuItem = new JMenuItem("(" + nNotShown + " more...)");
            menuItem.setEnabled(false);
            popupMenu.add(menuItem);
        }
        
        popupMenu.show(textField, TEXT_FIELD_POPUP_X, TEXT_FIELD_POPUP_Y);

        // When a popup menu appears, it takes focus from the text field, so
        // take focus back and leave the menu floating.
        textField.requestFocus();
    }
    
    /**
     * Choosing a suggestion sets the text, which fires textFieldChanged again, re-checking the
     * button and refreshing the popup for the new text.
     */
    private class PopupItemAction extends AbstractAction {
        private final String allowedName;

        PopupItemAction(String allowedName) {
            super(allowedName);
            this.allowedName = allowedName;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The comparison ignores case, so a suggestion differing from the typed text only in
            // case just closes the menu.
            if (allowedName.equalsIgnoreCase(textField.getText())) { 
                // clicking the menu item that already matches the text 
                // just closes the menu
                popupMenu.setVisible(false);
            } else {
                // Make the menu selection take effect.
                textField.setText(allowedName);
            }
        }
    }
    
    private class AnnotAction extends AbstractAction {
        AnnotAction() {
            super("Annotate");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            addAnnotationsIfAvailable();
        }
    }
    
    /**
     * No match does nothing, one match is added at once, and several open a chooser listing each
     * match's region.
     */
    private void addAnnotationsIfAvailable() {
        String inputText = textField.getText();
        TreeSet<ValuedRegion<String>> matchingGenes = 
                annotGenes.findGenesMatchingFullName(inputText);
        if (matchingGenes.size() == 1) {
            addGeneAnnotAndReset(matchingGenes.first());
        } else if (matchingGenes.size() > 1) {
            showMatchingGeneSelectionPopup(matchingGenes);
        }
    }

    /**
     * A new popup is built per call, listing entries in the TreeSet's order; each item captures
     * its own region so it adds exactly that one.
     */
    private void showMatchingGeneSelectionPopup(TreeSet<ValuedRegion<String>> matchingGenes) {
        JPopupMenu popup = new JPopupMenu();
        for (ValuedRegion<String> matchingGene : matchingGenes) {
            ChromosomeRegion geneRegion = matchingGene.getRegion();
            Action addGeneAction = new AbstractAction(geneRegion.toString()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addGeneAnnotAndReset(matchingGene);
                }
            };
            popup.add(addGeneAction);
        }
        popup.show(annotButton, ANNOT_BUTTON_POPUP_X, ANNOT_BUTTON_POPUP_Y);
    }

    /**
     * Clearing the text fires the document listener, which disables the button and hides the
     * suggestion popup.
     */
    private void addGeneAnnotAndReset(ValuedRegion<String> geneAnnot) {
        annotManager.addAnnotation(geneAnnot);
        textField.setText("");
    }
}
