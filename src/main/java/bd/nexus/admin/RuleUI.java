/*
 * Keeps one classification rule's name and source text together with its syntax-highlighting
 * editor, scroll pane and autocompletion. A RuleUI is built either from an existing script or from
 * only a name. In the second case no script exists until update() creates one through the panel's
 * sample type and registers this object in the panel's ruleToUI map. Editor changes reach the
 * panel through a document listener that calls markDirty only while loaded is true, so load()
 * clears that flag while it replaces the text. Autocompletion offers fixed keywords and sequence
 * variant event names, and after certain keywords it offers names read live from the panel's
 * sample type and region lists.
 */
package bd.nexus.admin;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.newregions.RegionList;
import bd.nexus.eventautomaticclassification.ScriptHeaderCreator;
import bd.nexus.eventautomaticclassification.dsl.impl.keyword.MultiEventKindType$;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import scalariform.ScalaVersions;
import scalariform.formatter.ScalaFormatter$;
import scalariform.formatter.preferences.FormattingPreferences$;

/** This is a helper class, assisting the RuleDefinitionPanel:
* It handles storage and UI manipulation of the different rules of a
* this.dtSample. It is used for keeping together the different UI
* parts of the different rules.
*/
class RuleUI {
    /**
     * Built once when the class is initialised and shared by every instance, so each editor's
     * completion provider receives the same fixed keywords.
     */
    private static final List<String> STATIC_AUTOCOMPLETE_KEYWORDS = createStaticAutocompleteKeywords();
    private final RSyntaxTextArea editor = new RSyntaxTextArea();
    private final JScrollPane scrollPane = new RTextScrollPane(editor);
    /**
     * A single listener instance, attached to the editor's document by each constructor after the
     * initial text is in place.
     */
    private final DocumentListener docListener = new RuleDocumentListener();
    private final RuleDefinitionPanel ruleDefinitionPanel;
    /**
     * Null for a rule built from a name only, until update() creates the script.
     */
    private SampleTypeModel.DtScript dtScript;
    private String ruleName;
    /**
     * Holds the text last loaded, formatted or saved, not the live editor contents, which are read
     * again in update().
     */
    private String sourceCode;
    /**
     * Stays false until the end of construction and is cleared by load(), so text set by code in
     * those phases does not mark the panel dirty.
     */
    private boolean loaded;
    /** The number of samples to which the scripts apply. -1 means unknown. */
    private int sampleCount = -1;

    /**
     * The script's source must not be null because isEmpty is called on it, and the text is set
     * before the listener is attached so that filling the editor raises no dirty mark.
     */
    RuleUI(final RuleDefinitionPanel ruleDefinitionPanel,
            SampleTypeModel.DtScript dtScript) {
        this.ruleDefinitionPanel = ruleDefinitionPanel;
        this.dtScript = dtScript;
        this.ruleName = dtScript.getScriptName();
        this.sourceCode = dtScript.getSourceCode();

        initializeEditor();
        this.editor.setText(sourceCode);
        this.editor.getDocument().addDocumentListener(docListener);
        if(!this.sourceCode.isEmpty()) {
            // Moves the caret to the start instead of leaving it where setText put it.
            editor.select(0, 0);
        }
        loaded = true;
    }

    /**
     * For a rule not yet in the database, dtScript and sourceCode stay null and the editor starts
     * empty until update() is called.
     */
    RuleUI(final RuleDefinitionPanel ruleDefinitionPanel,
            String name) {
        this.ruleDefinitionPanel = ruleDefinitionPanel;
        this.ruleName = name;

        initializeEditor();
        this.editor.getDocument().addDocumentListener(docListener);
        loaded = true;
    }

    private void initializeEditor() {
        this.editor.setAntiAliasingEnabled(true);
        this.editor.getPopupMenu().add(new JSeparator());
        this.editor.getPopupMenu().add(new AbstractAction("Format") {
            @Override
            public void actionPerformed(ActionEvent e) {
                FormattingPreferences$ prefs = FormattingPreferences$.MODULE$;
                // Reformats the whole editor text as Scala with Scalariform's default preferences.
                // Because loaded is still true, the replaced text fires document events and marks
                // the panel dirty.
                sourceCode = ScalaFormatter$.MODULE$.format(editor.getText(), prefs, Option.apply(null), 0, ScalaVersions.DEFAULT_VERSION());
                setEditorText(sourceCode);
            }
        });
        KeywordCompletionProvider provider = new KeywordCompletionProvider();
        // Letters and an opening parenthesis both open the completion popup.
        provider.setAutoActivationRules(true, "(");
        for (String word : STATIC_AUTOCOMPLETE_KEYWORDS) {
            provider.addCompletion(new BasicCompletion(provider, word));
        }
        Set<String> multiEventTypeNames = JavaConversions.asJavaSet(MultiEventKindType$.MODULE$.MULTI_EVENT_KIND_TYPE_NAMES());
        String seqvarMultiTypePrefix = ScriptHeaderCreator.SEQVAR_MULTI_EVENT_TYPE_PREFIX();
        // Each sequence variant event name becomes a completion. Names that are also multi-event
        // kind types get the script header prefix, so a name N in that set is offered as the
        // prefix followed by N.
        for (SeqVarEvent event : JavaConversions.asJavaList((Seq<SeqVarEvent>) SeqVarConstants.getSeqVarEvents())) {
            String name = event.name();
            if (multiEventTypeNames.contains(name)) {
                name = seqvarMultiTypePrefix + name; //prefix multi event types
            }
            provider.addCompletion(new BasicCompletion(provider, name));
        }
        AutoCompletion autoCompletion = new AutoCompletion(provider);
        autoCompletion.setAutoActivationEnabled(true);
        // A single match is shown in the popup rather than inserted without asking.
        autoCompletion.setAutoCompleteSingleChoices(false);
        autoCompletion.install(editor);
    }

    /** Set the specified text to be the text of the editor. Do not call this from within a DocumentListener. */
    private void setEditorText(String text) {
        // setText raises document events, and the loaded flag decides whether they mark the panel
        // dirty.
        this.editor.setText(text);
        if(!text.isEmpty()) {
            this.editor.select(0, 0);
        }
    }

    void setRuleName(String ruleName) {
        // The new name reaches the script only when update() is called.
        this.ruleName = ruleName;
        ruleDefinitionPanel.markDirty();
    }

    /** Reload the source code of this rule from its script into the editor */
    public void load() {
        // Needs an existing script, so it is meaningful only for rules built from one or already
        // saved. The finally block restores loaded even if reading the source or setting the text
        // throws.
        try {
            loaded = false;
            sourceCode = dtScript.getSourceCode();
            setEditorText(sourceCode);
        } finally {
            loaded = true;
        }
    }

    /**
     * Cuts the text at its last '(' and keeps the part before it, for example EVENT_OVERLAP("ab
     * becomes EVENT_OVERLAP; text without '(' is returned unchanged.
     */
    private String prefixBeforeParen(String text) {
        int i1 = text.lastIndexOf('(');

        if(i1 != -1) {
            text = text.substring(0, i1);
        }
        return text;
    }

    @Override
    public String toString() {
        return this.ruleName;
    }

    /**
     * Update the object in the database with the name and source code currently in this
     * UI object.
     */
    public SampleTypeModel.DtScript update() {
        // First save of a new rule: the script is created under the current name and mapped back
        // to this object so the panel can find its editor.
        if(dtScript == null) { //we should create new script in the DB
            dtScript = ruleDefinitionPanel.sampleType.createDtScript(ruleName);
            ruleDefinitionPanel.ruleToUI.put(dtScript, this);
        } else {
            dtScript.setScriptName(ruleName);
        }
        // The live editor text, not the cached sourceCode, is what gets saved.
        this.sourceCode = this.editor.getText();
        dtScript.setSourceCode(sourceCode);
        return dtScript;
    }

    public void setEditable(boolean b) {
        this.editor.setEditable(b);
    }

    /**
     * The ordinary keywords come first and the multi-event kind type names are appended, and the
     * result is wrapped so callers cannot change it.
     */
    private static List<String> createStaticAutocompleteKeywords() {
        List<String> ordinaryKeywords = Arrays.asList(new String[] {
            // keywords for all event types
            "CLASSIFY", "OVERLAP", "EVENT_OVERLAP", "REGION_OVERLAP", "SIMILARITY", "SIMILAR_CASES",
            "ATTRIBUTE", "CASE", "IS",
            "AND", "OR",
            "IF", "THEN", "ELSE",
            "EVENT_SIZE",
            "SCORE",
            "DGV",

            "CHR", "CHROMOSOME_RANGE", "CHR_START", "CHR_END", "POSITION",

            // CN event kinds
            "ANY_CN_EVENT_KIND",
            "ANY_SNP_EVENT_KIND",
            "CN_EVENT_KIND", "HIGH_COPY_GAIN", "CN_GAIN", "UNCHANGED",
            "CN_LOSS", "HOMOZYGOUS_COPY_LOSS",
            // SNP event kinds
            "SNP_EVENT_KIND", "TOTAL_ALLELIC_LOSS", "AOH",
            "NORMAL_ALLELIC_BALANCE", "ALLELIC_IMBALANCE",
            "HETERO_UPD_FATHER", "HETERO_UPD_MOTHER", "ISO_UPD_FATHER", "ISO_UPD_MOTHER",
            // Sequence variant event kinds
            "ANY_SEQVAR_EVENT_KIND", "SEQVAR_EVENT_KIND",
            // Structural variant event kinds
            "SV_EVENT_KIND", "ANY_SV_EVENT_KIND",

            // Structural variant Fusion_kind entries
            "Inverted_duplication", "Inversion_breakpoint", "Interchr_translocation", "Intrachr_fusion",
            "FUSION_MATCH", 
            // Structural variant QC methods
                "SV_QUALITY",
                "SV_PERCENTAGE_IN_OGM_CONTROLS",
                // Structural variant features
                "SV_LENGTH",
                "SV_VAF",
                "SV_MOLECULE_COUNT"
        });
        Set<String> multiEventTypeNames = JavaConversions.asJavaSet(MultiEventKindType$.MODULE$.MULTI_EVENT_KIND_TYPE_NAMES());
        List<String> allKeywords = new ArrayList<>(ordinaryKeywords);
        allKeywords.addAll(multiEventTypeNames);
        return Collections.unmodifiableList(allKeywords);
    }

    public RSyntaxTextArea getEditor() {
        return this.editor;
    }

    public JScrollPane getScrollPane() {
        return this.scrollPane;
    }

    public String getRuleName() {
        return this.ruleName;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * Reads the panel's sample type and region lists on every request, so completions always match
     * the current data instead of a snapshot.
     */
    private class KeywordCompletionProvider extends DefaultCompletionProvider {
        private static final String Q = "\"";

        @Override
        public String getAlreadyEnteredText(JTextComponent comp) {
            // Strips leading parentheses, since '(' counts as a valid character; text typed as
            // ((OVERLAP becomes OVERLAP, so the keyword checks below still match.
            String text = super.getAlreadyEnteredText(comp);

            while(text.startsWith("(")) {
                text = text.substring(1);
            }
            return text;
        }

        @Override
        protected boolean isValidChar(char ch) {
            // Digits, spaces and other symbols end the entered text, so a keyword together with
            // its opening parenthesis and quote, such as CLASSIFY("Pa, is read as one token.
            return Character.isLetter(ch) || ch == '(' || ch == '"' || ch == '_';
        }

        @Override
        protected List<Completion> getCompletionsImpl(JTextComponent comp) {
            List<Completion> retVal = new ArrayList<>();
            String text = getAlreadyEnteredText(comp);

            // With null text retVal stays empty, so the filtering loop never runs and an empty
            // list is returned.
            if(text != null) {
                if(text.startsWith("CLASSIFY")) {
                    CNEventClassificationModel[] classifications = ruleDefinitionPanel.sampleType.getEventClassifications();

                    for(CNEventClassificationModel c : classifications) {
                        // Each classification is shown quoted and replaces the typed text with a
                        // full CLASSIFY call; typing CLASSIFY("pa keeps a classification Path
                        // because CLASSIFY("Path") starts with it, ignoring case.
                        retVal.add(new ShorthandCompletion(this, Q+c.name()+Q, "CLASSIFY(\""+c.name()+"\")", null, null));
                    }
                } else if(text.startsWith("SIMILARITY") || text.startsWith("SIMILAR_CASES") || text.startsWith("OVERLAP") ||
                        text.startsWith("EVENT_OVERLAP") || text.startsWith("REGION_OVERLAP") || text.startsWith("FUSION_MATCH")) {
                    // Keeps whichever keyword was typed, so EVENT_OVERLAP("x leads to replacements
                    // of the form EVENT_OVERLAP("Name") for each region list.
                    String prefix = prefixBeforeParen(text);

                    for(RegionList rl : ruleDefinitionPanel.allRegionLists) {
                        retVal.add(new ShorthandCompletion(this, Q+rl.name()+Q, prefix+"(\""+rl.name()+"\")", null, null));
                    }
                } else if(text.startsWith("ATTRIBUTE")) {
                    for(final String name : ruleDefinitionPanel.sampleType.getFactorNames()) {
                        String[] labels = ruleDefinitionPanel.sampleType.getFactorLabels(name);

                        // A factor with no labels completes to the bare ATTRIBUTE call. A factor
                        // with labels gets one completion per label, each an equality test against
                        // that label.
                        if(labels == null || labels.length == 0) {
                            retVal.add(new ShorthandCompletion(this, Q+name+Q, "ATTRIBUTE(\""+name+"\")", null, null));
                        } else {
                            for(String label : labels) {
                                retVal.add(new RuleDefinitionPanel.AttributeCompletion(this, Q+label+Q, "ATTRIBUTE(\""+name+"\") == \""+label+"\""));
                            }
                        }
                    }
                } else { // the generic case
                    // Any other text falls back to the default provider, which matches against the
                    // fixed keywords and event names added in initializeEditor.
                    return super.getCompletionsImpl(comp);
                }
            }
            // filter out all completions that don't start with text in a case-insensitive manner
            // this may be too strict...
            List<Completion> filtered = new ArrayList<>();
            for(Completion c : retVal) {
                // Attribute completions are matched on their label text instead of their
                // replacement, which begins with the factor name rather than the label.
                if(c instanceof RuleDefinitionPanel.AttributeCompletion) {
                    if(((RuleDefinitionPanel.AttributeCompletion)c).getLabelText().toLowerCase().startsWith(text.toLowerCase())) {
                        filtered.add(c);
                    }
                } else {
                    if(c.getReplacementText().toLowerCase().startsWith(text.toLowerCase())) {
                        filtered.add(c);
                    }
                }
            }
            return filtered;
        }
    }

    /**
     * Detects changes in the document and marks the outer
     * RuleDefinitionPanel dirty once loading has finished
     */
    private class RuleDocumentListener implements DocumentListener {
        /**
         * Events that arrive while loaded is false are ignored, so only user edits and the Format
         * action mark the rule dirty.
         */
        void apply() {
            if(loaded) {
                ruleDefinitionPanel.markDirty();
            }
        }

        @Override
        public void insertUpdate(DocumentEvent documentEvent) {
            apply();
        }

        @Override
        public void removeUpdate(DocumentEvent documentEvent) {
            apply();
        }

        @Override
        public void changedUpdate(DocumentEvent documentEvent) {
            apply();
        }
    }
}
