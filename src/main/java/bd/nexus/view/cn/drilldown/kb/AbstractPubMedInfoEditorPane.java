/*
 * Checks and stores the PubMed ids typed into a name-and-note table, where each row is a reference
 * with an id and a note. processEntry turns the typed text into a bare digit string or rejects it.
 * updateRowItem writes the accepted id and note back into the row's item, and subclasses only
 * supply how a new item is made.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.PubMedInfo;
import bd.uiutil.fxcomponents.NameAndNoteEditorPane;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import legacy.bd.util.Pair;

/**
 * Editor of the PubMed references of a KB entry: PubMed ids, each with a note.
 *
 * @param <T> the reference type
 */
public abstract class AbstractPubMedInfoEditorPane<T extends PubMedInfo> extends NameAndNoteEditorPane<T, String> {
    /**
     * Matches the whole text: an optional PMID in any case, optional spaces and a colon, then the
     * digits. So "PMID: 123", "pmid123" and "123" all give 123, while a trailing space makes the
     * match fail.
     */
    private static final Pattern PUBMED_ID = Pattern.compile("(?i)(?:PMID\\s*:?\\s*)?(\\d+)");

    AbstractPubMedInfoEditorPane(boolean isEditable) {
        super(Collections.emptyList(), isEditable, isEditable, isEditable, new Label("PubMed References"));
    }

    @Override
    public String getDisplayName(T item) {
        return item.getPubMedId();
    }

    @Override
    public Pair<String, String> getNameAndNote(T item) {
        return new Pair<>(item.getPubMedId(), item.getNote());
    }

    @Override
    public String getColumnName() {
        return "PubMed ID";
    }

    @Override
    protected String itemNamePlural() {
        return "references";
    }

    /**
     * Accepts a PubMed id, with or without a "PMID:" prefix, that is not listed yet, and returns
     * its digits.
     */
    @Override
    public String processEntry(TableView<T> table, ActionEvent e, String name, int rowIndex) {
        Matcher matcher = PUBMED_ID.matcher(name);
        String message;
        if (!matcher.matches()) {
            message = name + " is not a PubMed ID.";
        } else if (isListed(matcher.group(1), rowIndex)) {
            message = "PubMed ID " + matcher.group(1) + " has already been entered.";
        } else {
            return matcher.group(1);
        }
        e.consume();
        showConfirmationDialog(message, "Error");
        return null;
    }

    private boolean isListed(String pubMedId, int indexToIgnore) {
        for (int i = 0; i < getElements().size(); i++) {
            if (i != indexToIgnore && pubMedId.equals(getElements().get(i).getPubMedId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T updateRowItem(T item, String name, String note) {
        // The item is changed in place and returned as the same object.
        item.setPubMedId(name);
        item.setNote(note);
        return item;
    }
}
