/*
 * Maps a UPD call value to gradient stops for painting it across a stripe: parentColor picks the
 * parent's colour from the value, and the kind (hUPD, isoUPD or UPD of unknown kind) picks the
 * stop layout and the second colour. ChromosomeVisualElement uses the same factory in
 * ALLELE_COLORS, taking only the flat parent colour.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.util.Optional;

import legacy.bd.cgh.model.SNPSegConstants;

import lombok.Value;

/**
 * The colour stripes that mark uniparental disomy calls across the width of a chromosome or bar:
 * the parent's colour (father, mother, or unknown) with a second colour across the middle that
 * tells the kind: a lighter shade of the parent for hUPD, the AOH colour for isoUPD, none when
 * the kind is unknown. Besides the SNP call values 4 to 7, 8 is hUPD, 9 isoUPD and 10 UPD of an
 * unknown parent.
 */
public class ChromosomeUpdPaintFactory {

    private static final int HUPD_UNKNOWN_PARENT = 8;
    private static final int ISOUPD_UNKNOWN_PARENT = 9;
    private static final int UPD_UNKNOWN_PARENT = 10;
    private static final int AOH = 1;

    private static final Color FATHER_COLOR = new Color(0x4A8FD8);
    private static final Color MOTHER_COLOR = new Color(0xE070B8);
    private static final Color UNKNOWN_PARENT_COLOR = new Color(0x9C84C8);

    /**
     * Stops placed close together make a near-hard edge: the parent colour runs up to 0.49, the
     * shade from 0.51, so each fills about half the stripe.
     */
    private static final float[] HUPD_FRACTIONS = {0f, 0.49f, 0.51f, 1f};
    /**
     * For isoUPD, the parent colour runs to 0.33, the AOH colour from 0.34 to 0.66, and the parent
     * colour again from 0.67, giving a middle band about a third wide.
     */
    private static final float[] ISOUPD_FRACTIONS = {0f, 0.33f, 0.34f, 0.66f, 0.67f, 1f};
    /**
     * Two stops with one colour give a flat fill, used for UPD whose kind is unknown.
     */
    private static final float[] UPD_FRACTIONS = {0f, 1f};

    /**
     * Empty for a value that is no UPD call. The arrays are new on each call, fractions strictly
     * increasing from 0 to 1 with one colour each.
     */
    public Optional<UpdPaintData> getUpdPaintData(int snpCallValue) {
        Color parent = parentColor(snpCallValue);
        // Every value parentColor does not handle ends here, including the non-UPD calls 0 to 3.
        if (parent == null) {
            return Optional.empty();
        }
        if (SNPSegConstants.isHUpd(snpCallValue) || snpCallValue == HUPD_UNKNOWN_PARENT) {
            Color shade = ChromosomeVisualElement.getSpecular(parent);
            // The fraction arrays are cloned so that no caller can change the shared constants.
            return Optional.of(new UpdPaintData(HUPD_FRACTIONS.clone(),
                    new Color[]{parent, parent, shade, shade}, parent));
        }
        if (SNPSegConstants.isIsoUpd(snpCallValue) || snpCallValue == ISOUPD_UNKNOWN_PARENT) {
            // Value 1 takes the non-UPD branch of alleleColor, so the two classes do not call each
            // other endlessly.
            Color aoh = ChromosomeVisualElement.ALLELE_COLORS.eval(AOH);
            return Optional.of(new UpdPaintData(ISOUPD_FRACTIONS.clone(),
                    new Color[]{parent, parent, aoh, aoh, parent, parent}, parent));
        }
        // Reached only for 10, since 4 to 9 are handled above.
        return Optional.of(new UpdPaintData(UPD_FRACTIONS.clone(), new Color[]{parent, parent}, parent));
    }

    private static Color parentColor(int snpCallValue) {
        switch (snpCallValue) {
            case 4:
            case 6:
                return FATHER_COLOR;
            case 5:
            case 7:
                return MOTHER_COLOR;
            case HUPD_UNKNOWN_PARENT:
            case ISOUPD_UNKNOWN_PARENT:
            case UPD_UNKNOWN_PARENT:
                return UNKNOWN_PARENT_COLOR;
            default:
                return null;
        }
    }

    /**
     * Gradient stops across the stripe, from 0 on one side to 1 on the other; parentColor is the
     * flat colour to use where a gradient cannot be drawn.
     */
    @Value
    public static class UpdPaintData {
        /**
         * fractions and colors have the same length, with one colour per stop.
         */
        float[] fractions;
        Color[] colors;
        Color parentColor;
    }
}
