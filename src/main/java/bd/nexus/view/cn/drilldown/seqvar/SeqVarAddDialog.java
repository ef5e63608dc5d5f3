/*
 * A modal form that turns a chromosome, a 1-based position, two alleles and a zygosity into a new
 * sequence variant of the sample. On Add, addVariant checks, in order: edit mode, a whole-number
 * position on the chromosome, the allele syntax, that the alleles differ, the reference allele
 * against the cached sequence, and that the variant is not already known. The first failure shows
 * an error and leaves the dialog open. When all checks pass, it derives begin, end and a variant
 * type, builds the stored JSON shape and reads it into an IAEPosition with Gson. Its single
 * variant then goes to the creator.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

import java.awt.Dialog;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

/**
 * Adds a sequence variant to the sample by hand: its chromosome, position, reference and
 * alternate alleles (VCF-like, "-" for none) and zygosity. The reference allele is checked against
 * the reference sequence where it is known, and a variant the sample has already is refused.
 */
public class SeqVarAddDialog extends JDialog {

    /**
     * Marks an empty allele; allele reads blank input as this marker too.
     */
    private static final String NO_BASES = "-";

    private final SampleDrillDownViewCreator creator;
    private final SequenceTrackCache sequenceTrackCache;
    /**
     * The positions the sample already has; only exists reads them, to refuse duplicates.
     */
    private final List<IAEPosition> seqVarPositions;
    private final OrganismInfo organism;

    private final JComboBox<String> chromosome;
    private final JTextField position = new JTextField(12);
    private final JTextField refAllele = new JTextField(12);
    private final JTextField altAllele = new JTextField(12);
    private final JComboBox<IAESample.Zygosity> zygosity = new JComboBox<>(new IAESample.Zygosity[]{
            IAESample.Zygosity.HETEROZYGOUS, IAESample.Zygosity.HOMOZYGOUS, IAESample.Zygosity.HEMIZYGOUS});

    public SeqVarAddDialog(SampleDrillDownViewCreator creator, JComponent parentComponent,
                           SequenceTrackCache sequenceTrackCache, List<IAEPosition> seqVarPositions) {
        // Application-modal, so while the dialog is shown the other windows are blocked until
        // Cancel or a successful Add hides it.
        super(SwingUtilities.getWindowAncestor(parentComponent), "Add Sequence Variant", Dialog.ModalityType.APPLICATION_MODAL);
        this.creator = creator;
        this.sequenceTrackCache = sequenceTrackCache;
        this.seqVarPositions = seqVarPositions;
        this.organism = creator.getOrganism();
        chromosome = new JComboBox<>(organism.chromosomeNames());

        JPanel content = new JPanel(new MigLayout("insets 12", "[right][grow]", ""));
        content.add(new JLabel("Chromosome:"));
        content.add(chromosome, "growx, wrap");
        content.add(new JLabel("Position:"));
        content.add(position, "growx, wrap");
        content.add(new JLabel("Reference allele:"));
        content.add(refAllele, "growx, wrap");
        content.add(new JLabel("Alternate allele:"));
        content.add(altAllele, "growx, wrap");
        content.add(new JLabel("Zygosity:"));
        content.add(zygosity, "growx, wrap");
        content.add(new JLabel("<html>Positions are 1-based. Give \"-\" for an empty allele;<br>"
                + "an insertion's position is the base before it.</html>"), "span, wrap");
        JButton add = new JButton("Add");
        JButton cancel = new JButton("Cancel");
        add.addActionListener(e -> addVariant());
        cancel.addActionListener(e -> setVisible(false));
        content.add(add, "span, split 2, right, gaptop 8");
        content.add(cancel);
        setContentPane(content);
        // Pressing Enter in any field runs Add.
        getRootPane().setDefaultButton(add);
        pack();
        setLocationRelativeTo(parentComponent);
    }

    private void addVariant() {
        // Checked on every click, so a dialog that is already open still refuses once edit mode is
        // off.
        if (!creator.areEventsEditable()) {
            showError("Variants can be added only while the sample is in edit mode.");
            return;
        }
        String chromName = (String) chromosome.getSelectedItem();
        int chromIndex = organism.getChromosomeIndex(chromName);
        ChromosomeInfo chromInfo = organism.getChromosome(chromIndex);
        int pos;
        try {
            // Commas are removed, so " 1,234,567 " parses as 1234567. A value outside the int
            // range also fails with NumberFormatException.
            pos = Integer.parseInt(position.getText().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            showError("The position must be a whole number.");
            return;
        }
        // Accepts 1 to maxEnd, both ends included.
        if (pos < 1 || pos > chromInfo.maxEnd) {
            showError("The position must lie on " + chromName + " (1 to " + (long) chromInfo.maxEnd + ").");
            return;
        }
        String ref = allele(refAllele.getText());
        String alt = allele(altAllele.getText());
        // Any character other than A, C, G, T or N fails here. Two "-" alleles pass this check but
        // are caught by the equality check below.
        if (ref == null || alt == null) {
            showError("Alleles are made of the bases A, C, G, T and N, or \"-\" for none.");
            return;
        }
        if (ref.equals(alt)) {
            showError("The alternate allele must differ from the reference allele.");
            return;
        }
        if (!ref.equals(NO_BASES)) {
            // An insertion has no reference bases to compare. Otherwise the bases from pos to pos
            // + length - 1 are requested, so "AC" at 100 asks for 100 to 101. The result is
            // upper-cased so that it can be compared with the upper-cased allele.
            String reference = new String(sequenceTrackCache.getBlocking(chromIndex, pos, pos + ref.length() - 1),
                    StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
            if (!matchesReference(ref, reference)) {
                showError("The reference allele " + ref + " does not match the reference sequence (" + reference + ").");
                return;
            }
        }

        int begin;
        int end;
        String variantType;
        // For an insertion, begin is one past the anchor base and end is the anchor itself, so end
        // = begin - 1 stands for zero reference bases. For example, pos 100 gives begin 101 and
        // end 100.
        if (ref.equals(NO_BASES)) {
            variantType = "insertion";
            begin = pos + 1;
            end = pos;
        } else if (alt.equals(NO_BASES)) {
            // A deletion spans its reference bases, so "ACG" at 100 gives 100 to 102.
            variantType = "deletion";
            begin = pos;
            end = pos + ref.length() - 1;
        } else if (ref.length() == alt.length()) {
            // Alleles of equal length are an SNV when they are one base long and an MNV when
            // longer; for example, "AC" to "GT" is an MNV.
            variantType = ref.length() == 1 ? "SNV" : "MNV";
            begin = pos;
            end = pos + ref.length() - 1;
        } else {
            // The lengths differ and neither allele is "-", as in "A" to "GT". The span covers the
            // reference bases.
            variantType = "indel";
            begin = pos;
            end = pos + ref.length() - 1;
        }
        // The check uses the derived coordinates, and allele case is ignored.
        if (exists(chromName, begin, end, ref, alt)) {
            showError("The sample has this variant already.");
            return;
        }

        IAEPosition newPosition = createPosition(chromName, begin, end, variantType, ref, alt,
                (IAESample.Zygosity) zygosity.getSelectedItem());
        // createPosition always builds exactly one variant, so index 0 is that variant.
        creator.addSeqVarEvent(newPosition.getVariants().get(0), true);
        // The dialog is hidden only on success; after any failed check the entries stay in place
        // to be corrected.
        setVisible(false);
    }

    /** The allele in upper case; null when it is not made of bases or "-". */
    private static String allele(String text) {
        String allele = text.trim().toUpperCase(Locale.ROOT);
        if (allele.isEmpty() || allele.equals(NO_BASES)) {
            return NO_BASES;
        }
        // For example, " acgt " becomes "ACGT", while "A C" or "R" gives null.
        return allele.matches("[ACGTN]+") ? allele : null;
    }

    /** Unknown bases (N) on either side match anything; no reference sequence at all cannot be checked. */
    private static boolean matchesReference(String ref, String reference) {
        // A fetched sequence of a different length, including an empty one, is accepted without
        // comparing any bases.
        if (reference.length() != ref.length()) {
            return true;
        }
        for (int i = 0; i < ref.length(); i++) {
            char a = ref.charAt(i);
            char b = reference.charAt(i);
            // For example, "ANG" matches "ACG", but "AT" does not match "AC".
            if (a != 'N' && b != 'N' && a != b) {
                return false;
            }
        }
        return true;
    }

    private boolean exists(String chromName, int begin, int end, String ref, String alt) {
        for (IAEPosition existing : seqVarPositions) {
            // Chromosome names must match exactly, while the allele comparison below ignores case.
            if (!existing.getChromosome().equals(chromName)) {
                continue;
            }
            for (IAEVariant variant : existing.getVariants()) {
                if (variant.getBegin() == begin && variant.getEnd() == end
                        && ref.equalsIgnoreCase(variant.getRefAllele()) && alt.equalsIgnoreCase(variant.getAltAllele())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A called position of one variant, in the stored form, read back so that the variant knows its position. */
    private static IAEPosition createPosition(String chromName, int begin, int end, String variantType, String ref,
                                              String alt, IAESample.Zygosity zygosity) {
        // The property names must match the fields Gson maps onto IAEPosition and its variants; by
        // default Gson skips any name it cannot map.
        JsonObject variant = new JsonObject();
        variant.addProperty("begin", begin);
        variant.addProperty("end", end);
        variant.addProperty("variantType", variantType);
        variant.addProperty("refAllele", ref);
        variant.addProperty("altAllele", alt);
        JsonArray variants = new JsonArray();
        variants.add(variant);
        JsonObject sample = new JsonObject();
        // Stored by enum constant name, the form Gson reads an enum back from by default.
        sample.addProperty("zygosity", zygosity.name());
        JsonObject position = new JsonObject();
        position.addProperty("chromosome", chromName);
        position.add("sample", sample);
        position.add("variants", variants);
        return new Gson().fromJson(position, IAEPosition.class);
    }

    private void showError(String message) {
        // The message is shown over this dialog, which stays open so the user can try again.
        JOptionPane.showMessageDialog(this, message, "Add Sequence Variant", JOptionPane.ERROR_MESSAGE);
    }
}
