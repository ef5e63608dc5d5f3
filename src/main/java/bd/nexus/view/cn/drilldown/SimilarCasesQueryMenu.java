/*
 * Provides the similar-previous-cases query popup as a set of tabs. Copy-number, sequence-variant
 * and structural-variant tabs appear only when ModalityInfo reports matching data. A Case
 * Preferences tab is always present; it holds the result limit, the duplicate-sample and
 * knowledge-base checkboxes, and the inherited sample-type multiselection. Every control writes
 * into one SimilarCasesOptions and calls notifyChanged. This menu and each tab register with the
 * options and copy values back into their widgets in previousCasesQueryChanged. One
 * muteModelListeners flag, shared with the tabs through PreviousSimilarQueryListenerState, stops
 * model-driven writes during those copies so updates do not loop. The widgets the listener methods
 * touch are created in populateMenu, so notifications must not arrive before the menu is
 * populated.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SampleTestType;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.MultiselectionBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;
import legacy.bd.ui.ValidatingTextField;

import net.miginfocom.swing.MigLayout;

public class SimilarCasesQueryMenu extends MultiselectionBox implements PreviousSimilarQueryListenerState, SimilarCasesOptions.Listener {

    private final SimilarCasesOptions similarCasesOptions;
    private final SampleTypeModel currentSampleType;
    private final ModalityInfo modalityInfo;

    private JCheckBox resultLimitActivator;
    private JCheckBox dupSampleQueryModeCB;
    private JCheckBox kbQueryModeCB;
    private ValidatingTextField resultLimitCountField;
    private final LongModel resultLimitCountModel;

    /**
     * Maps each checkbox property back to its sample type, so entries of the inherited props array
     * can be turned back into sample types.
     */
    private final Map<NamedProperty<Boolean>, SampleTypeModel> sampleTypesByProperty;

    /**
     * True while this menu or a tab pushes option values into its models; the model and property
     * listeners then skip writing back.
     */
    private boolean muteModelListeners;

    @Override
    public void previousCasesQueryChanged(boolean similarityChanged, boolean presentationChanged) {
        // Reassigns the properties only when at least one differs, so an unchanged selection fires
        // no property events.
        List<SampleTypeModel> updatedSelection = this.similarCasesOptions.getSelectedSampleTypes();
        if (isSelectedSampleTypesDifferent(updatedSelection))
            setSelectedSampleTypes(updatedSelection);

        SimilarCasesOptions.DupSampleQueryMode updateDupSampleMode = this.similarCasesOptions.getDupSampleQueryModePref();
        // Checked means duplicated samples are included; unchecked corresponds to
        // FILTER_DUP_SAMPLES.
        boolean dupSampleCheckState = updateDupSampleMode == SimilarCasesOptions.DupSampleQueryMode.INCLUDE_DUP_SAMPLES;
        dupSampleQueryModeCB.setSelected(dupSampleCheckState);

        // Syncs the checkbox and the field's enabled state first, then the count only if it
        // differs from the model.
        setResultLimitEnabled(similarCasesOptions.isResultLimitEnabled());
        long updatedCount = similarCasesOptions.getResultLimitCount();
        if (isResultLimitDifferent(updatedCount))
            setResultLimit(updatedCount);
    }

    @Override
    public void kbQueryModeChanged() {
        SimilarCasesOptions.KbQueryMode updateKbMode = this.similarCasesOptions.getKBQueryModePref();
        // Checked means KB matches are limited to the sample's cancer type; otherwise
        // ALL_KB_MATCHES.
        boolean kbCheckState = updateKbMode == SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE;
        kbQueryModeCB.setSelected(kbCheckState);
    }

    /**
     * Fires on each sample-type property change and writes the whole current selection, not just
     * the changed entry. It is held in a field so the listener passed to addWeakListener stays
     * strongly referenced for the menu's lifetime.
     */
    private final Property.Listener<Boolean> propListener = new Property.Listener<Boolean>() {
        @Override
        public void onChange(Boolean oldValue, Boolean newValue) {
            if ( ! muteModelListeners) {
                similarCasesOptions.setSelectedSampleTypes(getSelectedSampleTypes());
                similarCasesOptions.notifyChanged();
            }
        }
    };

    public SimilarCasesQueryMenu(SimilarCasesOptions similarCasesOptions, SampleTypeModel sampleType,
                                 ModalityInfo modalityInfo) {
        this.similarCasesOptions = similarCasesOptions;
        this.currentSampleType = sampleType;
        this.modalityInfo = modalityInfo;
        this.sampleTypesByProperty = new HashMap<>();
        this.muteModelListeners = false;

        // The model is created with defaults; the real count is loaded by setResultLimit when the
        // Case Preferences tab is built.
        resultLimitCountModel = new LongModel();
        resultLimitCountModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (!muteModelListeners) {
                    SimilarCasesQueryMenu.this.similarCasesOptions.setResultLimitCount(resultLimitCountModel.getValue());
                    SimilarCasesQueryMenu.this.similarCasesOptions.notifyChanged();
                }
            }
        });

        List<NamedProperty<Boolean>> sampleTypeProperties = new ArrayList<>();
        List<SampleTypeModel> selected = this.similarCasesOptions.getSelectedSampleTypes();
        // Creates one property per available sample type, checked when that type is in the current
        // selection; for example, types [A, B, C] with selection [B] give A=false, B=true,
        // C=false.
        for (SampleTypeModel stm : this.similarCasesOptions.getAllSampleTypes()) {
            NamedProperty<Boolean> newProp = new NamedProperty<>(stm.getLabel(), selected.contains(stm));
            newProp.addWeakListener(propListener);
            sampleTypeProperties.add(newProp);
            sampleTypesByProperty.put(newProp, stm);

        }
        setProperties(sampleTypeProperties.toArray(new NamedProperty[0]));
        // This menu registers as a listener last, after the properties and the map are complete.
        this.similarCasesOptions.addListener(this);
    }

    @Override
    protected JComponent populateMenu(NamedProperty<Boolean>[] props, JPanel target, int rows, int cols) {
        JPanel result = new JPanel(new MigLayout());
        result.add(queryOptionsPanel(props, target, rows, cols));
        return result;
    }

    private JTabbedPane queryOptionsPanel(NamedProperty<Boolean>[] props, JPanel target, int rows, int cols){
        JTabbedPane tabs = new JTabbedPane();
        // The CN tab appears when any of CN calls, CN probes, SNP calls or SNP probes is present.
        if (shouldDisplayCnMenu()) {
            // Each tab menu is registered as an options listener before its panel is built. Tab
            // order is CN, sequence variants, structural variants, then Case Preferences.
            SimilarCasesQueryCnMenu cnMenu = createCnMenu();
            tabs.addTab("Copy Number & Allelic", cnMenu.createPanel());
        }
        if (shouldDisplaySeqvarMenu()) {
            SimilarCasesQuerySeqvarMenu seqvarMenu = createSeqvarMenu();
            tabs.addTab("Sequence Variants", seqvarMenu.createPanel());
        }
        if (shouldDisplaySvMenu()) {
            SimilarCasesQuerySvMenu svMenu = createSvMenu();
            tabs.addTab("Structural Variants", svMenu.createPanel());
        }
        JPanel casesMenu = createCasesMenu(props, target, rows, cols);
        tabs.addTab("Case Preferences", casesMenu);
        return tabs;
    }
    private boolean shouldDisplaySeqvarMenu() {
        return this.modalityInfo.hasSeqvarData();
    }

    private boolean shouldDisplayCnMenu() {
        return this.modalityInfo.hasCnCalls() || this.modalityInfo.hasCnProbes() || this.modalityInfo.hasSnpCalls() || this.modalityInfo.hasSnpProbes();
    }


    private boolean shouldDisplaySvMenu() {
        return this.modalityInfo.hasSvData();
    }

    private SimilarCasesQuerySeqvarMenu createSeqvarMenu() {
        SimilarCasesQuerySeqvarMenu seqvarMenu = new SimilarCasesQuerySeqvarMenu(this, this.similarCasesOptions);
        this.similarCasesOptions.addListener(seqvarMenu);
        return seqvarMenu;
    }

    private SimilarCasesQueryCnMenu createCnMenu() {
        SimilarCasesQueryCnMenu cnMenu = new SimilarCasesQueryCnMenu(this, this.similarCasesOptions);
        this.similarCasesOptions.addListener(cnMenu);
        return cnMenu;
    }

    private SimilarCasesQuerySvMenu createSvMenu() {
        SimilarCasesQuerySvMenu svMenu = new SimilarCasesQuerySvMenu(this, this.similarCasesOptions);
        this.similarCasesOptions.addListener(svMenu);
        return svMenu;
    }


    private JPanel createCasesMenu(NamedProperty<Boolean>[] props, JPanel target, int rows, int cols) {
        JPanel casesMenu = new JPanel(new MigLayout());
        casesMenu.add(createCasesTopContent(), "growx, wrap");
        // Calls the superclass layout for the sample-type checkboxes, which the override above
        // would otherwise replace.
        casesMenu.add(super.populateMenu(props, target, rows, cols), "growx, wrap");
        return casesMenu;
    }

    private JPanel createCasesTopContent() {
        JPanel topContent = new JPanel(new MigLayout("",
                "0[left, fill]5[100, center, fill]0[left]", ""));

        resultLimitActivator = new JCheckBox("Max cases to show");
        resultLimitActivator.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                similarCasesOptions.setResultLimitEnabled(resultLimitActivator.isSelected());
                similarCasesOptions.notifyChanged();
            }
        });

        // The field is bound to the count model; typing changes the model, whose listener writes
        // the value to the options.
        resultLimitCountField = new LongTextField(resultLimitCountModel);
        resultLimitCountField.setHorizontalAlignment(SwingConstants.RIGHT);

        topContent.add(resultLimitActivator, "newline");
        topContent.add(resultLimitCountField, "wrap");

        // Initial sync; setResultLimit mutes the model listener so building the panel does not
        // notify the options.
        setResultLimitEnabled(similarCasesOptions.isResultLimitEnabled());
        setResultLimit(similarCasesOptions.getResultLimitCount());

        this.dupSampleQueryModeCB = new JCheckBox("Include duplicated samples in similar previous case calculations");
        this.dupSampleQueryModeCB.addActionListener( e -> {
            SimilarCasesOptions.DupSampleQueryMode value = this.dupSampleQueryModeCB.isSelected() ? SimilarCasesOptions.DupSampleQueryMode.INCLUDE_DUP_SAMPLES : SimilarCasesOptions.DupSampleQueryMode.FILTER_DUP_SAMPLES;
            this.similarCasesOptions.setDuplicateSampleModPref(value);
            this.similarCasesOptions.notifyChanged();
        });
        this.dupSampleQueryModeCB.setSelected(this.similarCasesOptions.getDupSampleQueryModePref() ==  SimilarCasesOptions.DupSampleQueryMode.INCLUDE_DUP_SAMPLES);

        topContent.add(dupSampleQueryModeCB, "wrap");

        this.kbQueryModeCB =  new JCheckBox("Match cancer type of sample for KB track");
        // The KB checkbox is always created so kbQueryModeChanged can set it, but it is wired and
        // shown only for oncology samples.
        if (currentSampleType.getTestType() == SampleTestType.ONCOLOGY) {
            this.kbQueryModeCB.addActionListener( e -> {
                SimilarCasesOptions.KbQueryMode v = this.kbQueryModeCB.isSelected() ? SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE : SimilarCasesOptions.KbQueryMode.ALL_KB_MATCHES;
                this.similarCasesOptions.setKbQueryModPref(v);
                this.similarCasesOptions.notifyChanged();
            });
            this.kbQueryModeCB.setSelected(this.similarCasesOptions.getKBQueryModePref() ==  SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE);

            topContent.add(kbQueryModeCB, "wrap");
        }


        return topContent;
    }

    private boolean isSelectedSampleTypesDifferent(List<SampleTypeModel> selected) {
        // Compares each property with membership in the new selection; for example, properties
        // A=true, B=false against [A] return false, and against [A, B] return true at B.
        for (NamedProperty<Boolean> p : this.props) {
            SampleTypeModel stm = this.sampleTypesByProperty.get(p);
            if (p.get() != selected.contains(stm))
                return true;
        }
        return false;
    }

    /**
     * The result follows the property order, not the order of the options' list.
     */
    private List<SampleTypeModel> getSelectedSampleTypes() {
        List<SampleTypeModel> selected = new ArrayList<>();
        for (NamedProperty<Boolean> p : this.props) {
            if (p.get()) {
                SampleTypeModel stm = this.sampleTypesByProperty.get(p);
                selected.add(stm);
            }
        }
        return selected;
    }

    private void setSelectedSampleTypes(List<SampleTypeModel> selected) {
        // Muted so that each p.set does not make propListener write a partial selection and notify
        // in the middle of the loop.
        this.muteModelListeners = true;
        for (NamedProperty<Boolean> p : this.props) {
            SampleTypeModel stm = this.sampleTypesByProperty.get(p);
            p.set(selected.contains(stm));
        }
        this.muteModelListeners = false;
    }

    private void setResultLimitEnabled(boolean enabled) {
        resultLimitActivator.setSelected(enabled);
        resultLimitCountField.setEnabled(enabled);
    }

    private boolean isResultLimitDifferent(long updatedCount) {
        return resultLimitCountModel.getValue() != updatedCount;
    }

    private void setResultLimit(long updatedCount) {
        // Muted so the count model's listener does not send the value back to the options.
        this.muteModelListeners = true;
        resultLimitCountModel.setValue(updatedCount);
        this.muteModelListeners = false;
    }

    @Override
    public void muteModelListeners(boolean muted) {
        this.muteModelListeners = muted;
    }

    @Override
    public boolean modelListenersNotMuted() {
        return ! muteModelListeners;
    }

}
