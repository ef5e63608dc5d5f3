/*
 * Compares the father and mother names stored with the sample's UPD analysis against the first
 * linked sample of each relationship. testFamilyChanges returns one sentence for each parent that
 * differs. showFamilyChanges puts a given list into a warning dialog. showFamilyChanges does not
 * check the list, so an empty list would still show the header and footer text.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Tells whether the linked father or mother differ from those the sample's stored UPD analysis
 * was run with, in which case its UPD calls may no longer hold.
 */
class UpdValidator {

    private final Sample sample;
    private final List<LinkedSampleCreator> linkedSamples;

    UpdValidator(Sample sample, List<LinkedSampleCreator> linkedSamples) {
        this.sample = sample;
        this.linkedSamples = linkedSamples;
    }

    /**
     * One line per parent that changed; empty when both are the same.
     */
    List<String> testFamilyChanges() {
        final DNASampleData dnaData = sample.dnaData();
        final List<String> changes = new ArrayList<>();
        addChange(changes, "father", dnaData.getUpdFather(), linkedName(LinkedRelationship.FATHER));
        addChange(changes, "mother", dnaData.getUpdMother(), linkedName(LinkedRelationship.MOTHER));
        return changes;
    }

    void showFamilyChanges(Window window, List<String> changes) {
        final String message = "The linked family has changed since the UPD analysis was run:\n"
                + String.join("\n", changes)
                + "\nThe UPD calls may no longer be valid.";
        JOptionPane.showMessageDialog(window, message, "UPD Calls", JOptionPane.WARNING_MESSAGE);
    }

    private static void addChange(List<String> changes, String parent, String analysed, String linked) {
        // The comparison is exact and case-sensitive, with an empty string standing for no parent
        // on either side. analysed must not be null, because equals is called on it.
        if (!analysed.equals(linked)) {
            // For example, analysed "" and linked "F1" give "The analysis was run with no father;
            // the linked father is now F1."
            final String then = analysed.isEmpty() ? "no " + parent : "the " + parent + " " + analysed;
            final String now = linked.isEmpty() ? "no " + parent + " is linked now" : "the linked " + parent + " is now " + linked;
            changes.add("The analysis was run with " + then + "; " + now + ".");
        }
    }

    /**
     * The first linked sample of the relationship, "" when there is none.
     */
    private String linkedName(LinkedRelationship relationship) {
        // The first match wins; any later linked sample with the same relationship is ignored.
        for (LinkedSampleCreator linkedSample : linkedSamples) {
            if (linkedSample.getRelationship() == relationship) {
                return linkedSample.getName();
            }
        }
        return "";
    }
}
